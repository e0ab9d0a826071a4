package android.common;

/**
 * Told by HttpEngine when a request is answered with 404; the request's callback is then skipped.
 */
public interface PageNotFoundListener {
	void onPageNotFound();
}
