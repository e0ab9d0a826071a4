/*
 * Sends GET and POST requests described by HttpInvokeItem objects over HttpURLConnection and
 * caches each non-empty response body under the item's cache key. The cache is the supplied
 * BaseCache, or HttpCacheDb when none was given. invoke runs on the caller's thread. invokeAsync
 * picks a cache-only, network-only or cache-then-network flow by invokeType, and chains a
 * GetCacheTask into a GetHttpRequest through wrapper callbacks that share one item and one
 * context. invokeInternal does the real request, stores the status code on the item, sends 401 to
 * the authorization listener and 404 to pageNotFound, and returns "" for anything but a readable
 * 200 or 201 body.
 */
package android.common.http;

import android.common.AuthorizationFailedListener;
import android.common.PageNotFoundListener;
import android.common.StreamUtility;
import android.common.UrlUtility;
import android.common.cache.BaseCache;
import android.common.exception.ApplicationException;
import android.common.log.Logger;
import android.common.threads.BOAsyncTask;
import android.common.threads.ParallelAsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpEngine {

    /**
     * invokeInternal compares the item's method against these with case-sensitive equals and
     * throws for any other value, so methods must be set in upper case.
     */
    public final static String HTTPMETHOD_POST = "POST";
    public final static String HTTPMETHOD_GET = "GET";

    //region fields
    private String _accessToken;
    private int _timeout_connection = 30 * 1000;
    private int _timeout_so = 30 * 1000;
    /**
     * Extra headers added to every request after the token and encoding headers; null means none.
     * addRequestProperty appends, so a key that repeats a built-in header sends both values.
     */
    private HashMap<String, String> _headers = null;

    /**
     * When null, every cache read and write in this class goes to HttpCacheDb instead.
     */
    private BaseCache _cache;
    private String _rootUrl;
    /**
     * invokeInternal calls this on every 401 with this engine and the invoke context, so it must
     * be non-null whenever a server can answer 401.
     */
    private AuthorizationFailedListener _authorizationFailedListener;
    /**
     * Optional. When set, a 404 calls it and clears the context callback, so the pending
     * GetHttpRequest reports neither success nor failure.
     */
    public PageNotFoundListener pageNotFound;
    //endregion

    //region inner class
    private class GetCacheTask extends BOAsyncTask<Void, Void, Void> {
        private HttpInvokeItem _item = null;
        private HttpEngineCallback _callback = null;
        private BaseCache _cache = null;
        private boolean _succeeded = false;
        private boolean _isCallbackOnUIThread = false;

        public GetCacheTask(HttpInvokeItem item, HttpEngineCallback callback, BaseCache cache, boolean isCallbackOnUIThread) {
            super();
            _item = item;
            // Set on the shared item at construction, before the task runs. A GetHttpRequest
            // created later on the same item resets it to false.
            _item.setFromCache(true);
            _callback = callback;
            _cache = cache;
            _isCallbackOnUIThread = isCallbackOnUIThread;
        }

        @Override
        protected Void doInBackground(Void... params) {
            _succeeded = false;

            try {

                String cacheKey = _item.getCacheKey(_rootUrl);
                String data = null;
                if (_cache != null) {
                    data = _cache.getString(cacheKey);
                } else {
                    data = HttpCacheDb.query(cacheKey);
                }

                if (!TextUtils.isEmpty(data)) {
                    _item.setResponseBody(data);
                    _item.deserializeResult();
                    _succeeded = true;
                }

            } catch (Exception e) {
                Logger.error("GetCacheTask", "failed : " + _item.getRelativeUrl(), e);
            }

            // The callback fires once per task. It fires from doInBackground when
            // isCallbackOnUIThread is false and from onPostExecute otherwise, with _succeeded
            // carrying the outcome between the two.
            if (!_isCallbackOnUIThread && _callback != null) {
                if (_succeeded) {
                    _callback.handleSuccess(_item, true);
                } else {
                    _callback.handleFailure(_item, true);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Mirrors the branch in doInBackground, so only one of the two ever reports.
            if (_isCallbackOnUIThread && _callback != null) {
                if (_succeeded) {
                    _callback.handleSuccess(_item, true);
                } else {
                    _callback.handleFailure(_item, true);
                }
            }
        }
    }

    /**
     * Runs the network request for a context on a background task, then caches and deserializes a
     * non-empty body and reports with isCache false. With compareResult set, a body equal to the
     * one already on the item counts as success but is neither re-cached nor reported.
     */
    private class GetHttpRequest extends BOAsyncTask<Void, Void, Void> {
        private HttpInvokeContext _context = null;
        private HttpInvokeItem _item = null;
        private HttpEngineCallback _callback = null;
        private boolean _succeeded = false;
        private boolean _isCallbackOnUIThread = false;
        private boolean _compareResult = false;
        private boolean _callbackOnce = false;

        public GetHttpRequest(HttpInvokeContext context, HttpEngineCallback callback, boolean isCallbackOnUIThread, boolean compareResult) {
            super();
            _context = context;
            _item = context.item;
            // The same item may already have passed through GetCacheTask. Resetting the flag makes
            // the later callback see the result as network-sourced.
            _item.setFromCache(false);
            _callback = callback;
            _isCallbackOnUIThread = isCallbackOnUIThread;
            _compareResult = compareResult;
        }

        @Override
        protected Void doInBackground(Void... params) {
            _succeeded = false;

            try {

                String data = invokeInternal(_context);
                // Re-read after the request because invokeInternal clears context.callback on a
                // handled 404, which suppresses both callback branches below.
                _callback = _context.callback;

                if (!TextUtils.isEmpty(data)) {
                    // In the cache-then-network flow the cache task has already placed the cached
                    // body on this same item, so equality means the server returned exactly what
                    // was already reported.
                    if (_compareResult && data.equals(_item.getResponseBody())) {
                        //do not callback if two results are same.
                        _callbackOnce = true;
                    } else {
                        String cacheKey = _item.getCacheKey(_rootUrl);
                        if (_cache != null) {
                            _cache.addOrUpdate(cacheKey, data);
                        } else {
                            HttpCacheDb.insertOrUpdate(cacheKey, data);
                        }

                        _item.setResponseBody(data);
                        _item.deserializeResult();
                    }
                    // Also set when the duplicate check skipped the update; _callbackOnce alone is
                    // what suppresses the report.
                    _succeeded = true;
                }
            } catch (Exception e) {
                // Only POST failures include the request body in the log.
                if (_item.getMethod().equals(HttpEngine.HTTPMETHOD_POST)) {
                    Logger.error("Network", "failed, Url: " + _item.getRelativeUrl() + ", RequestBody: " + _item.getRequestBody() + ", ResponseBody: " + _item.getResponseBody(), e);
                } else {
                    Logger.error("Network", "failed, Url: " + _item.getRelativeUrl() + ", ResponseBody: " + _item.getResponseBody(), e);
                }
            }

            if (!_isCallbackOnUIThread && _callback != null && !_callbackOnce) {
                if (_succeeded) {
                    _callback.handleSuccess(_item, false);
                } else if (_item.getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
                    _callback.handleFailure(_item, false);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (_isCallbackOnUIThread && _callback != null && !_callbackOnce) {
                if (_succeeded) {
                    _callback.handleSuccess(_item, false);
                } else if (_item.getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
                    _callback.handleFailure(_item, false);
                }
            }
        }
    }

    /**
     * Forwards every check to the first X509TrustManager of the platform's default
     * TrustManagerFactory, initialized with the default key store.
     */
    public static class TrustAnyTrustManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[]{};
            }
        }

        /**
         * Builds a fresh factory on every call. Factory errors are wrapped in CertificateException
         * so they surface through the check methods, and getAcceptedIssuers turns such a failure
         * into an empty array.
         */
        private static X509TrustManager platformTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No X509TrustManager available");
        }
    }

    /**
     * Returns whatever HttpsURLConnection's default hostname verifier decides.
     */
    public static class TrustAnyHostnameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
    //endregion

    public HttpEngine(String rootUrl, String accessToken, AuthorizationFailedListener authorizeFailedListener) {
        _rootUrl = rootUrl;
        _accessToken = accessToken;
        _authorizationFailedListener = authorizeFailedListener;
    }

    /**
     * Same as the three-argument constructor, but routes all cache reads and writes to the given
     * BaseCache instead of HttpCacheDb.
     */
    public HttpEngine(String rootUrl, String accessToken, AuthorizationFailedListener authorizeFailedListener, BaseCache cache) {
        _rootUrl = rootUrl;
        _accessToken = accessToken;
        _authorizationFailedListener = authorizeFailedListener;
        _cache = cache;
    }

    /**
     * Stores the map by reference, so later changes to it affect every following request.
     */
    public void setHeaders(HashMap<String, String> headers) {
        _headers = headers;
    }

    /**
     * Read when each request's headers are built, so a new token applies only to requests built
     * afterwards.
     */
    public void setAccessToken(String accessToken) {
        _accessToken = accessToken;
    }

    public String getAccessToken() {
        return _accessToken;
    }

    public String getRootUrl() {
        return _rootUrl;
    }

    //region internal method
    private String invokeInternal(HttpInvokeContext context) throws ClientProtocolException, IOException, ApplicationException {
        // Returns the response body, or "" when the status is not 200/201 or any step inside the
        // try fails, since those exceptions are only logged. A malformed URL, a connection that
        // cannot be opened or an unsupported method throws to the caller instead.
        HttpInvokeItem item = context.item;

        String result = "";
        boolean isHttps = false;

        String url = UrlUtility.combine(_rootUrl, item.getRelativeUrl());

        //check Http or https
        String urlLowerCase = url.toLowerCase();
        isHttps = urlLowerCase.startsWith("https://") || item.isHttps();
        // prepend the scheme when the url has none
        if (urlLowerCase.indexOf("://") < 0) {
            url = (isHttps ? "https://" : "http://") + url;
        }

        URL requestUrl = new URL(url);
        HttpURLConnection httpRequest = (HttpURLConnection) requestUrl.openConnection();
        String method = item.getMethod();
        byte[] requestbyte = null;

        // Encoded with the platform default charset; the byte length, not the string length, is
        // what fixed-length streaming declares.
        requestbyte = item.getRequestBody().getBytes();

        if (method.equals(HTTPMETHOD_POST)) {
            httpRequest.setRequestMethod(HTTPMETHOD_POST);
            // A POST with an empty body sends no body and declares no length.
            if (requestbyte.length > 0) {
                httpRequest.setDoOutput(true);
                httpRequest.setFixedLengthStreamingMode(
                        requestbyte.length);
            }
        } else if (!method.equals(HTTPMETHOD_GET)) {
            // Thrown before the try block, so it escapes invokeInternal; invoke and GetHttpRequest
            // catch it as a generic exception and log it.
            throw new RuntimeException("HttpInvokeEngine does not support method " + method); //not support other method now.
        }

        // Two header sets. The default path sends the token in an "AccessToken" header only when
        // the item needs one, and asks for gzip. The O365 path always sends a Bearer Authorization
        // header plus either a verbose JSON content type or a JSON Accept header.
        if (!item.getIsO365()) {

            // Set Access Token
            if (item.isNeedToken()) {
                httpRequest.addRequestProperty("AccessToken", _accessToken);
            }

            httpRequest.addRequestProperty("Accept-Encoding", "gzip");

        } else {

            httpRequest.addRequestProperty("Authorization", "Bearer " + _accessToken);

            if (item.getIsMossCollector()) {
                httpRequest.addRequestProperty("content-type", "application/json;odata=verbose");
            } else {
                httpRequest.addRequestProperty("Accept", "application/json, text/plain, */*");
            }
        }

        // Set custom headers
        if (_headers != null) {
            Iterator<String> headerIter = _headers.keySet().iterator();
            while (headerIter.hasNext()) {
                String key = headerIter.next();
                String value = _headers.get(key);
                httpRequest.addRequestProperty(key, value);
            }
        }

        try {
            Logger.info("Network", "start, Url : " + url);

            // Set TimeOut
            httpRequest.setConnectTimeout(item.getTimeout());
            httpRequest.setReadTimeout(item.getTimeout());

            //Post
            if (method.equals(HTTPMETHOD_POST) && requestbyte.length > 0) {
                // getOutputStream connects implicitly, so for a POST with a body the later
                // connect() call has no further effect.
                OutputStream outputStream = new BufferedOutputStream(httpRequest.getOutputStream());
                outputStream.write(requestbyte);
                outputStream.flush();
                outputStream.close();
            }

            httpRequest.connect();

            int statusCode = httpRequest.getResponseCode();
            // Stored before the body is read so callers can inspect it even when the result is
            // empty; GetHttpRequest uses it to skip failure callbacks on 401.
            item.setStatusCode(statusCode);

            Logger.info("Network", "end, Url : " + url);

            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED) {
                if (!item.getMethod().equals(HttpEngine.HTTPMETHOD_POST) && !item.getMethod().equals(HttpEngine.HTTPMETHOD_GET)) {
                    if (TextUtils.isEmpty(result))
                        Logger.error("Network", "No method type support, " + getNetworkErrorLogInfo(statusCode, url, item));
                    else
                        Logger.error("Network", "No method type support, " + getNetworkErrorLogInfo(statusCode, url, item) + ", response  body: " + result);

                } else {

                    InputStream instream = new BufferedInputStream(httpRequest.getInputStream());

                    String contentEncoding = httpRequest.getContentEncoding();

                    // Decompressed only when the server reports gzip Content-Encoding; any other
                    // encoding is read as is.
                    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                        instream = new GZIPInputStream(instream);
                    }

                    result = StreamUtility.readStream(instream);
                    instream.close();
                }
            } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                Logger.warning("Network", "AuthorizationFailed, " + getNetworkErrorLogInfo(statusCode, url, item));
                // result stays "", so the caller treats the call as failed; the listener receives
                // this engine and the context of the call.
                _authorizationFailedListener.onAuthorizationFailed(this, context);
            }
            else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                Logger.error("Network ", "page not found, error 404, " + getNetworkErrorLogInfo(statusCode, url, item));
                // Without a listener, a 404 is only logged and the caller's failure path runs as
                // usual.
                if (pageNotFound != null) {
                    pageNotFound.onPageNotFound();
                    //no callback after the page-not-found handler.
                    context.callback = null;
                }
            }
            else {
                Logger.error("Network", "Http response " + getNetworkErrorLogInfo(statusCode, url, item));
            }
        } catch (Exception ex) {
            // Any exception while sending or reading, such as a timeout in getResponseCode, is
            // logged and swallowed, leaving result "".
            Logger.error("Network", " Url : " + url + ", Exception:" + ex.toString());
        } finally {
            // Runs on success and failure alike, releasing the connection.
            httpRequest.disconnect();
        }

        return result;
    }

    private String getNetworkErrorLogInfo(int statusCode, String url, HttpInvokeItem item) {
        // POST log lines include the request body; GET lines do not.
        return item.getMethod().equals(HTTPMETHOD_POST) ? "status code: " + String.valueOf(statusCode) + ", Url : " + url + " Method : POST. Content " + item.getRequestBody() : "status code:" + String.valueOf(statusCode) + ", Url : " + url + " Method : GET.";
    }

    private final DefaultHttpClient createHttpClient(boolean isHttps, HttpInvokeItem invokeItem) {

        final HttpParams httpParameters = new DefaultHttpClient().getParams();

        HttpConnectionParams.setSoTimeout(httpParameters,
                invokeItem.getTimeout());
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                invokeItem.getTimeout());

        DefaultHttpClient httpClient = null;
        if (isHttps) {
            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            registry.register(new Scheme("https", socketFactory, 443));

            SingleClientConnManager mgr = new SingleClientConnManager(httpParameters, registry);
            httpClient = new DefaultHttpClient(mgr, httpParameters);
        } else {
            httpClient = new DefaultHttpClient(httpParameters);
        }

        return httpClient;
    }

    //endregion

    public HttpInvokeItem invokeCacheSynchronous(HttpInvokeItem item) throws Exception {

        // If item cannot be cached, return null.
        if (!item.canBeCached()) {
            return null;
        }

        // Reads the cache on the calling thread. A non-empty hit returns the item with body and
        // result filled in, and a miss returns null. deserializeResult exceptions propagate
        // because nothing here catches them.
        String cacheKey = item.getCacheKey(_rootUrl);
        String data = null;
        if (_cache != null) {
            data = _cache.getString(cacheKey);
        } else {
            data = HttpCacheDb.query(cacheKey);
        }

        if (!TextUtils.isEmpty(data)) {
            item.setResponseBody(data);
            item.deserializeResult();
            return item;
        }

        return null;
    }

    /**
     * Runs on the calling thread and always returns the given item. Type 1 reads the cache and
     * falls through to the network on a miss, type 3 goes straight to the network, and any other
     * value leaves the item untouched. Exceptions are logged, not thrown.
     */
    public HttpInvokeItem invoke(HttpInvokeItem item, int invokeType) {

        // Built before the POST override below, so the context keeps the caller's invokeType; its
        // callback is null, so a 404 clearing it changes nothing here.
        HttpInvokeContext context = new HttpInvokeContext(item, invokeType, true, null);

        // Every POST goes straight to the network here, even though getCacheKey gives POSTs a key
        // and successful bodies are still written to the cache.
        if (item.getMethod().equalsIgnoreCase(HttpEngine.HTTPMETHOD_POST)) {
            invokeType = 3;
        }

        try {

            String data = null;
            String cacheKey = item.getCacheKey(_rootUrl);

            switch (invokeType) {
                // No break on a miss: an empty cache result falls through into case 3.
                case 1:

                    if (_cache != null) {
                        data = _cache.getString(cacheKey);
                    } else {
                        data = HttpCacheDb.query(cacheKey);
                    }

                    // A cache hit skips the network call; it is set on the item after the switch.
                    if (!TextUtils.isEmpty(data)) {
                        break;
                    }

                case 3:
                    data = invokeInternal(context);

                    // Only non-empty bodies are cached, so a failed request never overwrites an
                    // existing entry.
                    if (!TextUtils.isEmpty(data)) {
                        if (_cache != null) {
                            _cache.addOrUpdate(cacheKey, data);
                        } else {
                            HttpCacheDb.insertOrUpdate(cacheKey, data);
                        }
                    }

                    break;
            }

            // For example, type 1 with a cache hit skips case 3, and this block deserializes the
            // cached body.
            if (!TextUtils.isEmpty(data)) {
                item.setResponseBody(data);
                item.deserializeResult();
            }

        } catch (Exception e) {
            if (item.getMethod().equals(HttpEngine.HTTPMETHOD_POST)) {
                Logger.error("Network", "failed, Url: " + item.getRelativeUrl() + ", RequestBody: " + item.getRequestBody() + ", ResponseBody: " + item.getResponseBody(), e);
            } else {
                Logger.error("Network", "failed, Url: " + item.getRelativeUrl() + ", ResponseBody: " + item.getResponseBody(), e);
            }
        }

        return item;
    }

    /**
     * Starts the flow for invokeType and returns at once; results come through callback with
     * isCache true for cache and false for network. Type 0 reports the cache and then always
     * fetches; 1 fetches only on a cache miss; 2 reads only the cache; 3 reads only the network; 4
     * behaves like 0 but drops the network report when its body equals the cached one. For
     * non-cacheable items, types 0, 1 and 4 return without any callback.
     */
    public void invokeAsync(final HttpInvokeItem item, final int invokeType, final boolean isCallbackOnUIThread, final HttpEngineCallback callback) {

        // Passed to every network task in the chain so invokeInternal can clear its callback on a
        // handled 404.
        final HttpInvokeContext context = new HttpInvokeContext(item, invokeType, isCallbackOnUIThread, callback);

        switch (invokeType) {
            case 0:

                if (!item.canBeCached()) {
                    break;
                }

                // Invoke get cache request.
                GetCacheTask getCacheTask = new GetCacheTask(
                        item,
                        new HttpEngineCallback() {

                            @Override
                            public void handleSuccess(HttpInvokeItem item, boolean isCache) {

                                // The network task is started from inside the cache task's
                                // callback, so it always begins after the cached result, hit or
                                // miss, has been reported.
                                callback.handleSuccess(item, isCache);

                                GetHttpRequest getRequestTask = new GetHttpRequest(
                                        context, callback, isCallbackOnUIThread, false);
                                ParallelAsyncTask.executeAsyncTask(getRequestTask);
                            }

                            @Override
                            public void handleFailure(HttpInvokeItem item, boolean isCache) {

                                callback.handleFailure(item, isCache);

                                GetHttpRequest getRequestTask = new GetHttpRequest(
                                        context, callback, isCallbackOnUIThread, false);
                                ParallelAsyncTask.executeAsyncTask(getRequestTask);
                            }

                        }, _cache, isCallbackOnUIThread);
                ParallelAsyncTask.executeAsyncTask(getCacheTask);
                break;

            case 1:

                if (!item.canBeCached()) {
                    break;
                }

                // Invoke get cache request.
                GetCacheTask getCacheTaskCache = new GetCacheTask(
                        item, new HttpEngineCallback() {

                    @Override
                    public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                        callback.handleSuccess(httpInvokeItem, isCache);
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {

                        // A cache hit ends type 1; only a miss or a failed deserialization starts
                        // the network request.
                        callback.handleFailure(httpInvokeItem, isCache);

                        GetHttpRequest getRequestTask = new GetHttpRequest(
                                context, callback, isCallbackOnUIThread, false);

                        ParallelAsyncTask.executeAsyncTask(getRequestTask);
                    }
                }, _cache, isCallbackOnUIThread);
                ParallelAsyncTask.executeAsyncTask(getCacheTaskCache);
                break;

            case 2:

                // Type 2 hands the caller's callback straight to the cache task. A non-cacheable
                // item gets only a log line and no callback.
                if (item.canBeCached()) {
                    ParallelAsyncTask.executeAsyncTask(new GetCacheTask(item, callback, _cache, isCallbackOnUIThread));
                    break;
                }

                Logger.error("HttpInvokeEngine", "The invoke requires the cached result. but the invoke item cannot be cached." + item.getRelativeUrl());
                break;

            case 3:

                // Unlike types 0, 1 and 4, type 3 does not check canBeCached.
                GetHttpRequest getRequestTask = new GetHttpRequest(
                        context, callback, isCallbackOnUIThread, false);
                ParallelAsyncTask.executeAsyncTask(getRequestTask);
                break;

            case 4:

                if (!item.canBeCached()) {
                    break;
                }

                // Invoke get cache request.
                GetCacheTask getCacheTaskCache1 = new GetCacheTask(
                        item, new HttpEngineCallback() {

                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {

                        callback.handleSuccess(item, isCache);

                        // With compareResult true, GetHttpRequest compares against the body the
                        // cache task put on the shared item. After a miss that body is whatever
                        // the item held before (initially ""), so any non-empty network body is
                        // reported.
                        GetHttpRequest getRequestTask1 = new GetHttpRequest(
                                context, callback, isCallbackOnUIThread, true);
                        ParallelAsyncTask.executeAsyncTask(getRequestTask1);
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                        callback.handleFailure(item, isCache);

                        GetHttpRequest getRequestTask1 = new GetHttpRequest(
                                context, callback, isCallbackOnUIThread, true);
                        ParallelAsyncTask.executeAsyncTask(getRequestTask1);
                    }

                }, _cache, isCallbackOnUIThread);
                ParallelAsyncTask.executeAsyncTask(getCacheTaskCache1);
                break;

            default:
                // Unknown types only log; the callback is never called.
                Logger.error("Start get requset", "Http invoke type error");
                break;
        }
    }
}
