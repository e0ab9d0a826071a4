/*
 * Maps the single moment kind to and from its JSON integer code.
 */
package mimeno.momentgarden.module;

import android.common.exception.NotSupportedException;

public enum MomentType {
    Moment;

    public static int toInt(MomentType momentType) {
        int momentTypeInt;
        switch (momentType) {
            case Moment:
                momentTypeInt = 0;
                break;
            // This branch cannot be reached while Moment is the only constant; a new constant
            // needs its own case.
            default:
                throw new NotSupportedException("MomentType.toInt", momentType.toString());
        }
        return momentTypeInt;
    }

    /**
     * Only 0 is accepted, and it gives Moment. Any other code throws NotSupportedException, which
     * Moment.deserialize lets propagate.
     */
    public static MomentType valueOf(int momentType) {
        MomentType momentTypeEnum;
        switch (momentType) {
            case 0:
                momentTypeEnum = MomentType.Moment;
                break;
            default:
                throw new NotSupportedException("MomentType.valueOf", momentType + " is an illegal type.");
        }
        return momentTypeEnum;
    }
}
