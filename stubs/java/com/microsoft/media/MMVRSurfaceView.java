/*
 * Plain stand-in for the Skype for Business meeting SDK's video surface, which is not served; the
 * meeting service is not rebuilt, so it shows no one's video.
 */
package com.microsoft.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface the other participants' video is drawn on.
 */
public class MMVRSurfaceView extends SurfaceView {

    public MMVRSurfaceView(Context context) {
        super(context);
    }

    public MMVRSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
