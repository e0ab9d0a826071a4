/*
 * Preview kinds with integer codes, None 0 and ImageHubImages 10; unrecognised codes read back as
 * None.
 */
package mimeno.wishingwell.model;

public enum WishLogAttachmentPreviewType {
    None,
    ImageHubImages;


    /**
     * Every constant other than None maps to 10.
     */
    public int toInt() {
        int code = -1;
        if (this.equals(None))
            code = 0;
        else
            code = 10;
        return code;
    }


    public static WishLogAttachmentPreviewType valueOf(int val) {
        switch (val) {
            case 0:
                return None;
            case 10:
                return ImageHubImages;
            default:
                return None;
        }
    }
}
