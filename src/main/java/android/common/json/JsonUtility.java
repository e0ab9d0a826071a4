/*
 * Turns JSON text into org.json arrays and objects and reads GUID fields from them. The strict
 * parsers log the input and rethrow any JSONException as an ApplicationException, while the push
 * variant logs and returns null so callers can just skip the message.
 */
package android.common.json;

import android.common.Guid;
import android.common.exception.ApplicationException;
import android.common.log.Logger;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtility {

    public static JSONArray parseJsonArray(String json) {
        JSONArray jsonarr = null;
        try {
            jsonarr = new JSONArray(json);
        } catch (JSONException e) {
            // The raw input is appended to the logged message but left out of the exception text.
            Logger.error("JsonUtility", "Failed to parse json array." + json, e);
            throw new ApplicationException("JsonUtility", "Failed to parse json array.", e);
        }
        return jsonarr;
    }

    public static JSONObject parseJsonObject(String json) {
        JSONObject jsonobj = null;
        try {
            jsonobj = new JSONObject(json);
        } catch (JSONException e) {
            Logger.error("JsonUtility", "Failed to parse json object." + json, e);
            throw new ApplicationException("JsonUtility", "Failed to parse json object.", e);
        }
        return jsonobj;
    }

    /**
     * 用于push解析json的方法，push不需要抛出异常终止程序，只要失败即返回null不进行下一步操作
     */
    public static JSONObject parseJsonObjectForPush(String json) {
        JSONObject jsonobj = null;
        try {
            jsonobj = new JSONObject(json);
        } catch (JSONException e) {
            Logger.error("JsonUtility", "Failed to parse json object." + json, e);
        }
        return jsonobj;
    }

    public static Guid optGuid(JSONObject jsonobj, String name) {
        if (jsonobj == null || TextUtils.isEmpty(name)) {
            return Guid.empty;
        }
        // A missing key yields an empty string from optString, which maps to Guid.empty instead of
        // being parsed.
        String guidstr = jsonobj.optString(name);
        return TextUtils.isEmpty(guidstr) ? Guid.empty : Guid.parse(guidstr);
    }

    /**
     * Same empty-to-Guid.empty rule as above, for a string already pulled out of the JSON.
     */
    public static Guid optGuid(String guid) {
        return TextUtils.isEmpty(guid) ? Guid.empty : Guid.parse(guid);
    }
}
