/*
 * Links a user to a comment, with a read flag.
 */
package mimeno.momentgarden.module;

import android.common.Guid;

public class UserComment {
    public Guid id;
    public Guid userId;
    public Guid commentId;
    public boolean readMark;
}
