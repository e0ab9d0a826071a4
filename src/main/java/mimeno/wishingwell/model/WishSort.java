/*
 * Converts the five wish sort orders to the codes 0 through 4, in declaration order, and converts
 * those codes back.
 */
package mimeno.wishingwell.model;

public enum  WishSort {
    CreatedTimeDescending,
    DueTimeAscending,
    UpdateTimeDescending,
    TimestampDescending,
    ClosedTimeDescending;

    public int toInt(){
        return equals(CreatedTimeDescending)?0:equals(DueTimeAscending)?1:equals(UpdateTimeDescending)?2:equals(TimestampDescending)?3:equals(ClosedTimeDescending)?4:-1;
    }

    public static WishSort valueOf(int i){
        WishSort wishSort;

        switch(i){
            case 0: wishSort = CreatedTimeDescending; break;
            case 1: wishSort = DueTimeAscending; break;
            case 2: wishSort = UpdateTimeDescending; break;
            case 3: wishSort = TimestampDescending; break;
            case 4: wishSort = ClosedTimeDescending; break;
            // Any code outside 0 to 4, such as 7, falls back to CreatedTimeDescending instead of
            // failing.
            default: wishSort = CreatedTimeDescending;
        }

        return wishSort;
    }
}
