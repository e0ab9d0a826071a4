package android.common.http;

/**
 * Receives the outcome of HttpEngine.invokeAsync; isCache tells whether the data came from the
 * response cache or from the network.
 */
public interface HttpEngineCallback {
	void handleSuccess(HttpInvokeItem item, boolean isCache);

	void handleFailure(HttpInvokeItem item, boolean isCache);
}
