/*
 * Lists the kinds of news item and maps each one to the integer code used in JSON, Normal as 0 and
 * Html as 1.
 */
package mimeno.newsboard.models;

import android.common.exception.NotSupportedException;

public enum NewsType {
    Normal,
    Html;

    public static int toInt(NewsType newsType){
        switch (newsType) {
            case Normal:
                return 0;
            case Html:
                return 1;
            default:
                throw new NotSupportedException("NewsType.toInt", newsType.toString());
        }
    }

    /**
     * Overloads the enum's built-in valueOf(String); an unknown code throws NotSupportedException
     * instead of returning null.
     */
    public static NewsType valueOf(int intValue){
        switch (intValue) {
            case 0:
                return Normal;
            case 1:
                return Html;
            default:
                throw new NotSupportedException("NewsType.valueOf", intValue + " is an illegal type.");
        }
    }
}
