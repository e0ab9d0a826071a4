/*
 * Converts report states to integer codes and back: Draft is 0 and Created is 100.
 */
package mimeno.datacube.enums;

public enum  ReportStatus {
    Draft,
    Created,
    ;

    public static int toInt(ReportStatus status)
    {
        // -1 marks null input and matches no enum constant.
        int v = -1;
        if (status == null)
        {
            return v;
        }
        switch (status)
        {
            case Draft:
                v = 0;
                break;
            case Created:
                v = 100;
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Codes other than 0 and 100 return null.
     */
    public static ReportStatus valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return Draft;
            case 100:
                return Created;
            default:
                return null;
        }
    }
}
