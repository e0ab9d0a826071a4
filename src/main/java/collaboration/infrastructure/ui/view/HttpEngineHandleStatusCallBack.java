package collaboration.infrastructure.ui.view;

import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import collaboration.infrastructure.ui.R;

/**
 * An HttpEngine callback that tells the user when a request fails: a failure of the network
 * (not a miss of the cache) shows a toast that says whether the network is off, data could not
 * be loaded, or an operation could not be done (or the screen's own message, when it gives one).
 * Then handleStatusFailure runs; success goes to
 * handleStatusSuccess.
 */
public abstract class HttpEngineHandleStatusCallBack implements HttpEngineCallback {

    public enum RequestType {
        /**
         * The request loads data to show.
         */
        LoadingData,
        /**
         * The request carries out something the user asked for.
         */
        Operation
    }

    private final Context context;
    private final RequestType requestType;
    private final boolean showFailureToast;
    private final Integer[] quietStatusCodes;
    private final int failureMessageResId;

    public HttpEngineHandleStatusCallBack(Context context, RequestType requestType, boolean showFailureToast) {
        this(context, requestType, showFailureToast, new Integer[0]);
    }

    /**
     * @param quietStatusCodes the HTTP status codes of failures that the screen answers itself:
     *                         no failure toast is shown for them
     */
    public HttpEngineHandleStatusCallBack(Context context, RequestType requestType, boolean showFailureToast,
                                          Integer[] quietStatusCodes) {
        this.context = context;
        this.requestType = requestType;
        this.showFailureToast = showFailureToast;
        this.quietStatusCodes = quietStatusCodes;
        this.failureMessageResId = 0;
    }

    /**
     * @param failureMessageResId the message of the failure toast, when the network is there
     */
    public HttpEngineHandleStatusCallBack(Context context, int failureMessageResId, boolean showFailureToast) {
        this(context, failureMessageResId, showFailureToast, new Integer[0]);
    }

    public HttpEngineHandleStatusCallBack(Context context, int failureMessageResId, boolean showFailureToast,
                                          Integer[] quietStatusCodes) {
        this.context = context;
        this.requestType = RequestType.Operation;
        this.showFailureToast = showFailureToast;
        this.quietStatusCodes = quietStatusCodes;
        this.failureMessageResId = failureMessageResId;
    }

    public abstract void handleStatusSuccess(HttpInvokeItem item, boolean isCache);

    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
    }

    @Override
    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
        handleStatusSuccess(item, isCache);
    }

    @Override
    public void handleFailure(HttpInvokeItem item, boolean isCache) {
        if (showFailureToast && !isCache && context != null && !isQuiet(item.getStatusCode())) {
            final int messageResId = failureMessage();
            Runnable toast = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                toast.run();
            } else {
                new Handler(Looper.getMainLooper()).post(toast);
            }
        }
        handleStatusFailure(item, isCache);
    }

    private boolean isQuiet(int statusCode) {
        for (Integer quietStatusCode : quietStatusCodes) {
            if (quietStatusCode != null && quietStatusCode == statusCode) {
                return true;
            }
        }
        return false;
    }

    private int failureMessage() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return R.string.network_disable;
        }
        if (failureMessageResId != 0) {
            return failureMessageResId;
        }
        return requestType == RequestType.Operation ? R.string.operation_http_error : R.string.loadingdata_http_error;
    }
}
