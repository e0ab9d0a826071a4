/*
 * Lists publication states and maps them to the JSON codes 0 for Draft and 16 for Published, which
 * differ from their ordinals 0 and 1.
 */
package mimeno.newsboard.models;

import android.common.exception.NotSupportedException;

public enum  PublishStatus {
    Draft,
    Published;

    public static int toInt(PublishStatus pubStatus){
        switch (pubStatus) {
            case Draft:
                return 0;
            case Published:
                return 16;
            default:
                throw new NotSupportedException("PublishStatus.toInt", pubStatus.toString());
        }
    }

    /**
     * Accepts only 0 and 16; for example, 1 throws NotSupportedException even though it is
     * Published's ordinal.
     */
    public static PublishStatus valueOf(int intValue){
        switch (intValue) {
            case 0:
                return Draft;
            case 16:
                return Published;
            default:
                throw new NotSupportedException("PublishStatus.valueOf", intValue + " is an illegal type.");
        }
    }
}
