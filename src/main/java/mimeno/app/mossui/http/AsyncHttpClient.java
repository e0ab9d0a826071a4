package mimeno.app.mossui.http;

import android.common.log.Logger;
import android.content.Context;

import com.garmedor.moss.module.MossFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * The file module's download client: each GET runs on the thread pool and writes the answer's
 * body into its handler's file, telling the handler (on the main thread) how it goes. The headers
 * added are sent with every later request. A file's downloads can be cancelled by the file.
 */
public class AsyncHttpClient {

    private static final int TIMEOUT = 30 * 1000;
    private static final int MAX_CONNECTIONS = 24;
    private static final int BUFFER_SIZE = 4 * 1024;

    private final DefaultHttpClient httpClient;
    private final HashMap<String, String> clientHeaderMap = new HashMap<String, String>();
    /** The requests not yet ended, by address. */
    private final Map<String, List<Request>> requestMap = new HashMap<String, List<Request>>();
    private ExecutorService threadPool = Executors.newCachedThreadPool();

    /** Plain http on port 80, and https on 443 checked as the platform does. */
    public AsyncHttpClient() {
        this(defaultSchemeRegistry());
    }

    public AsyncHttpClient(SchemeRegistry schemeRegistry) {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemeRegistry);
        connectionManager.setMaxTotal(MAX_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
        httpClient = new DefaultHttpClient(connectionManager, params);
    }

    private static SchemeRegistry defaultSchemeRegistry() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return registry;
    }

    public void setThreadPool(ExecutorService threadPool) {
        this.threadPool = threadPool;
    }

    /** Sends the header with every later request, in place of an earlier value. */
    public void addHeader(String header, String value) {
        synchronized (clientHeaderMap) {
            clientHeaderMap.put(header, value);
        }
    }

    /** Downloads the address into the handler's file. */
    public void get(Context context, String url, FileAsyncHttpResponseHandler responseHandler) {
        HttpGet httpGet = new HttpGet(url);
        synchronized (clientHeaderMap) {
            for (Map.Entry<String, String> header : clientHeaderMap.entrySet()) {
                httpGet.setHeader(header.getKey(), header.getValue());
            }
        }
        Request request = new Request(url, httpGet, responseHandler);
        synchronized (requestMap) {
            List<Request> requests = requestMap.get(url);
            if (requests == null) {
                requests = new ArrayList<Request>();
                requestMap.put(url, requests);
            }
            requests.add(request);
        }
        threadPool.submit(request);
    }

    /**
     * Cancels the downloads of the file (from its address): each stops before its next piece and
     * its handler hears onCancel; with mayInterruptIfRunning the connection is closed at once.
     */
    public void cancelRequests(MossFile mossFile, boolean mayInterruptIfRunning) {
        List<Request> requests;
        synchronized (requestMap) {
            requests = requestMap.remove(mossFile.downUrl);
        }
        if (requests != null) {
            for (Request request : requests) {
                request.cancel(mayInterruptIfRunning);
            }
        }
    }

    private class Request implements Runnable {
        private final String url;
        private final HttpGet httpGet;
        private final FileAsyncHttpResponseHandler handler;
        private volatile boolean cancelled;

        Request(String url, HttpGet httpGet, FileAsyncHttpResponseHandler handler) {
            this.url = url;
            this.httpGet = httpGet;
            this.handler = handler;
        }

        void cancel(boolean mayInterruptIfRunning) {
            cancelled = true;
            if (mayInterruptIfRunning) {
                httpGet.abort();
            }
        }

        @Override
        public void run() {
            try {
                if (cancelled) {
                    handler.sendCancelMessage();
                    return;
                }
                handler.sendStartMessage();
                HttpResponse response = httpClient.execute(httpGet);
                StatusLine status = response.getStatusLine();
                HttpEntity entity = response.getEntity();
                if (status.getStatusCode() >= 300) {
                    EntityUtils.consumeQuietly(entity);
                    handler.sendFailureMessage(status.getStatusCode(), response.getAllHeaders(),
                            new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
                } else if (write(entity, handler.getTargetFile())) {
                    handler.sendSuccessMessage(status.getStatusCode(), response.getAllHeaders());
                } else {
                    httpGet.abort();
                    handler.sendCancelMessage();
                }
            } catch (IOException e) {
                if (cancelled) {
                    handler.sendCancelMessage();
                } else {
                    Logger.error("AsyncHttpClient", "download failed, Url : " + url, e);
                    handler.sendFailureMessage(0, null, e);
                }
            } finally {
                synchronized (requestMap) {
                    List<Request> requests = requestMap.get(url);
                    if (requests != null) {
                        requests.remove(this);
                        if (requests.isEmpty()) {
                            requestMap.remove(url);
                        }
                    }
                }
            }
        }

        /** Writes the body into the file, telling the progress; false when cancelled on the way. */
        private boolean write(HttpEntity entity, File file) throws IOException {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            int totalSize = entity == null ? 0 : (int) entity.getContentLength();
            if (entity == null) {
                new FileOutputStream(file).close();
                return true;
            }
            InputStream in = entity.getContent();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int written = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelled) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    written += count;
                    handler.sendProgressMessage(written, totalSize);
                }
                return !cancelled;
            } finally {
                out.close();
                in.close();
            }
        }
    }
}
