/*
 * Builds a POST request that deletes one comment by putting its Guid into the {0} slot of the
 * relative URL; it sets no body and parses no result.
 */
package mimeno.newsboard.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class DeleteComment extends HttpInvokeItem {

    public DeleteComment(Guid commentId) {
        String url = "Comments/{0}/Delete";
        url = UrlUtility.format(url, commentId);
        setRelativeUrl(url);

        setMethod("POST");
    }
}
