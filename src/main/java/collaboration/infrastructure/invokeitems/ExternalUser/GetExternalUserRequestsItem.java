/*
 * Requests the list of external user requests for one user with a GET. The reply's Code and
 * Description are always copied into Result. The ExternalUserRequests array is parsed into a list
 * only when Code is 0.
 */
package collaboration.infrastructure.invokeitems.ExternalUser;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.ExternalUser.ExternalUserRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class GetExternalUserRequestsItem extends HttpInvokeItem {
    public Result getOutput() {
        return (Result) getResultObject();
    }

    public GetExternalUserRequestsItem(Guid userId) {
        // init url
        String url = UrlUtility.format("Users/{0}/ExternalUserRequests",
                userId.toString());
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

        // On code 0, getJSONArray throws if the reply lacks ExternalUserRequests; for any non-zero
        // code the list field stays null.
        switch ((int) result.code) {
            // success
            case 0:
                result.externalUserRequests = ExternalUserRequest.deserializes(root.getJSONArray("ExternalUserRequests"));
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Callers must check code before using externalUserRequests, since it is null unless the reply
     * succeeded.
     */
    public class Result extends HttpInvokeItemStandardOutput {
        // code
        public long code = 0;

        // description
        public String description;

        // external user requests
        public ArrayList<ExternalUserRequest> externalUserRequests;
    }
}
