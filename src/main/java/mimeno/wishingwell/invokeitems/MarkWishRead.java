/*
 * Marks a wish as read for a user by sending a POST with an empty body to the user's
 * participated-wish MarkRead path. The result is read back as the base standard output.
 */
package mimeno.wishingwell.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class MarkWishRead extends HttpInvokeItem
{

    public HttpInvokeItemStandardOutput getOutput()
    {
        return (HttpInvokeItemStandardOutput) this.getResultObject();
    }

    public MarkWishRead(Guid userId, Guid wishId)
    {
        String pattern = "Users/{0}/ParticipatedWishes/{1}/MarkRead";
        String url = UrlUtility.format(pattern, userId, wishId);

        this.setRelativeUrl(url);
        this.setMethod("POST");
        // An empty body is set explicitly, so the POST carries a body with no content.
        this.setRequestBody("");
    }
}
