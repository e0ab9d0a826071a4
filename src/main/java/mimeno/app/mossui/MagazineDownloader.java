/*
 * Downloads MossFile items through one shared AsyncHttpClient that sends a bearer token header. At
 * most 24 downloads run at once; they are tracked in downMossFiles by baseId, and the rest wait in
 * waitForlist. Success and failure remove the entry and start the head of the queue, and
 * cancellation does the same only when a callback is set. A 401 or 404 response refreshes the
 * tokens through the directory engine and retries once. Results go to the single
 * DownloadingCallback. The collections are plain, unsynchronised structures shared by the request
 * handlers and the public methods.
 */
package mimeno.app.mossui;

import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;

import mimeno.app.mossui.http.AsyncHttpClient;
import mimeno.app.mossui.http.FileAsyncHttpResponseHandler;
import mimeno.common.invokeitems.RefreshTokenWithO365;

import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.moss.module.MossFile;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.BasicHttpParams;

public class MagazineDownloader {
    /**
     * volatile lets the double-checked getInstance publish a fully constructed object to other
     * threads.
     */
    private static volatile MagazineDownloader instance;
    private Context mContext;
    private ExecutorService mExecutor;
    /**
     * Sizes the thread pool and also caps downMossFiles. With 24 downloads active, the 25th
     * request is added to waitForlist instead.
     */
    private static final int threadCount = 24;
    private DownloadingCallback mCallback;
    private AsyncHttpClient httpClient;
    /**
     * path and id hold only the most recently started download and are overwritten on each start.
     */
    private String path;
    private String id;

    /**
     * Active downloads keyed by id, which is baseId when loadFile(MossFile) is used. A key being
     * present is what isLoading reports.
     */
    private HashMap<String, MossFile> downMossFiles = new HashMap<String, MossFile>();
    /**
     * FIFO of files beyond the cap; downWaitMossFile always takes index 0.
     */
    private List<MossFile> waitForlist = new ArrayList<MossFile>();

