/*
 * Participant roles with integer codes Applicant 0, Approver 10 and Observer 20.
 */
package mimeno.wishingwell.model;

public enum WishParticipantRole implements EnumKind {
    /**
     * 发起人
     */
   Applicant {
        @Override
        public int toInt(Enum s) {
            return toInter(s);
        }
    },

    /**
     * 审批人
     */
    Approver {
        @Override
        public int toInt(Enum s) {
            return toInter(s);
        }
    },

    /**
     * 相关人
     */
    Observer {
        @Override
        public int toInt(Enum s) {
            return toInter(s);
        }
    };


    public int toInt() {
        return toInter(this);
    }

    /**
     * Every constant's toInt(Enum) and toInt() come here. Null, or a value that is none of these
     * roles, gives -1.
     */
    protected int toInter(Enum s) {
        int code = -1;
        if(s != null){
            if (s.equals(Applicant))
                code = 0;
            else if (s.equals(Approver))
                code = 10;
            else if (s.equals(Observer))
                code = 20;
        }

        return code;
    }


    /**
     * Inverse of toInt; any unrecognised code, -1 included, falls back to Observer.
     */
    public static WishParticipantRole valueOf(int val) {
        switch (val) {
            case 0:
                return Applicant;
            case 10:
                return Approver;
            case 20:
                return Observer;
            default:
                return Observer;
        }
    }
}
