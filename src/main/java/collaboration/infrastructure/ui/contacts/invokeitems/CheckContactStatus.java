package collaboration.infrastructure.ui.contacts.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.ui.contacts.entity.DirectoryContact;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads a batch of phone contacts ({"Contacts":[...]}) and gets back, for each, how it relates
 * to the user's directory.
 */
public class CheckContactStatus extends HttpInvokeItem {

    public Result getOutput() {
        return (Result) getResultObject();
    }

    public CheckContactStatus(Guid userId, String contactsJson) {
        setRelativeUrl(UrlUtility.format("Users/{0}/Contacts/CheckStatus", userId));
        setMethod("POST");
        setRequestBody(contactsJson);
    }

    @Override
    protected Object deserializeResult(String text) throws Exception {
        JSONObject root = new JSONObject(text);
        Result result = new Result();
        result.code = root.optInt("Code");
        result.description = root.optString("Description");
        // The list is read only on success; any other code leaves it null.
        if (result.code == 0) {
            JSONArray contacts = root.optJSONArray("DirectoryContacts");
            result.directoryContacts = contacts == null ? new ArrayList<DirectoryContact>() : DirectoryContact.deserializes(contacts);
        }
        return result;
    }

    public class Result extends HttpInvokeItemStandardOutput {
        public ArrayList<DirectoryContact> directoryContacts;
    }
}
