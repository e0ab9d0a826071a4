/*
 * Fetches the external users of a user from Users/{id}/ExternalUsers. It uses a plain GET, or,
 * when a list of ids is given, a POST whose body holds those ids under UserIds. Unlike the other
 * items here, the result is not a Result wrapper: deserializeResult returns the parsed list
 * directly, and getOutput casts it back to an ArrayList.
 */
package collaboration.infrastructure.invokeitems.ExternalUser;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserExternalUsersItem extends HttpInvokeItem {
    public ArrayList<DirectoryExternalUser> getOutput() {
        return (ArrayList<DirectoryExternalUser>) getResultObject();
    }

    public GetUserExternalUsersItem(Guid userId) {
        // init url
        String url = UrlUtility.format("Users/{0}/ExternalUsers", userId);
        this.setRelativeUrl(url);

        // init method
        this.setMethod("GET");
    }

    /**
     * With a null or empty id list, the constructor returns right after setting the URL, so no
     * method or body is set here.
     */
    public GetUserExternalUsersItem(Guid userId, List<Guid> userIds) {
        // init url
        String url = UrlUtility.format("Users/{0}/ExternalUsers", userId);
        this.setRelativeUrl(url);

        if (userIds == null || userIds.isEmpty() == true) {
            return;
        }
        // init method
        this.setMethod("POST");

        // request body
        JsonWriter jsonWriter = new JsonWriter();

        jsonWriter.beginObject();
        {
            // user ids
            jsonWriter.name("UserIds");
            jsonWriter.beginArray();
            // Each Guid is written as one array element, so two ids give {"UserIds":[id1,id2]}.
            for (Guid externalUserId : userIds) {
                jsonWriter.value(externalUserId);
            }
            jsonWriter.endArray();
        }
        jsonWriter.endObject();

        // setup body
        this.setRequestBody(jsonWriter.close());
    }

    @Override
    public Object deserializeResult(String text) throws Exception {
        JSONObject root = new JSONObject(text);

        root.optInt("Code");
        root.optString("Description");

        // external users
        JSONArray externalUsers = root.optJSONArray("ExternalUsers");

        return DirectoryExternalUser.deserializes(externalUsers);
    }
}
