package android.common;

import android.common.http.HttpEngine;
import android.common.http.HttpInvokeContext;

/**
 * Told by HttpEngine when a request is answered with 401, with the context needed to send it again.
 */
public interface AuthorizationFailedListener {
	void onAuthorizationFailed(HttpEngine httpEngine, HttpInvokeContext httpInvokeContext);
}
