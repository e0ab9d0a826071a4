package com.mob.tools.utils;

import android.content.Context;

import java.io.File;

/**
 * Working replacement for the sharing SDK's file helpers: the folders in which the app keeps the
 * files it shares, under the app's cache folder (made when missing), each path ending in "/".
 */
public class R {

    public static String getCachePath(Context context, String category) {
        File dir = new File(context.getCacheDir(), category == null ? "share" : category);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static String getImageCachePath(Context context) {
        return getCachePath(context, "images");
    }
}
