/*
 * Participant states with integer codes Unread 0, Read 10, Accepted 20 and Rejected 30.
 */
package mimeno.wishingwell.model;

public enum WishParticipantStatus implements EnumKind {
    /**
     * 未读
     */
    Unread {
        @Override
        public int toInt(Enum s) {
            return toInter(s);
        }
    },

    /**
     * 已读不处理
     */
    Read {
        @Override
        public int toInt(Enum s) {
            return toInter(s);
        }
    },

    /**
     * 接受
     */
    Accepted {
        @Override
        public int toInt(Enum s) {
            return toInter(s);
        }
    },

    /**
     * 拒绝
     */
    Rejected {
        @Override
        public int toInt(Enum s) {
            return toInter(s);
        }
    };


    public int toInt() {
        return toInter(this);
    }

    /**
     * The per-constant toInt(Enum) overrides and toInt() all call this. Null, or a value that is
     * none of these four states, gives -1.
     */
    protected int toInter(Enum s) {
        int code = -1;
        if(s != null){
            if (s.equals(Unread))
                code = 0;
            else if (s.equals(Read))
                code = 10;
            else if (s.equals(Accepted))
                code = 20;
            else if (s.equals(Rejected))
                code = 30;
        }
        return code;
    }


    /**
     * Inverse of toInt. Unrecognised codes, -1 included, map to Unread, which is also the default
     * status in WishParticipant.
     */
    public static WishParticipantStatus valueOf(int val) {
        switch (val) {
            case 0:
                return Unread;
            case 10:
                return Read;
            case 20:
                return Accepted;
            case 30:
                return Rejected;
            default:
                return Unread;
        }
    }
}
