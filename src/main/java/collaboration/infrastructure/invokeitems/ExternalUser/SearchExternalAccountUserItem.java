/*
 * Looks up a user by account name within a corporation and account type with a GET. It returns the
 * matching user, their corporation and a default image hub service string. deserializeResult
 * always fills code, description and isExistedExternalUser, and it reads the nested
 * ExternalAccountUser object only when code is 0.
 */
package collaboration.infrastructure.invokeitems.ExternalUser;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;

import org.json.JSONObject;

/**
 * search external account user
 *
 */
public class SearchExternalAccountUserItem extends HttpInvokeItem {
    public Result getOutput() {
        return (Result) getResultObject();
    }

    /**
     * accountType is turned into its decimal text, so 2 becomes "2". accountName is placed in the
     * query string as passed to UrlUtility.format.
     */
    public SearchExternalAccountUserItem(Guid corporationId, int accountType, String accountName) {
        // init url
        String url = UrlUtility.format("Corporations/{0}/Accounts/{1}/ExternalUser?accountName={2}", corporationId.toString(), String.valueOf(accountType), accountName);
        this.setRelativeUrl(url);

        // init method
        this.setMethod("GET");
    }

    @Override
    protected Object deserializeResult(String text) throws Exception {
        JSONObject root = new JSONObject(text);

        Result result = new Result();
        // code
        result.code = root.optLong("Code");
        // description
        result.description = root.optString("Description");
        // is existed external user
        result.isExistedExternalUser = root.optBoolean("IsExistedExternalUser");

        // On code 0, getJSONObject and getString throw if ExternalAccountUser, User, Corporation
        // or DefaultImageHubService is missing, and the whole deserialization then fails.
        switch ((int) result.code) {
            // success
            case 0:
                JSONObject extUser = root.getJSONObject("ExternalAccountUser");
                if (extUser != null) {
                    //user
                    JSONObject user = extUser.getJSONObject("User");
                    if (user != null) {
                        result.user = DirectoryUser.deserialize(user);
                    }
                    //corporation
                    JSONObject corporation = extUser.getJSONObject("Corporation");
                    if (corporation != null) {
                        result.corporation = DirectoryCorporation.deserialize(corporation);
                    }
                    //default image hub service
                    result.defaultImageHubService = extUser.getString("DefaultImageHubService");
                }
                break;
            default:
                // For any non-zero code, user, corporation and defaultImageHubService stay null.
                break;
        }

        return result;
    }

    /**
     * isExistedExternalUser is false when the reply omits it, whatever the code is.
     */
    public class Result extends HttpInvokeItemStandardOutput {
        // code
        public long code = 0;

        // description
        public String description;

        //corporation
        public DirectoryCorporation corporation;

        //user
        public DirectoryUser user;

        // default image hub service
        public String defaultImageHubService;

        // is existed external user
        public boolean isExistedExternalUser;
    }

}
