/*
 * Maps report importance levels to signed integer codes centred on zero and back again: Low is
 * -10, Normal is 0 and High is 10.
 */
package mimeno.datacube.enums;

public enum ReportImportance
{
    Low,

    Normal,

    High,

    ;

    public static int toInt(ReportImportance status)
    {
        // -1 signals null input and differs from every level code, so valueOf(-1) returns null.
        int v = -1;
        if (status == null)
        {
            return v;
        }
        switch (status)
        {
            case Low:
                v = -10;
                break;
            case Normal:
                v = 0;
                break;
            case High:
                v = 10;
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Only -10, 0 and 10 resolve to a level, and any other code returns null.
     */
    public static ReportImportance valueOf(int value)
    {
        switch (value)
        {
            case -10:
                return Low;
            case 0:
                return Normal;
            case 10:
                return High;
            default:
                return null;
        }
    }
}
