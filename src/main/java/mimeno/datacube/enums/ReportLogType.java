/*
 * Converts log entry origins to integer codes and back: System is 0 and User is 10.
 */
package mimeno.datacube.enums;

public enum ReportLogType
{
    System,
    User,
    ;

    public static int toInt(ReportLogType type)
    {
        // Starting at -1 lets a null type skip the switch and return -1.
        int v = -1;
        if (type != null)
        {
            switch (type)
            {
                case System:
                    v = 0;
                    break;
                case User:
                    v = 10;
                    break;
                default:
                    break;
            }
        }
        return v;
    }

    /**
     * Codes other than 0 and 10 return null rather than a default origin.
     */
    public static ReportLogType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return System;
            case 10:
                return User;
            default:
                return null;
        }
    }
}
