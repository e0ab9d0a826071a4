/*
 * Converts template visibility to integer codes and back, with NotPubic as 0 and Public as 10. It
 * also offers helpers that toggle or test visibility by enum or by code.
 */
package mimeno.datacube.enums;

public enum  ReportTemplateVisibility {
    Public,

    NotPubic,
    ;

    public static int toInt(ReportTemplateVisibility status)
    {
        int v = -1;
        if (status == null)
        {
            return v;
        }
        switch (status)
        {
            case NotPubic:
                v = 0;
                break;
            case Public:
                v = 10;
                break;
            default:
                break;
        }
        return v;
    }

    public static ReportTemplateVisibility valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return NotPubic;
            case 10:
                return Public;
            default:
                return null;
        }
    }

    /**
     * Returns the opposite code: 10 gives 0, and any other value, including an invalid code such
     * as 5, gives 10.
     */
    public static int changevalue(int value){
        return value==10?0:10;
    }
    /**
     * Also yields the opposite code, and a null type counts as not public and gives 10.
     */
    public static int changevalue(ReportTemplateVisibility type){
        return type == Public ? 0 : 10;
    }

    public static boolean isPublic(ReportTemplateVisibility type){
        return type==Public?true:false;
    }
    /**
     * Only code 10 counts as public.
     */
    public static boolean isPublic(int type){
        return type==10?true:false;
    }
}
