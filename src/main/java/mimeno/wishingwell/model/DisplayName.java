/*
 * Wraps a JSON object of display names keyed by language id and returns the entry for the current
 * system language.
 */
package mimeno.wishingwell.model;

import android.common.json.JsonUtility;
import android.content.Context;
import android.text.TextUtils;

import collaboration.infrastructure.utilities.AppProfileUtils;

import org.json.JSONObject;

public class DisplayName {

    private JSONObject jsonObject;

    /**
     * Returns an empty string in two cases: after the no-argument constructor, which leaves the
     * object null, and when the language key is absent, because optString then yields an empty
     * string.
     */
    public String getName(Context context){
        if(jsonObject==null){
            return "";
        }
        String key = AppProfileUtils.getSystemLanguageId();
        String name=jsonObject.optString(key);
        return name==null?"":name;
    }

    public DisplayName(String displayName) {
        if(TextUtils.isEmpty(displayName)){
            jsonObject=new JSONObject();
        }else {
            jsonObject=JsonUtility.parseJsonObject(displayName);
        }
    }

    public DisplayName() {


    }
}
