/*
 * Maps template participant roles to integer codes and back: RequiredReporter is 0,
 * OptionalReporter is 10 and Viewer is 20. It also joins several roles' codes into one
 * pipe-separated string.
 */
package mimeno.datacube.enums;

public enum ReportTemplateParticipantRole
{
    RequiredReporter,

    OptionalReporter,

    Viewer,
    ;

    public static int toInt(ReportTemplateParticipantRole status)
    {
        int v = -1;
        if (status == null)
        {
            return v;
        }
        switch (status)
        {
            case RequiredReporter:
                v = 0;
                break;
            case OptionalReporter:
                v = 10;
                break;
            case Viewer:
                v = 20;
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Any code other than 0, 10 or 20 returns null.
     */
    public static ReportTemplateParticipantRole valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return RequiredReporter;
            case 10:
                return OptionalReporter;
            case 20:
                return Viewer;
            default:
                return null;
        }
    }

    /**
     * Appends each role's code followed by '|' and then drops the last separator, so
     * (RequiredReporter, Viewer) gives "0|20". Passing no roles gives an empty string, and a null
     * element adds -1.
     */
    public static String getRoleCombination(ReportTemplateParticipantRole... types)
    {
        StringBuilder sb = new StringBuilder(16);
        for (ReportTemplateParticipantRole type : types)
        {
            sb.append(ReportTemplateParticipantRole.toInt(type)).append('|');
        }
        if (sb.length() > 0)
            sb.delete(sb.length() - 1, sb.length());

        return sb.toString();
    }
}
