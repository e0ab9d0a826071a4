/*
 * Lists external content kinds, so far only Web, with an explicit mapping to and from the integer
 * used in JSON. A value with no mapping throws NotSupportedException in either direction.
 */
package mimeno.common.entity;

import android.common.exception.NotSupportedException;

public enum ExternalContentType {
    Web;

    public static int toInt(ExternalContentType externalContentType) {

        switch(externalContentType) {
            case Web:
                return 0;
            default:
                throw new NotSupportedException("ExternalContentType.toInt", externalContentType.toString());
        }
    }

    /**
     * Overloads the enum's valueOf(String) with an int version: 0 gives Web, and 1 throws with the
     * message "1 is an illegal type.".
     */
    public static ExternalContentType valueOf(int externalContentType) {

        switch(externalContentType) {
            case 0:
                return ExternalContentType.Web;
            default:
                throw new NotSupportedException("ExternalContentType.valueOf", String.valueOf(externalContentType) + " is an illegal type.");
        }
    }
}
