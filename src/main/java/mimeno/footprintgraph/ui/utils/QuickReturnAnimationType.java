package mimeno.footprintgraph.ui.utils;

public enum QuickReturnAnimationType {

    /**
     * Uses the standard {@link android.graphics.Canvas#translate(float, float)}.
     */
    TRANSLATION_SIMPLE,
    /**
     * Uses an easing formula to get a "snap" effect.
     */
    TRANSLATION_SNAP,
    /**
     * Uses an {@link android.view.animation.AnticipateOvershootInterpolator} to get the overshoot effect
     */
    TRANSLATION_ANTICIPATE_OVERSHOOT
}
