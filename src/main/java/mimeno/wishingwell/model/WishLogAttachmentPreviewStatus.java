/*
 * Conversion states of an attachment preview, each paired with an integer code in steps of ten.
 */
package mimeno.wishingwell.model;

public enum WishLogAttachmentPreviewStatus {
    /*
     * 未开始
     * */
    NotStarted,
    /*
     * 无法转换
     * */
    CannotBeConverted,
    /**
     * 转换中
     */
    BeingConverted,
    /**
     * 已转换
     */
    Converted,
    /**
     * 转换失败
     */
    ConversionFailed;


    /**
     * Maps NotStarted to 0, CannotBeConverted to 10, BeingConverted to 20, Converted to 30 and
     * ConversionFailed to 40; every constant matches a branch, so -1 is never returned.
     */
    public int toInt() {
        int code = -1;
        if (this.equals(NotStarted))
            code = 0;
        else if (this.equals(CannotBeConverted))
            code = 10;
        else if (this.equals(BeingConverted))
            code = 20;
        else if (this.equals(Converted))
            code = 30;
        else if (this.equals(ConversionFailed))
            code =40;
        return code;
    }


    /**
     * Inverse of toInt; any other code falls back to NotStarted.
     */
    public static WishLogAttachmentPreviewStatus valueOf(int val) {
        switch (val) {
            case 0:
                return NotStarted;
            case 10:
                return CannotBeConverted;
            case 20:
                return BeingConverted;
            case 30:
                return Converted;
            case 40:
                return ConversionFailed;
            default:
                return NotStarted;
        }
    }
}
