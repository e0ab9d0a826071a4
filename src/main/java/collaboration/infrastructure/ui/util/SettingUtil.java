package collaboration.infrastructure.ui.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's system settings the app depends on.
 */
public class SettingUtil {

    /**
     * Whether the device lets apps give mock positions to all the others (a developer setting
     * of older systems).
     */
    @SuppressWarnings("deprecation")
    public static boolean isAllMockPosition(Context context) {
        String allowed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        return allowed != null && !"0".equals(allowed);
    }
}
