package collaboration.infrastructure.utilities;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the stored app profile (LoginConfiguration.getAppProfileString, saved from AppProfile at
 * sign-in) and the system language in the form the services take (a Windows locale id).
 */
public class AppProfileUtils {

    private static final String LANGUAGE_ID_CN = "2052";
    private static final String LANGUAGE_ID_TW = "1028";
    private static final String LANGUAGE_ID_HK = "3076";
    private static final String LANGUAGE_ID_JP = "1041";
    private static final String LANGUAGE_ID_EN = "1033";

    /**
     * Whether the corporation's licence of the module lets the user create in it: the module's
     * "AllowCreating" feature in the stored profile (true when the feature is not given). A module
     * missing from the profile, or no stored profile, allows nothing.
     */
    public static boolean allowCreatingMoudle(Context context, Guid appModuleId) {
        String appProfile = LoginConfiguration.getAppProfileString(context);
        if (TextUtils.isEmpty(appProfile) || Guid.isNullOrEmpty(appModuleId)) {
            return false;
        }
        JSONObject profile = JsonUtility.parseJsonObject(appProfile);
        JSONArray modules = profile == null ? null : profile.optJSONArray("AppModules");
        if (modules == null) {
            return false;
        }
        for (int i = 0; i < modules.length(); i++) {
            JSONObject module = modules.optJSONObject(i);
            if (module != null && appModuleId.equals(JsonUtility.optGuid(module, "Id"))) {
                JSONObject features = module.optJSONObject("Features");
                return features == null || features.optBoolean("AllowCreating", true);
            }
        }
        return false;
    }

    /**
     * 2052 simplified Chinese, 1028 Taiwan, 3076 Hong Kong and Macau, 1041 Japanese, else 1033
     * English.
     */
    public static String getSystemLanguageId() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            if ("TW".equals(country)) {
                return LANGUAGE_ID_TW;
            } else if ("HK".equals(country) || "MO".equals(country)) {
                return LANGUAGE_ID_HK;
            }
            return LANGUAGE_ID_CN;
        } else if ("ja".equals(language)) {
            return LANGUAGE_ID_JP;
        }
        return LANGUAGE_ID_EN;
    }

    public static boolean systemLanguageIsCn() {
        return LANGUAGE_ID_CN.equals(getSystemLanguageId());
    }

    public static boolean systemLanguageIsEn() {
        return LANGUAGE_ID_EN.equals(getSystemLanguageId());
    }
}
