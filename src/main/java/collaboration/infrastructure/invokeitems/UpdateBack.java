/*
 * Reports through a GET whether a user's client installation is in the background. The user, the
 * installation and the flag all travel in the URL, and the class parses no result of its own.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class UpdateBack  extends HttpInvokeItem {

    public UpdateBack(Guid userId, Guid clientInstallationId, boolean isBack) {

        String relativeUrl = "Users/{0}/ClientInstallations/{1}/Update?isBackground={2}";

        relativeUrl = UrlUtility.format(relativeUrl,
                userId,
                clientInstallationId,
                isBack
        );
        setRelativeUrl(relativeUrl);
        setMethod("GET");
    }

}
