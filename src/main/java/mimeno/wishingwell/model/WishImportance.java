/*
 * Three priority levels, each mapped to an integer code (-10, 0 or 10) and back.
 */
package mimeno.wishingwell.model;

public enum WishImportance implements EnumKind {


    /**
     * 低优先级
     */
    Low {
        @Override
        public int toInt(Enum s) {
            return toInter(s);
        }
    },

    /**
     * 中优先级
     */
    Normal {
        @Override
        public int toInt(Enum s) {
            return toInter(s);
        }
    },

    /**
     * 高优先级
     */
    High {
        @Override
        public int toInt(Enum s) {
            return toInter(s);
        }
    };


    public int toInt() {
        return toInter(this);
    }

    /**
     * Every constant's toInt(Enum) delegates here. Null and Low both give -10, Normal gives 0, and
     * any other value gives 10.
     */
    protected int toInter(Enum s) {
        return s == null ? -10 : (s.equals(Low) ? -10 : (s.equals(Normal) ? 0 : 10));
    }

    /**
     * Inverse of toInt; any code other than -10, 0 or 10 falls back to Low.
     */
    public static WishImportance valueOf(int val) {
        switch (val) {
            case -10:
                return Low;
            case 0:
                return Normal;
            case 10:
                return High;
            default:
                return Low;
        }
    }
}
