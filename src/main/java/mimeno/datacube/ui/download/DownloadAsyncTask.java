package mimeno.datacube.ui.download;

import android.common.Guid;
import android.common.StorageUtility;
import android.common.threads.BOAsyncTask;
import android.text.TextUtils;

import mimeno.datacube.entity.ReportTemplate;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a file from a service with the user's access token: a GET, or a POST of a JSON body,
 * saved to the given path (onSuccess gets the path); or a template shop product's preview, read as
 * the report template it describes, marked as taken from that product (onSuccess gets the
 * ReportTemplate).
 */
public class DownloadAsyncTask extends BOAsyncTask<Void, Void, Object> {

    private final String url;
    private final String requestBody;
    private final String accessToken;
    private final String filePath;
    private final Guid productId;
    private final DownloadListener listener;

    public DownloadAsyncTask(String url, String accessToken, String filePath, DownloadListener listener) {
        this(url, null, accessToken, filePath, null, listener);
    }

    public DownloadAsyncTask(String url, String requestBody, String accessToken, String filePath, DownloadListener listener) {
        this(url, requestBody, accessToken, filePath, null, listener);
    }

    public DownloadAsyncTask(String url, String accessToken, Guid productId, DownloadListener listener) {
        this(url, null, accessToken, null, productId, listener);
    }

    private DownloadAsyncTask(String url, String requestBody, String accessToken, String filePath, Guid productId,
                              DownloadListener listener) {
        this.url = url;
        this.requestBody = requestBody;
        this.accessToken = accessToken;
        this.filePath = filePath;
        this.productId = productId;
        this.listener = listener;
    }

    /**
     * @return the result for onSuccess, or null when the download failed
     */
    @Override
    protected Object doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.addRequestProperty("AccessToken", accessToken);
            connection.addRequestProperty("Accept-Encoding", "identity");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
            if (requestBody != null) {
                byte[] body = requestBody.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                if (productId != null) {
                    return readTemplate(in);
                }
                return save(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Object save(InputStream in) throws Exception {
        File file = new File(filePath);
        File folder = file.getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } catch (Exception e) {
            StorageUtility.deleteFile(filePath);
            throw e;
        } finally {
            out.close();
        }
        return filePath;
    }

    private Object readTemplate(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        String json = new String(out.toByteArray(), "UTF-8");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        ReportTemplate template = JSON.parseObject(json, ReportTemplate.class);
        template.setJsonStr(json);
        template.setStoreProductId(productId);
        return template;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener == null) {
            return;
        }
        if (result != null) {
            listener.onSuccess(result);
        } else {
            listener.onFailed();
        }
    }
}
