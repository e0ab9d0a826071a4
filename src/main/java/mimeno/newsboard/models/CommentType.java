/*
 * Defines the two comment kinds and their wire codes, 0 and 16, which appear in JSON and in
 * parcels. toInt and valueOf convert between the kinds and the codes and throw
 * NotSupportedException for any other value.
 */
package mimeno.newsboard.models;

import android.common.exception.NotSupportedException;

public enum CommentType {
    Comment,
    Like;

    public static int toInt(CommentType type) {
        switch (type) {
            case Comment:
                return 0;
            case Like:
                return 16;
            default:
                throw new NotSupportedException("LoadType.toInt", type.toString());
        }
    }

    /**
     * Overloads the enum's built-in valueOf(String) with a lookup by wire code; e.g. 16 returns
     * Like, and 1 throws NotSupportedException.
     */
    public static CommentType valueOf(int type) {
        switch (type) {
            case 0:
                return Comment;
            case 16:
                return Like;
            default:
                throw new NotSupportedException("LoadType.valueOf", String.valueOf(type) + " is an illegal type.");
        }
    }
}
