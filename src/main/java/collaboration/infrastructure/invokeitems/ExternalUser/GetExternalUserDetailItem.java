/*
 * Fetches the details of one external user linked to a user with a GET request, and can ask the
 * service to sync the record when it does not exist. deserializeResult reads the status code, the
 * description and the relationship flag. It fills externalUser from the ExternalUser object only
 * when the code is 0; any other code leaves an empty DirectoryExternalUser in its place.
 */
package collaboration.infrastructure.invokeitems.ExternalUser;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;

import org.json.JSONObject;

public class GetExternalUserDetailItem extends HttpInvokeItem {
    public Result getOutput() {
        return (Result) getResultObject();
    }

    public GetExternalUserDetailItem(Guid userId, Guid externalUserId) {
        // init url
        String url = UrlUtility.format("Users/{0}/ExternalUsers/{1}",
                userId.toString(), externalUserId.toString());
        this.setRelativeUrl(url);

        // init method
        this.setMethod("GET");
    }

    /**
     * constructor
     *
     * @param userId
     * @param externalUserId
     * @param syncIfNotExists passed to the service as the syncIfNotExists query parameter
     */
    public GetExternalUserDetailItem(Guid userId, Guid externalUserId, boolean syncIfNotExists) {
        // init url
        String url = UrlUtility.format("Users/{0}/ExternalUsers/{1}?syncIfNotExists={2}",
                userId.toString(), externalUserId.toString(), new Boolean(syncIfNotExists));
        // The flag is boxed so it can fill the {2} placeholder of the query string built above.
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
        // has relationship
        result.hasRelationship = root.optBoolean("HasRelationship");

        // Only code 0 counts as success, and there getJSONObject throws if the ExternalUser key is
        // absent.
        switch ((int) result.code) {
            // success
            case 0:
                JSONObject ex = root.getJSONObject("ExternalUser");
                if (ex != null) {
                    result.externalUser = DirectoryExternalUser.deserialize(ex);
                }
                break;
            default:
                // A non-zero code gives an empty DirectoryExternalUser rather than null, so
                // callers can read externalUser without a null check. For example, code 1 gives a
                // blank record plus the description.
                result.externalUser = new DirectoryExternalUser();
                break;
        }

        return result;
    }

    /**
     * hasRelationship is read for every code and is false when the reply omits it.
     */
    public class Result extends HttpInvokeItemStandardOutput {
        // code
        public long code = 0;

        // description
        public String description;

        // external user information
        public DirectoryExternalUser externalUser;

        // have relationship or not
        public boolean hasRelationship;

    }
}
