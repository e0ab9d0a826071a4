/*
 * Encodes report property types as numeric code strings and decodes them back. It also picks
 * display text for a type from a caller-supplied string array, classifies types as numeric or
 * time, and formats stored long values that are scaled by one million. stringToValue reverses
 * valueToString. stringToContent and valueToHintContent read the same array slots, one keyed by
 * code string and the other by type, and Decimal and Decimal6Places share slot 3. The
 * classification helpers decode a code string through stringToValue before testing it.
 */
package mimeno.datacube.enums;

import android.text.TextUtils;

import java.text.DecimalFormat;

public enum ReportPropertyType
{
    /**
     * Unknown has no code string: valueToString gives an empty string for it, and any unrecognized
     * code decodes to it.
     */
    Unknown,
    String,
    SingleSelection,
    Integer,
    Decimal,
    Decimal6Places,
    Percentage,
    Currency,
    Date,
    TimeSpan,
    DateTime,
    ;

    /**
     * A null type and Unknown both give an empty string, and each other constant has its own
     * three-digit code, for example Currency gives "204".
     */
    public static String valueToString(ReportPropertyType type)
    {
        String v = "";
        if (type == null)
        {
            return v;
        }
        switch (type)
        {
            case String:
                v = "100";
                break;
            case SingleSelection:
                v = "130";
                break;
            case Integer:
                v = "200";
                break;
            case Decimal:
                v = "202";
                break;
            case Percentage:
                v = "203";
                break;
            case Currency:
                v = "204";
                break;
            case Decimal6Places:
                v = "250";
                break;
            case Date:
                v = "300";
                break;
            case TimeSpan:
                v = "301";
                break;
            case DateTime:
                v = "302";
                break;
            default:
                break;
        }
        return v;
    }

    public static ReportPropertyType stringToValue(String value)
    {
        // TextUtils.isEmpty covers both null and the empty string, so either one decodes to
        // Unknown.
        if (TextUtils.isEmpty(value))
        {
            return Unknown;
        }
        switch (value)
        {
            case "100":
                return String;
            case "130":
                return SingleSelection;
            case "200":
                return Integer;
            case "202":
                return Decimal;
            case "203":
                return Percentage;
            case "204":
                return Currency;
            case "250":
                return Decimal6Places;
            case "300":
                return Date;
            case "301":
                return TimeSpan;
            case "302":
                return DateTime;
            default:
                return Unknown;
        }
    }

    /**
     * A null, empty or unlisted code returns an empty string without touching the array. A listed
     * code needs an array with slots 0 through 8, or it throws ArrayIndexOutOfBoundsException; for
     * example "301" reads array[7].
     */
    public static String stringToContent(String[] array, String value)
    {
        String v = "";
        if (TextUtils.isEmpty(value))
        {
            return v;
        }
        switch (value)
        {
            case "100":
                v = array[0];
                break;
            case "130":
                v = array[1];
                break;
            case "200":
                v = array[2];
                break;
            case "202":
                v = array[3];
                break;
            case "203":
                v = array[4];
                break;
            case "204":
                v = array[5];
                break;
            // Decimal6Places reuses the Decimal slot, so both "202" and "250" show array[3].
            case "250":
                v = array[3];
                break;
            case "300":
                v = array[6];
                break;
            case "301":
                v = array[7];
                break;
            case "302":
                v = array[8];
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Uses the same slot layout as stringToContent but is keyed by the enum, and Unknown falls to
     * default and returns an empty string.
     */
    public static String valueToHintContent(String[] array, ReportPropertyType value)
    {
        String v = "";
        if (value == null)
        {
            return v;
        }
        switch (value)
        {
            case String:
                v = array[0];
                break;
            case SingleSelection:
                v = array[1];
                break;
            case Integer:
                v = array[2];
                break;
            case Decimal:
                v = array[3];
                break;
            case Decimal6Places:
                v = array[3];
                break;
            case Percentage:
                v = array[4];
                break;
            case Currency:
                v = array[5];
                break;
            case Date:
                v = array[6];
                break;
            case TimeSpan:
                v = array[7];
                break;
            case DateTime:
                v = array[8];
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Decodes the code and then applies the same test as the enum overload, so a null or
     * unrecognized code returns false.
     */
    public static boolean isNumType(String typeO)
    {
        if (typeO != null)
        {
            ReportPropertyType type = ReportPropertyType.stringToValue(typeO);
            if (type == ReportPropertyType.Integer || type == Decimal6Places || type == ReportPropertyType.Currency
                    || type == ReportPropertyType.Percentage)
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isNumType(ReportPropertyType type)
    {
        // Plain Decimal ("202") is not counted here, while Decimal6Places is.
        if (type == ReportPropertyType.Integer || type == Decimal6Places || type == ReportPropertyType.Currency
                || type == ReportPropertyType.Percentage)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns true only for the Date, TimeSpan and DateTime codes ("300", "301", "302"), and false
     * for null.
     */
    public static boolean isTimeType(String typeO)
    {
        if (typeO != null)
        {
            ReportPropertyType type = ReportPropertyType.stringToValue(typeO);
            if (type == ReportPropertyType.Date || type == ReportPropertyType.TimeSpan || type == ReportPropertyType.DateTime)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Integer prints the raw value, while Percentage, Currency and Decimal6Places divide by one
     * million first; for example Percentage with n = 12500000 gives 12.5 and prints "12.5%". Zero
     * returns "0" before any division, and the types with no case, such as Decimal and Date, also
     * return "0". Both arguments must be non-null, because switching on or unboxing null throws
     * NullPointerException.
     */
    public static String getNumUTCToLocal(ReportPropertyType type, Long n)
    {
        // stored values are scaled by one million
        long E6 = 1000000L;
        switch (type)
        {
            case Integer:
                // Integer values are not scaled, so 42 prints as "42".
                return n != 0 ? (n ) + "" : "0";
            case Percentage:
                if (n != 0)
                {
                    double num = n*1.0/E6;
                    DecimalFormat df = new DecimalFormat("#.##");
                    return df.format(num)+"%";
                }
                return "0";
            case Currency:
                if (n != 0)
                {
                    double num = n*1.0/E6;
                    DecimalFormat df = new DecimalFormat("#.##");
                    return df.format(num);
                }
                return "0";
            case Decimal6Places:
                if (n != 0)
                {
                    double num = n*1.0/E6;
                    DecimalFormat df = new DecimalFormat("#.#### ");
                    return df.format(num);
                }
                return "0";
        }
        return "0";
    }

    /**
     * Scales and formats values the same way as getNumUTCToLocal. For example Currency with n =
     * 2500000 prints "2.5", and Decimal6Places with n = 1234567 becomes 1.234567 and is rounded to
     * four places as "1.2346".
     */
    public static String getTotalNum(ReportPropertyType type, Long n)
    {
        // stored values are scaled by one million
        long E6 = 1000000L;
        switch (type)
        {
            case Integer:
                return n != 0 ? (n) + "" : "0";
            case Percentage:
                if (n != 0)
                {
                    double num = n*1.0/E6;
                    DecimalFormat df = new DecimalFormat("#.##");
                    return df.format(num)+"%";
                }
                return "0";
            case Currency:
                if (n != 0)
                {
                    double num = n*1.0/E6;
                    DecimalFormat df = new DecimalFormat("#.##");
                    return df.format(num);
                }
                return "0";
            case Decimal6Places:
                if (n != 0)
                {
                    double num = n*1.0/E6;
                    DecimalFormat df = new DecimalFormat("#.####");
                    return df.format(num);
                }
                return "0";
        }
        return "0";
    }

}
