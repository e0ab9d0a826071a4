/*
 * Holds six portrait sizes in pixels as static fields. initialize fills them by scaling fixed base
 * values by Heart.density, and they stay zero until it runs.
 */
package mimeno.common;

import android.app.Application;
import android.common.Heart;

public class Constants {

    public static int portraitSizeXS;
    public static int portraitSizeS;
    public static int portraitSizeM;
    public static int portraitSizeL;
    public static int portraitSizeXL;
    public static int portraitSizeXXL;

    public static void initialize(Application application) {

        // The cast truncates: with a density of 1.33, 60 gives 79.8 and then 79.
        portraitSizeXS = (int) (50 * Heart.density);
        portraitSizeS = (int) (60 * Heart.density);
        portraitSizeM = (int) (80 * Heart.density);
        portraitSizeL = (int) (120 * Heart.density);
        portraitSizeXL = (int) (160 * Heart.density);
        portraitSizeXXL = (int) (200 * Heart.density);
    }
}
