/*
 * Runs a keyword user search on behalf of a user via GET and returns the matched users as a list.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.ArrayList;

import org.json.JSONArray;

public class SearchUser extends HttpInvokeItem {

    public ArrayList<DirectoryUser> getOutput() {
        return (ArrayList<DirectoryUser>) getResultObject();
    }

    public SearchUser(Guid userId, String searchText) {
        String relativeUrl = "Users/{0}/SearchUsers?keyword={1}";
        relativeUrl = UrlUtility.format(relativeUrl, userId, searchText);
        setRelativeUrl(relativeUrl);
        setMethod("GET");
    }

    @Override
    protected Object deserializeResult(String content) throws Exception {
        // The reply must be a JSON array; a JSON object or other text makes the JSONArray
        // constructor throw a JSONException.
        JSONArray json = new JSONArray(content);
        return DirectoryUser.deserialize(json);
    }
}
