/*
 * Stores, per account and template, the ids of chosen approvers or observers as a JSON array, and
 * reads them back as DirectoryUser objects that carry only their id. Save and load both derive the
 * same storage key from the account name, a role key and the template Guid, and both go through
 * DirectoryConfiguration's local storage.
 */
package mimeno.wishingwell.ui.utils;

import android.common.Guid;
import android.common.json.JsonWriter;
import android.content.Context;
import android.text.TextUtils;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileSaveUtils {

    public final static String APPROVER_KEY = "approver";
    public final static String OBSERVER_KEY = "observer";

    /**
     * The key is a plain concatenation of account name, role key and Guid text, e.g. "acct" +
     * "approver" + the Guid string, with no separator between the parts.
     */
    public static String getSaveKey(Context context, String type, Guid templateGuid){
        return LoginConfiguration.getAccountName(context) + type + templateGuid.toString();
    }

    /**
     * Writes a JSON array of objects that hold only an "id" field, e.g. [{"id":...},{"id":...}]. A
     * null key or list returns without writing, while an empty list stores "[]".
     */
    public static void saveUserGuidToFile(String key , ArrayList<DirectoryUser> users){
        if (users == null || key == null){
            return;
        }
        JsonWriter jsWriter = new JsonWriter();
        jsWriter.beginArray();
        for (DirectoryUser user : users) {
            jsWriter.beginObject();
            jsWriter.name("id").value(user.id);
            jsWriter.endObject();
        }
        jsWriter.endArray();
        DirectoryConfiguration.setWWApprovalPeopleIdToLocal(key, jsWriter.close());
    }
    /**
     * A null list leaves any earlier stored value unchanged instead of clearing it.
     */
    public static void  saveApproversToFile(Context context, Guid templateGuid, ArrayList<DirectoryUser> approvers){
        if (approvers == null){
            return;
        }
        saveUserGuidToFile(getSaveKey(context, APPROVER_KEY, templateGuid), approvers);
    }
    public static void  saveObserversToFile(Context context, Guid templateGuid, ArrayList<DirectoryUser> observers){
        if (observers == null){
            return;
        }
        saveUserGuidToFile(getSaveKey(context, OBSERVER_KEY, templateGuid), observers);
    }
    public static ArrayList<DirectoryUser> getSaveToFileApprovers(Context context, Guid templateGuid){
        return getSaveToFileUsers(getSaveKey(context, APPROVER_KEY, templateGuid));
    }
    public static ArrayList<DirectoryUser> getSaveToFileObservers(Context context, Guid templateGuid){
        return getSaveToFileUsers(getSaveKey(context, OBSERVER_KEY, templateGuid));
    }

    /**
     * Returns an empty list when nothing is stored. Entries whose "id" parses to a null or empty
     * Guid are skipped. On a JSONException the users added before the bad entry are still
     * returned.
     */
    public static ArrayList<DirectoryUser> getSaveToFileUsers(String key){
        ArrayList<DirectoryUser> historyUsers = new ArrayList<>();
        String json = DirectoryConfiguration.getWWApprovalPeopleIdFromLocal(key);
        if(!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsArray = new JSONArray(json);
                if(jsArray != null) {
                    int len = jsArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jsObject = jsArray.getJSONObject(i);
                        Guid id = Guid.parse(jsObject.optString("id"));
                        if(!Guid.isNullOrEmpty(id)) {
                            DirectoryUser user = new DirectoryUser();
                            user.id = id;
                            historyUsers.add(user);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return historyUsers;
    }

}
