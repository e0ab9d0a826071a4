package cn.sharesdk.framework;

import android.graphics.Bitmap;

/**
 * Plain stand-in for the sharing SDK (the sharing services are not rebuilt): a sharing service
 * by its name. No service is reachable, so a share is reported to the listener as failed.
 */
public class Platform {

    public static final int ACTION_SHARE = 9;
    public static final int SHARE_IMAGE = 2;

    /**
     * What is shared; shareType tells which of the fields count (1 text, 2 image, 8 file).
     */
    public static class ShareParams {
        public String title;
        public String text;
        public String url;
        public String imagePath;
        public String imageUrl;
        public Bitmap imageData;
        public String filePath;
        public int shareType;
    }

    private final String name;
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Whether the service's own app may sign in; no app is used here.
     */
    public void SSOSetting(boolean disabled) {
    }

    public void share(ShareParams params) {
        if (listener != null) {
            listener.onError(this, ACTION_SHARE,
                    new UnsupportedOperationException("The sharing service " + name + " is not available"));
        }
    }
}
