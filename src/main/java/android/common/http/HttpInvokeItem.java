/*
 * Describes one HTTP call for HttpEngine: method, relative URL, body, timeout and header flags go
 * in; status code, raw response body and parsed result come out. getCacheKey derives the key the
 * engine uses for both BaseCache and HttpCacheDb. deserializeResult turns the body into the result
 * object, by default a Code/Description pair, and subclasses can override the protected overload.
 * The engine's background tasks mutate the same instance in turn.
 */
package android.common.http;

import android.common.MD5;
import android.common.UrlUtility;
import android.common.json.JsonUtility;

import org.json.JSONObject;

public class HttpInvokeItem {

    //region fields
    private String _relativeUrl = "";
    /**
     * Compared case-sensitively throughout; only exact "GET" and "POST" can be cached.
     */
    private String _method = "GET";
    private String _requestBody = "";
    private String _responseBody = "";
    private boolean _isNeedToken = true;
    /**
     * Milliseconds; HttpEngine uses it as both the connect and the read timeout.
     */
    private int _timeout = 30 * 1000;
    private Object _resultObject = null;
    private boolean _isHttps = false;
    private boolean _fromCache = false;
    private boolean _accessTokenExpireCallback = true;
    /**
     * -1 until HttpEngine stores a response code.
     */
    private int statusCode = -1;
    private int failedCount = 0;

    private boolean isO365;
    private boolean isMossCollector = false;
    //endregion

    public boolean canBeCached() {
        // Any other method makes invokeAsync types 0, 1 and 4 return silently and type 2 only log.
        return _method.equals("GET") || _method.equals("POST");
    }

    public String getCacheKey(String rootUrl) {
        String url = UrlUtility.combine(rootUrl, _relativeUrl);

        //check Http or https
        String urlLowerCase = url.toLowerCase();
        boolean isHttps = urlLowerCase.startsWith("https://") || isHttps();
        // Uses the same scheme rule as HttpEngine.invokeInternal, so a GET key equals the URL
        // actually requested. The lower-cased copy serves only the checks, so the key keeps the
        // URL's original case.
        url = urlLowerCase.indexOf("://") < 0 ?
                ((isHttps ? "https://" : "http://") + url) :
                url;

        // GET requests are keyed by the plain url
        if (_method.equals(HttpEngine.HTTPMETHOD_POST)) {
            // POST keys hash method, URL and body, so one URL posted with different bodies gets
            // separate cache entries.
            url = MD5.calculateMD5(_method + url + " " + _requestBody);
        } else if (!_method.equals(HttpEngine.HTTPMETHOD_GET)) {
            url = MD5.calculateMD5(_method + url + " " + _requestBody);
        }

        return url;
    }

    public boolean isNeedToken() {
        return _isNeedToken;
    }

    public void setNeedToken(boolean isNeedToken) {
        _isNeedToken = isNeedToken;
    }

    //region getter
    public final String getMethod() {
        return _method;
    }

    public final void setMethod(String method){
        _method = method;
    }

    public final String getRelativeUrl() {
        return _relativeUrl;
    }

    public final void setRelativeUrl(String url) {
        _relativeUrl = url;
    }

    public final String getRequestBody() {
        return _requestBody;
    }

    public final void setRequestBody(String requestBody) {
        _requestBody = requestBody;
    }

    public final int getTimeout() {
        return _timeout;
    }

    public final void setTimeout(int timeout) {
        _timeout = timeout;
    }
    //endregion

    public final void setResponseBody(String responseBody) {
        _responseBody = responseBody;
    }

    public final String getResponseBody() {
        return _responseBody;
    }

    final void setResultObject(Object resultObject) {
        _resultObject = resultObject;
    }

    public final Object getResultObject() {
        return _resultObject;
    }

    public boolean isAccessTokenExpireCallback() {
        return _accessTokenExpireCallback;
    }

    public void setAccessTokenExpireCallback(boolean accessTokenExpireCallback) {
        _accessTokenExpireCallback = accessTokenExpireCallback;
    }


    final void deserializeResult() throws Exception {
        // Stores whatever the overridable parser returns; parse exceptions propagate to the
        // engine, which treats them as failure.
        setResultObject(deserializeResult(getResponseBody()));
    }

    protected Object deserializeResult(String responseBody) throws Exception {

        JSONObject jsonObject = JsonUtility.parseJsonObject(responseBody);
        HttpInvokeItemStandardOutput output = new HttpInvokeItemStandardOutput();
        // optInt yields 0 and optString yields "" when a key is absent, so code is always
        // overwritten here and a missing Code reads as 0, not -1000.
        output.code = jsonObject.optInt("Code");
        output.description = jsonObject.optString("Description");
        return output;
    }

    public boolean isHttps() {
        return _isHttps;
    }

    public void setHttps(boolean isHttps) {
        _isHttps = isHttps;
    }

    public void setFromCache(boolean fromCache) {
        _fromCache = fromCache;
    }

    public boolean getFromCache() {
        return _fromCache;
    }

    public int getStatusCode()
    {
        return  statusCode;
    }

    public void setStatusCode(int statuscode)
    {
        statusCode = statuscode;
    }

    public void setIsO365(boolean isO365)
    {
        this.isO365 = isO365;
    }

    public boolean getIsO365()
    {
        return isO365;
    }

    public int getFailedCount()
    {
        return  failedCount;
    }

    public void increaseFailedCount()
    {
        failedCount = failedCount + 1;
    }

    public void setIsMossCollector(boolean isMossCollector){
        this.isMossCollector = isMossCollector;
    }

    public boolean getIsMossCollector(){
        return this.isMossCollector;
    }

    public static class HttpInvokeItemStandardOutput {
        public long code = -1000;
        public String description = "";
    }
}
