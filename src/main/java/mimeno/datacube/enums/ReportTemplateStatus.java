/*
 * Maps template lifecycle states to integer codes and back: Draft is 0, Published is 10 and
 * Obsolete is 20.
 */
package mimeno.datacube.enums;

public enum ReportTemplateStatus
{
    Draft,

    Published,

    Obsolete,
    ;

    public static int toInt(ReportTemplateStatus status)
    {
        // Null returns -1, a value outside the code set.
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
            case Published:
                v = 10;
                break;
            case Obsolete:
                v = 20;
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Codes other than 0, 10 and 20 return null, so decoding the -1 from a null status gives null
     * again.
     */
    public static ReportTemplateStatus valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return Draft;
            case 10:
                return Published;
            case 20:
                return Obsolete;
            default:
                return null;
        }
    }
}
