/*
 * Maps the two comment kinds to and from the integer codes used in JSON: 0 for Comment and 16 for
 * Like.
 */
package mimeno.momentgarden.module;

import android.common.exception.NotSupportedException;

public enum CommentType {
    Comment, Like;

    public static int toInt(CommentType commentType) {
        int commentTypeInt;
        switch (commentType) {
            case Comment:
                commentTypeInt = 0;
                break;
            case Like:
                commentTypeInt = 16;
                break;
            // This branch is reached only if a constant is added without its own case.
            default:
                throw new NotSupportedException("CommentType.toInt", commentType.toString());
        }
        return commentTypeInt;
    }

    /**
     * Overloads the enum's built-in valueOf(String) with an int. valueOf(16) gives Like, and an
     * unlisted code such as 1 throws NotSupportedException.
     */
    public static CommentType valueOf(int commentType) {
        CommentType commentTypeEnum;
        switch (commentType) {
            case 0:
                commentTypeEnum = CommentType.Comment;
                break;
            case 16:
                commentTypeEnum = CommentType.Like;
                break;
            default:
                throw new NotSupportedException("CommentType.valueOf", commentType + " is an illegal type.");
        }
        return commentTypeEnum;
    }
}
