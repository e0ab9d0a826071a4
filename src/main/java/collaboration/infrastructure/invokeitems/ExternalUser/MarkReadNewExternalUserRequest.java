/*
 * Sends a POST with an empty body that marks a user's new external user requests as read. No
 * deserializeResult override is present here, and getOutput casts the stored result object to the
 * standard output type.
 */
package collaboration.infrastructure.invokeitems.ExternalUser;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class MarkReadNewExternalUserRequest extends HttpInvokeItem {
    public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) getResultObject();
    }

    public MarkReadNewExternalUserRequest(Guid userId) {
        // init url
        String url = UrlUtility.format("Users/{0}/ExternalUserRequests/MarkRead",
                userId);

        this.setRelativeUrl(url);

        // init method
        this.setMethod("POST");

        // empty request body
        this.setRequestBody("");
    }
}
