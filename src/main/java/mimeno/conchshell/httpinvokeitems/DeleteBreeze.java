/*
 * Builds a POST with an empty body to Users/{userId}/Breezes/{breezeId}/Delete that deletes one
 * breeze for one user. getOutput casts the result stored by the base HttpInvokeItem to
 * HttpInvokeItemStandardOutput.
 */
package mimeno.conchshell.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class DeleteBreeze extends HttpInvokeItem {

    public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) getResultObject();
    }

    public DeleteBreeze(Guid userId, Guid breezeId) {
        String requestUriFormat = "Users/{0}/Breezes/{1}/Delete";
        String requestUri = UrlUtility.format(requestUriFormat,
                userId,
                breezeId
        );

        setRelativeUrl(requestUri);

        String method = "POST";
        setMethod(method);

        String body = "";
        setRequestBody(body);
    }
}
