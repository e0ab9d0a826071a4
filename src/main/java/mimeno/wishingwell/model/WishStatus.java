/*
 * Maps wish statuses to spaced integer codes and back: Draft 0, Created 100, Cancelled 200,
 * PartialApproved 400, Approved 500 and Rejected 600. Each constant's toInt(Enum) and the
 * no-argument toInt both delegate to the shared toInter chain, so the forward codes are defined in
 * one place. valueOf keeps its own switch, which must be edited to match whenever a code changes.
 */
package mimeno.wishingwell.model;

public enum WishStatus implements EnumKind{
    Draft {
        @Override
        public int toInt(Enum e) {
            return toInter(e);
        }
    }, Created {
        @Override
        public int toInt(Enum e) {
            return toInter(e);
        }
    }, Cancelled {
        @Override
        public int toInt(Enum e) {
            return toInter(e);
        }
    }, PartialApproved {
        @Override
        public int toInt(final Enum e) {
            return toInter(e);
        }
    }, Approved {
        @Override
        public int toInt(final Enum e) {
            return toInter(e);
        }
    }, Rejected {
        @Override
        public int toInt(final Enum e) {
            return toInter(e);
        }
    };

    public int toInt() {
        return toInter(this);
    }

    protected int toInter(final Enum e) {
        // A null argument yields -1, as does any enum value that is not one of these six
        // constants.
        if (e == null) return -1;
        return e.equals(Draft) ? 0 :
                e.equals(Created) ? 100 :
                        e.equals(Cancelled) ? 200 :
                                e.equals(PartialApproved) ? 400 :
                                        e.equals(Approved) ? 500 :
                                                e.equals(Rejected) ? 600 : -1;
    }


    public static WishStatus valueOf(int i) {
        WishStatus status;

        switch (i) {
            case 0:
                status = Draft;
                break;
            case 100:
                status = Created;
                break;
            case 200:
                status = Cancelled;
                break;
            case 400:
                status = PartialApproved;
                break;
            case 500:
                status = Approved;
                break;
            case 600:
                status = Rejected;
                break;
            default:
                // Unknown codes, including the unused 300, fall back to Draft.
                status = Draft;
        }

        return status;
    }
}
