package collaboration.infrastructure.ui.util;

import android.content.pm.PackageManager;

import collaboration.infrastructure.CollaborationHeart;

/**
 * Skype for Business on the device.
 */
public class SkypeUtils {

    private static final String SKYPE_FOR_BUSINESS_PACKAGE = "com.microsoft.office.lync15";

    public static boolean haveInstall() {
        try {
            CollaborationHeart.getAppContext().getPackageManager().getPackageInfo(SKYPE_FOR_BUSINESS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
