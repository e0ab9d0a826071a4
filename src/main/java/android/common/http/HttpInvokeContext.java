package android.common.http;

/**
 * One asynchronous call as it was asked for, so that it can be sent again (for example after a new
 * access token is obtained).
 */
public class HttpInvokeContext {
	public HttpInvokeItem item;
	public int invokeType;
	public boolean isCallbackOnUIThread;
	public HttpEngineCallback callback;

	public HttpInvokeContext(HttpInvokeItem item, int invokeType, boolean isCallbackOnUIThread, HttpEngineCallback callback) {
		this.item = item;
		this.invokeType = invokeType;
		this.isCallbackOnUIThread = isCallbackOnUIThread;
		this.callback = callback;
	}
}
