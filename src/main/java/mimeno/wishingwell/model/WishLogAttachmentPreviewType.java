package mimeno.wishingwell.model;

public enum WishLogAttachmentPreviewType {
    None,
    ImageHubImages;


    /**
     * Every value other than None writes 10, so any constant added later would read back as
     * ImageHubImages.
     */
    public int toInt() {
        int loglevel = -1;
        if (this.equals(None))
            loglevel = 0;
        else
            loglevel = 10;
        return loglevel;
    }


    /**
     * Unknown codes read as None.
     */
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
