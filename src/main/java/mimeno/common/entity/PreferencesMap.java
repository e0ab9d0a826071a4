/*
 * A string-keyed HashMap that holds boolean and string preferences, with typed getters that return
 * defaults instead of null and putters that can be chained. It converts to and from a flat JSON
 * object. toJsonString and parseJsonString carry only Boolean and String values and log and drop
 * anything else, so a map survives a round trip only when it holds just those types. keyToGuid and
 * guidToKey translate between named guide keys and fixed Guid values using the same table in both
 * directions.
 */
package mimeno.common.entity;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class PreferencesMap extends HashMap<String, Object> {

    /**
     * The stored value is parsed from its text, so a Boolean true or the string "TRUE" in any case
     * gives true. "yes", any other text, and a missing key all give false.
     */
    public Boolean getBoolean(String key) {

        Object value = super.get(key);

        return (null == value) ? false : Boolean.parseBoolean(value.toString());
    }

    /**
     * Returns this so that puts can be chained, as in map.putBoolean("a", true).putString("b",
     * "x").
     */
    public PreferencesMap putBoolean(String key, boolean value) {

        Boolean boolObject = new Boolean(value);
        super.put(key, boolObject);
        return this;
    }

    /**
     * A missing key or a stored null gives an empty string, and a Boolean comes back as "true" or
     * "false".
     */
    public String getString(String key) {

        Object value = super.get(key);

        return (null == value) ? "" : value.toString();
    }

    /**
     * A null value is stored as given; getString later turns it into an empty string.
     */
    public PreferencesMap putString(String key, String value) {

        super.put(key, value);
        return this;
    }

    /**
     * 将map转换成json格式字符串
     */
    public static String toJsonString(PreferencesMap map){
        // A null or empty map yields an empty string, not "{}".
        String result = "";
        if(map != null && !map.isEmpty()){
            JsonWriter writer = new JsonWriter();
            writer.beginObject();
            Set<String> keys = map.keySet();
            for (String key : keys){
                Object value = map.get(key);
                // Values that are neither Boolean nor String are logged and skipped, so their keys
                // are left out of the output.
                if (value instanceof Boolean){
                    writer.name(key).value(((Boolean)value).booleanValue());
                }else if (value instanceof String){
                    writer.name(key).value((String)value);
                }else {
                    Logger.error("PreferencesMap", "not surpport value");
                }
            }
            writer.endObject();
            // The text that close returns is the finished JSON handed back to the caller.
            result = writer.close();
        }
        return result;
    }

    /**
     * 解析出json字符串到map中
     */
    public static PreferencesMap parseJsonString(String jsonStr){
        PreferencesMap map = new PreferencesMap();
        // Null or empty input returns an empty map without any parsing.
        if (!TextUtils.isEmpty(jsonStr)){
            JSONObject jo = JsonUtility.parseJsonObject(jsonStr);
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()){
                String key = keys.next();
                // Numbers, nested objects and arrays fail both instanceof checks and are dropped:
                // {"a":1,"b":true} gives a map holding only b.
                Object value = jo.opt(key);
                if (value instanceof Boolean){
                    map.putBoolean(key, (Boolean)value);
                }else if (value instanceof String){
                    map.putString(key, (String)value);
                }else {
                    Logger.error("PreferencesMap", "not surpport value");
                }
            }
        }
        return map;
    }

    /**
     * Maps each known guide key to its fixed Guid, and an unknown key gives Guid.empty. A null key
     * throws, because a switch on a String calls hashCode on it.
     */
    public static Guid keyToGuid(String key){
        Guid guid;
        switch (key){
            case "userGuideMindRadar":
                guid = Guid.parse("53B30CB2-06A6-43D6-9DFD-987322074BC6");
                break;
            case "userGuideUserList":
                guid = Guid.parse("B0DBA916-E3D2-4CE3-9350-05458E76C7D8");
                break;
            case "userGuideTaskList":
                guid = Guid.parse("29A6A8A4-3884-43F1-B855-106309000B43");
                break;
            case "userGuideTalkList":
                guid = Guid.parse("4C553C91-C6FF-4195-A392-0A475C4764FB");
                break;
            case "userGuideSpaceList":
                guid = Guid.parse("19F9BB7A-E235-4D8A-B9D7-3B1C3D33BA13");
                break;
            case "userGuideNewsList":
                guid = Guid.parse("90B7E531-1B10-4C06-A77C-92E73A9A8BBF");
                break;
            case "userGuideDatacubeList":
                guid = Guid.parse("054C4BA3-6A80-43A1-9684-80E903F76A44");
                break;
            case "userGuideMoss":
                guid = Guid.parse("5051076d-8adf-401e-9ad8-2cc27f9508e4");
                break;
            case "userGuideWishingWell":
                guid = Guid.parse("EA27E685-13FD-40C0-B2FF-1229F4A854B6");
                break;
            case "userGuideLiveVote":
                guid = Guid.parse("55560ff264884d89b7fd6641fba88d7f");
                break;
            case "userGuideConchShell":
                guid = Guid.parse("E96F01A4-0348-4C27-9707-918297E92C96");
                break;
            case "userGuideCalendarGrid":
                guid = Guid.parse("8587ABED-0FDC-4096-BD80-6B2675BA6B8B");
                break;
            case "userGuideFootprintGraph":
                guid = Guid.parse("814C99FA-35B7-4327-804C-9DA45EA61AC7");
                break;
            default:
                guid = Guid.empty;
                break;
        }
        return guid;
    }

    /**
     * Tests every entry in turn, with a later match overriding an earlier one, and an id not in
     * the table leaves the empty string. Each entry matches a case in keyToGuid. appID must be
     * non-null because equals is called on it.
     */
    public static String guidToKey(Guid appID) {
        String key = "";
        key = appID.equals(Guid.parse("53B30CB2-06A6-43D6-9DFD-987322074BC6")) ? "userGuideMindRadar" : key;
        key = appID.equals(Guid.parse("B0DBA916-E3D2-4CE3-9350-05458E76C7D8")) ? "userGuideUserList" : key;
        key = appID.equals(Guid.parse("29A6A8A4-3884-43F1-B855-106309000B43")) ? "userGuideTaskList" : key;
        key = appID.equals(Guid.parse("4C553C91-C6FF-4195-A392-0A475C4764FB")) ? "userGuideTalkList" : key;
        key = appID.equals(Guid.parse("19F9BB7A-E235-4D8A-B9D7-3B1C3D33BA13")) ? "userGuideSpaceList" : key;
        key = appID.equals(Guid.parse("90B7E531-1B10-4C06-A77C-92E73A9A8BBF")) ? "userGuideNewsList" : key;
        key = appID.equals(Guid.parse("054C4BA3-6A80-43A1-9684-80E903F76A44")) ? "userGuideDatacubeList" : key;
        key = appID.equals(Guid.parse("5051076d-8adf-401e-9ad8-2cc27f9508e4")) ? "userGuideMoss" : key;
        key = appID.equals(Guid.parse("EA27E685-13FD-40C0-B2FF-1229F4A854B6")) ? "userGuideWishingWell" : key;
        key = appID.equals(Guid.parse("55560ff264884d89b7fd6641fba88d7f")) ? "userGuideLiveVote" : key;
        key = appID.equals(Guid.parse("E96F01A4-0348-4C27-9707-918297E92C96")) ? "userGuideConchShell" : key;
        key = appID.equals(Guid.parse("8587ABED-0FDC-4096-BD80-6B2675BA6B8B")) ? "userGuideCalendarGrid" : key;
        key = appID.equals(Guid.parse("814C99FA-35B7-4327-804C-9DA45EA61AC7")) ? "userGuideFootprintGraph" : key;
        return key;
    }
}
