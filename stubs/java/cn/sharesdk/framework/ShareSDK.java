package cn.sharesdk.framework;

import android.content.Context;

/**
 * Plain stand-in for the sharing SDK (the sharing services are not rebuilt): gives a Platform by
 * its name.
 */
public class ShareSDK {

    /**
     * Sets the SDK up for the application; the stand-in has nothing to set up.
     */
    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform(name);
    }
}
