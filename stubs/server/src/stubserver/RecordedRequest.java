package stubserver;

import java.util.Map;

/**
 * Plain stand-in part (not the real backend): one HTTP request as the stand-in server received
 * it, kept for tests to read.
 */
public class RecordedRequest {
    /** GET, POST, ... as sent. */
    public final String method;
    /** The URL path without the query, as sent (not decoded). */
    public final String path;
    /** The raw query string without the '?', or "" when there is none. */
    public final String query;
    /** Header name to value; names are matched without regard to case, repeated values are joined by ",". */
    public final Map<String, String> headers;
    /** The request body read as UTF-8, "" when empty. */
    public final String body;

    public RecordedRequest(String method, String path, String query, Map<String, String> headers, String body) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public String toString() {
        return method + " " + path + (query.isEmpty() ? "" : "?" + query);
    }
}
