/*
 * Builds a POST with an empty body to Users/{userId}/Breezes/{breezeId}/MarkRead that marks one
 * breeze as read for one user. getOutput casts the base class's stored result to
 * HttpInvokeItemStandardOutput.
 */
package mimeno.conchshell.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class MarkReadBreeze extends HttpInvokeItem {

    public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) getResultObject();
    }

    public MarkReadBreeze(Guid userId, Guid breezeId) {
        String requestUriFormat = "Users/{0}/Breezes/{1}/MarkRead";
        String requestUri = UrlUtility.format(requestUriFormat,
                userId,
                breezeId
        );

        setRelativeUrl(requestUri);

        String method = "POST";
        setMethod(method);

        // As in DeleteBreeze, the body is set to an empty string instead of being left unset.
        String body = "";
        setRequestBody(body);
    }
}
