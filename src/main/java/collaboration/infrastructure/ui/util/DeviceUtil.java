package collaboration.infrastructure.ui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The id the services know this device by.
 */
public class DeviceUtil {

    private static final String PREFERENCES = "device";
    private static final String KEY_DEVICE_ID = "DeviceNativeId";

    /**
     * The system's id of the device; where it has none, an id made once and kept.
     */
    public static String getDeviceNativeId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        id = preferences.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
