/*
 * Converts report creation modes to integer codes and back: CreateAlways is 0 and UserSingleton is
 * 10.
 */
package mimeno.datacube.enums;

public enum  ReportCreationType {
    CreateAlways,

    UserSingleton,
    ;

    public static int toInt(ReportCreationType status)
    {
        // -1 marks a null mode, and valueOf has no case for it, so decoding -1 returns null.
        int v = -1;
        if (status == null)
        {
            return v;
        }
        switch (status)
        {
            case CreateAlways:
                v = 0;
                break;
            case UserSingleton:
                v = 10;
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Unmatched codes such as 5 or -1 return null, so callers must null-check the result.
     */
    public static ReportCreationType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return CreateAlways;
            case 10:
                return UserSingleton;
            default:
                return null;
        }
    }
}
