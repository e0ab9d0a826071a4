package collaboration.infrastructure.callbacks;

import android.common.Guid;
import android.common.http.HttpInvokeItem;

/**
 * Outcome of a sign-in: success with the signed-in user and access token, a refusal by the server,
 * or a network failure with the HTTP status code.
 */
public interface OnSignInCompleted {

    void onSignSuccess(Guid userId, String accessToken);

    void onSignFailed(HttpInvokeItem item, boolean isCache);

    void onSignNetWorkFailed(int statusCode);
}
