/*
 * Defines bit flags for unread template changes that combine with bitwise OR: 1, 256, 512 and
 * 1024.
 */
package mimeno.datacube.enums;

public class UserReportTemplateUnreadChange
{

    public static int None = 0;
    public static int Created = (int) Math.pow(2, 0);
    public static int InformationChanged = (int) Math.pow(2, 8);
    public static int MetadataChanged = (int) Math.pow(2, 9);
    public static int ParticipantsChanged = (int) Math.pow(2, 10);

}