    private MagazineDownloader(Context context) {
        mContext = context;
        mExecutor = Executors.newFixedThreadPool(threadCount);

        // android http client doesn't support https, was to register the supported personality
        SchemeRegistry registry = null;
        // If building the keystore or socket factory throws, registry stays null and the client
        // falls back to its no-argument constructor.
        try {
            BasicHttpParams params = new BasicHttpParams();
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null input initialises an empty keystore.
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (registry != null)
            httpClient = new AsyncHttpClient(registry);
        else
            httpClient = new AsyncHttpClient();

        // The client runs its requests on the 24-thread pool. The header value below is read once
        // here and replaced only after a token refresh in onFailure.
        httpClient.setThreadPool(mExecutor);
        // There was to add the authorization, otherwise cannot download files(401)
        httpClient.addHeader("Authorization", "Bearer " + DirectoryConfiguration.getO365AccessToken(context));
        
    }

    // Produce safe multithreaded single instance
    public static MagazineDownloader getInstance(Context context) {
        if (instance == null) {
            synchronized (MagazineDownloader.class) {
                if (instance == null) {
                    // The first caller's context is kept for the life of the instance.
                    instance = new MagazineDownloader(context);
                }
            }
        }
        return instance;
    }
    public static void reset() {
        // Only clears the reference. The next getInstance builds a new pool, client and header
        // from the current token, and requests on the old instance are not touched here.
        instance = null;
    }
    /*
     * Get the id that is being downloaded
     */
    public String getId() {
        return id;
    }

    public HashMap<String, MossFile> getMossFiles() {
        // Returns the live map itself, so changes made by callers affect the download bookkeeping.
        return downMossFiles;
    }

    public List<MossFile> getWaitForlist() {
        return waitForlist;
    }

    public boolean isWaitFile(MossFile _mossFile) {
        boolean isWaitFile = false;
        if (null == waitForlist || waitForlist.size() == 0)
            return false;

        for (MossFile mossFile : waitForlist) {
            // Matching is by baseId, not by object identity.
            if (_mossFile.baseId.equals(mossFile.baseId)) {
                isWaitFile = true;
                break;
            }
        }

        return isWaitFile;
    }

    /**
     * This overload removes the first matching entry from waitForlist only. removeMossFile(String)
     * removes from downMossFiles.
     */
    public boolean removeMossFile(MossFile mossFile) {
        boolean isExist = false;
        int position = 0;
        for (int i = 0; i < waitForlist.size(); i++) {
            if (waitForlist.get(i).baseId.equals(mossFile.baseId)) {
                isExist = true;
                position = i;
                break;
            }
        }

        if (isExist) {
            waitForlist.remove(position);
        }

        return isExist;
    }

    public void addWaitMossFile(MossFile mossFile) {
        waitForlist.add(mossFile);
    }

    public void removeWaitMossFile() {
        if (null != waitForlist && waitForlist.size() > 0) {
            // Drops the queue head; does nothing on an empty queue.
            waitForlist.remove(0);
        }
    }

    public void syncObject(MossFile mossFile) {
        // When a tracked entry with the same baseId is a different object by MossFile.equals, the
        // new object takes over its progress and replaces it in the map. The running handler still
        // holds the original object.
        boolean contain = downMossFiles.containsKey(mossFile.baseId);
        if (contain) {
            MossFile downMossFile = downMossFiles.get(mossFile.baseId);
            if (!mossFile.equals(downMossFile)) {
                mossFile.progress = downMossFile.progress;
                mossFile.progressText = downMossFile.progressText;
                downMossFiles.put(mossFile.baseId, mossFile);
            }
        }
    }

    // Determine if the file is downloading
    public boolean isLoading(String id) {
        return downMossFiles.containsKey(id);
    }

    // Download file
    public void loadFile(MossFile mossFile) {
        // baseId is the key, downUrl the source and filePath the destination file.
        this.loadFile(mossFile.baseId, mossFile.downUrl, mossFile.filePath, mossFile);
    }

    // Download file
    public void loadFile(final String id, final String url, final String path,
                         final MossFile mossFile) {
        // Public entry point, so a fresh download may take one token-refresh retry.
        loadFile(id, url, path, mossFile, false);
    }

    private void loadFile(final String id, final String url, final String path,
                          final MossFile mossFile, final boolean retried) {
        // Whether there is exceeded limit
        if (downMossFiles.size() >= threadCount) {
            // A queued file keeps only the MossFile. When it is dequeued, loadFile(MossFile) reads
            // the key, URL and path from its fields, so the id, url and path arguments given here
            // are dropped.
            waitForlist.add(mossFile);
        } else {
            this.id = id;
            // The entry is added before the request starts, so isLoading is true from that point.
            // A retry puts the same key again.
            downMossFiles.put(id, mossFile);
            this.path = path;
            httpClient.get(mContext, url, new FileAsyncHttpResponseHandler(
                    new File(path)) {
                @Override
                public void onStart() {
                    super.onStart();
                    if (isCallbackValid())
                        mCallback.onStart(mossFile);
                }

                @Override
                public void onProgress(int bytesWritten, int totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    // Integer division happens before ceil, so the result is truncated, e.g. 999
                    // of 1000 bytes gives 99. An unknown or zero totalSize gives 0.
                    int progress = totalSize > 0 ? (int) Math.ceil(bytesWritten * 100L / totalSize) : 0;
                    if (isCallbackValid())
                        mCallback.onProgress(progress, mossFile);
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                    if (isCallbackValid())
                        mCallback.onCanceled(path, mossFile);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, final File file) {
                    Logger.error("TAG", statusCode + "------");
                    // 401 and 404 are both treated as an expired token: after a refresh the same
                    // download is retried once; any other status, or a failed retry, fails at once.
                    if (!retried && (401 == statusCode||404 == statusCode)) {
                        // Reacquire token;
                        MossApplication.getDirectoryEngine().invokeAsync(
                                new RefreshTokenWithO365(DirectoryConfiguration.getCorporationId(mContext), DirectoryConfiguration
                                        .getAccessToken(mContext)), 3, true, new HttpEngineCallback() {

                                    @Override
                                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                                        // isGraphOrFiles chooses which token, service URL and
                                        // resource id are stored. The directory access token and
                                        // user id are stored in both cases.
                                        RefreshTokenWithO365.Result result = ((RefreshTokenWithO365) item).getOutput();
                                        DirectoryConfiguration.setO365IsGraphOrFiles(mContext, result.isGraphOrFiles);
                                        if (result.isGraphOrFiles) {
                                            DirectoryConfiguration.setO365AccessToken(mContext, result.O365OfficeGraphAccessToken);
                                            DirectoryConfiguration.setDefaultMossService(mContext, result.O365OfficeGraphServiceUrl);
                                            DirectoryConfiguration.setDefaultMossResultId(mContext, result.O365OfficeGraphResourceId);
                                        } else {
                                            DirectoryConfiguration.setO365AccessToken(mContext, result.O365FilesAccessToken);
                                            DirectoryConfiguration.setDefaultMossService(mContext, result.O365FilesServiceUrl);
                                            DirectoryConfiguration.setDefaultMossResultId(mContext, result.O365FilesResourceId);
                                        }
                                        DirectoryConfiguration.setAccessToken(mContext, result.accessToken);
                                        DirectoryConfiguration.setUserId(mContext, result.userId);

                                        // Re-set the request head
                                        httpClient.addHeader("Authorization", "Bearer " + DirectoryConfiguration.getO365AccessToken(mContext));
										// retried is true, so a second 401 or 404 goes straight to
										// downloadFailed.
										loadFile(id, url, path, mossFile, true);

                                    }

                                    @Override
                                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                                        // If the refresh fails, the download is treated as failed
                                        // with the same partial file.
                                        downloadFailed(mossFile, file);
                                    }
                                });
                    } else
                        downloadFailed(mossFile, file);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      final File file) {
                    // Acts only while the entry is still tracked, so a success that arrives after
                    // cancel removed it is ignored.
                    if (downMossFiles.containsKey(mossFile.baseId)) {
                        Logger.error("TAG", statusCode + "------");
                        if (mCallback != null)
                            mCallback.onSuccess(file.getPath(), mossFile);
                        removeMossFile(mossFile.baseId);
                        downWaitMossFile();
                        mossFile.status = DownloadStatus.DOWNLOADED;
                    }
                }
            });
        }

    }

    // Download Failed to handle
    public void downloadFailed(final MossFile mossFile, final File file) {
        // Notifies first, then frees the slot and starts the next queued file, marks the file
        // NOTDOWNLOAD, and deletes any partial file at the handler's path.
        if (isCallbackValid())
            mCallback.onFailed(file.getPath(), mossFile);
        removeMossFile(mossFile.baseId);
        downWaitMossFile();
        mossFile.status = DownloadStatus.NOTDOWNLOAD;
        if (file.exists())
            file.delete();
    }

    // Open the wait download file from the waitFile queue to download
    public void downWaitMossFile() {
        // Each of the three callers (onSuccess, downloadFailed and cancel) calls this right after
        // removing an entry from downMossFiles, so the cap check in loadFile sees a free slot. The
        // head is started before removeWaitMossFile drops index 0.
        if (waitForlist.size() > 0) {
            MossFile mossFile = waitForlist.get(0);
            loadFile(mossFile);
            this.removeWaitMossFile();
        }
    }

    // Cancel download
    public void cancel(MossFile mossFile) {
        if (!downMossFiles.containsKey(mossFile.baseId)) {
            // A file that is only queued is just removed from waitForlist at its first baseId
            // match; no request exists for it yet.
            for (MossFile mf : waitForlist) {
                if (mf.baseId.equals(mossFile.baseId)) {
                    waitForlist.remove(mf);
                    break;
                }
            }
        } else {
            httpClient.cancelRequests(mossFile, false);
            // Cleanup runs only when a callback is set.
            if (isCallbackValid()) {
                removeMossFile(mossFile.baseId);
                downWaitMossFile();
                mossFile.status = DownloadStatus.NOTDOWNLOAD;
                // Deletes at mossFile.filePath, the same path loadFile(MossFile) writes to.
                File file = new File(mossFile.filePath);
                if (file.exists())
                    file.delete();
            }
        }

        // Both branches end with the path-less onCanceled.
        mCallback.onCanceled(mossFile);
    }

    public void setMagazineDownloadCallback(DownloadingCallback callback) {
        mCallback = callback;
    }

    public boolean isCallbackValid() {
        return mCallback != null;
    }

    /**
     * The path-taking onCanceled comes from the handler's onCancel, and the path-less one from
     * cancel().
     */
    public interface DownloadingCallback {
        public void onLoading(MossFile mossFile);

        public void onProgress(int progress, MossFile mossFile);

        public void onCanceled(String path, MossFile mossFile);

        public void onCanceled(MossFile mossFile);

        public void onSuccess(String path, MossFile mossFile);

        public void onFailed(String path, MossFile mossFile);

        public void onStart(MossFile mossFile);
    }

    public void removeMossFile(String id) {
        // Frees the file's slot in the active map only; the wait queue is untouched.
        downMossFiles.remove(id);
    }

    /**
     * Creates sockets from its own TLS SSLContext instead of the parent's truststore setup. Host
     * names are checked with the verifier set on the factory, which the constructor above sets to
     * the browser-compatible verifier.
     */
    public static class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Uses the platform's default trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket. The verifier throws an IOException when
            // the certificate does not match host.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket from the same TLS context.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
