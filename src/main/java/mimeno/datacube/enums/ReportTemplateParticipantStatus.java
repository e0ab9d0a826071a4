/*
 * Converts the single participant status, Reserved, to code 0 and back.
 */
package mimeno.datacube.enums;

public enum ReportTemplateParticipantStatus
{
    Reserved,
    ;

    public static int toInt(ReportTemplateParticipantStatus status)
    {
        // Null input yields -1, which valueOf maps to null.
        int v = -1;
        if (status == null)
        {
            return v;
        }
        switch (status)
        {
            case Reserved:
                v = 0;
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Only 0 resolves, and every other code returns null.
     */
    public static ReportTemplateParticipantStatus valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return Reserved;
            default:
                return null;
        }
    }
}
