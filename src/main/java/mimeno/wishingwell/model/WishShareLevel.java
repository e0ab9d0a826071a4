/*
 * Maps the three share levels to the integer codes 0, 10 and 20 and back; valueOf turns any other
 * integer into None.
 */
package mimeno.wishingwell.model;

public enum WishShareLevel {
    None,
    WishDescription,
    WishLogs;

    public int toInt() { return equals(None)?0:equals(WishDescription)?10:20; }

    public static WishShareLevel valueOf(int i){
        WishShareLevel wishShareLevel;
        switch(i)
        {
            case 0: wishShareLevel = None; break;
            case 10: wishShareLevel = WishDescription; break;
            case 20: wishShareLevel = WishLogs; break;
            default: wishShareLevel = None;
        }
        return wishShareLevel;
    }
}
