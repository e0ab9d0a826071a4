package collaboration.infrastructure.attachment.upload;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.json.JsonUtility;
import android.common.log.Logger;
import android.content.Context;
import android.text.TextUtils;

import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentStatus;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Uploads one attachment's bytes as the body of a POST to the given url, starting as soon as it is
 * built. The service answers {"Code":0,"Id":"...","CreatedTime":"..."}: on success the attachment
 * takes the service's id, and the listener hears completed(attachment, true) and then
 * completed(attachment, true, upload time in local time). Calls arrive on the upload thread.
 */
public class UploadAttachment {

    private static final String TAG = "UploadAttachment";
    private static final int TIMEOUT = 60 * 1000;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String _url;
    private final Attachment _attachment;
    private final Context _context;
    private final AttachmentStatusListener _listener;

    public UploadAttachment(String url, byte[] bytes, Attachment attachment, Context context, AttachmentStatusListener listener) {
        this(url, attachment, context, listener);
        final byte[] body = bytes == null ? new byte[0] : bytes;
        start(new Source() {
            @Override
            public long length() {
                return body.length;
            }

            @Override
            public InputStream open() {
                return new ByteArrayInputStream(body);
            }
        });
    }

    public UploadAttachment(String url, final File file, Attachment attachment, Context context, AttachmentStatusListener listener) {
        this(url, attachment, context, listener);
        start(new Source() {
            @Override
            public long length() {
                return file.length();
            }

            @Override
            public InputStream open() throws IOException {
                return new FileInputStream(file);
            }
        });
    }

    private UploadAttachment(String url, Attachment attachment, Context context, AttachmentStatusListener listener) {
        _url = url;
        _attachment = attachment;
        _context = context;
        _listener = listener;
        if (attachment.type == AttachmentType.UNKNOWN) {
            attachment.type = AttachmentType.fromMimeType(attachment.mimeType);
        }
    }

    private interface Source {
        long length();

        InputStream open() throws IOException;
    }

    private void start(final Source source) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                upload(source);
            }
        });
    }

    private void upload(Source source) {
        HttpURLConnection connection = null;
        try {
            long length = source.length();
            connection = (HttpURLConnection) new URL(_url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode((int) length);
            connection.addRequestProperty("Content-Type",
                    TextUtils.isEmpty(_attachment.mimeType) ? "application/octet-stream" : _attachment.mimeType);
            String accessToken = DirectoryConfiguration.getAccessToken(_context);
            if (!TextUtils.isEmpty(accessToken)) {
                connection.addRequestProperty("AccessToken", accessToken);
            }

            InputStream input = source.open();
            OutputStream output = connection.getOutputStream();
            try {
                byte[] buffer = new byte[8192];
                long sent = 0;
                int lastPercent = -1;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    sent += count;
                    int percent = length > 0 ? (int) (sent * 100 / length) : 100;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        _listener.onPublishProgress(percent, _attachment);
                    }
                }
            } finally {
                output.close();
                input.close();
            }

            int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Logger.error(TAG, "Upload failed with status " + statusCode + ", Url: " + _url);
                finish(false, AttachmentStatus.HTTPERROR, null);
                return;
            }
            String body = StorageUtility.convertInputStreamToString(connection.getInputStream());
            JSONObject json = JsonUtility.parseJsonObject(body);
            if (json == null || json.optInt("Code", -1) != 0) {
                Logger.error(TAG, "Upload refused, Url: " + _url + ", ResponseBody: " + body);
                finish(false, AttachmentStatus.HTTPERROR, null);
                return;
            }
            Guid id = JsonUtility.optGuid(json, "Id");
            if (!Guid.isNullOrEmpty(id)) {
                _attachment.id = id;
            }
            Date uploadTime = null;
            String createdTime = json.optString("CreatedTime");
            if (!TextUtils.isEmpty(createdTime)) {
                uploadTime = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(createdTime));
            }
            finish(true, AttachmentStatus.HTTPSUCCESS, uploadTime);
        } catch (IOException e) {
            Logger.error(TAG, "Upload failed, Url: " + _url, e);
            finish(false, AttachmentStatus.EXCEPTION, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void finish(boolean succeeded, AttachmentStatus attachmentStatus, Date uploadTime) {
        _attachment.attachmentStatus = attachmentStatus;
        _listener.completed(_attachment, succeeded);
        _listener.completed(_attachment, succeeded, uploadTime);
    }
}
