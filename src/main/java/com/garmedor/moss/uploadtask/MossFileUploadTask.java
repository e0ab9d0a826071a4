package com.garmedor.moss.uploadtask;

import android.common.StreamUtility;
import android.common.json.JsonUtility;
import android.common.log.Logger;
import android.common.threads.BOAsyncTask;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.moss.listener.FileUploadStatusListenenr;
import com.garmedor.moss.module.MossFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sends a file's content (a file on the device, or bytes) to the file service at the address
 * given, with the user's access token: put in place through the Graph API, posted through the
 * Files API. The listener hears the share sent so far, in percent, and how it ended; on success
 * the mossFile is filled from the service's answer (its id, version, address).
 */
public class MossFileUploadTask extends BOAsyncTask<Void, Integer, Boolean> {

    private static final int TIMEOUT = 60 * 1000;
    private static final int BUFFER_SIZE = 8 * 1024;

    private final MossFile mossFile;
    private final String url;
    private final File file;
    private final byte[] content;
    private final String accessToken;
    private final FileUploadStatusListenenr listener;
    private final boolean isGraphOrFiles;
    private int statusCode = -1;

    public MossFileUploadTask(MossFile mossFile, String url, File file, String accessToken, FileUploadStatusListenenr listener) {
        this(mossFile, url, file, null, accessToken, listener);
    }

    public MossFileUploadTask(MossFile mossFile, String url, byte[] content, String accessToken, FileUploadStatusListenenr listener) {
        this(mossFile, url, null, content, accessToken, listener);
    }

    private MossFileUploadTask(MossFile mossFile, String url, File file, byte[] content, String accessToken, FileUploadStatusListenenr listener) {
        this.mossFile = mossFile;
        this.url = url;
        this.file = file;
        this.content = content;
        this.accessToken = accessToken;
        this.listener = listener;
        this.isGraphOrFiles = DirectoryConfiguration.getO365IsGraphOrFiles(CollaborationHeart.getAppContext());
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        InputStream source = null;
        try {
            long length = file != null ? file.length() : content.length;
            source = file != null ? new FileInputStream(file) : new ByteArrayInputStream(content);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(isGraphOrFiles ? "PUT" : "POST");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(length);
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Accept", "application/json");

            OutputStream out = connection.getOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            long sent = 0;
            int count;
            while ((count = source.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                sent += count;
                publishProgress(length == 0 ? 100 : (int) (sent * 100 / length));
            }
            out.close();

            statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
                Logger.error("MossFileUploadTask", "upload refused, status " + statusCode + ", Url : " + url);
                return false;
            }
            InputStream answer = connection.getInputStream();
            String body = StreamUtility.readStream(answer);
            answer.close();
            JSONObject json = JsonUtility.parseJsonObject(body);
            if (isGraphOrFiles) {
                mossFile.readGraphItem(json);
            } else {
                mossFile.readFilesItem(json);
            }
            return true;
        } catch (Exception e) {
            Logger.error("MossFileUploadTask", "upload failed, Url : " + url, e);
            return false;
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    // nothing left to do with it
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onPublishProgress(values[0], mossFile);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.completed(mossFile, result, statusCode);
        }
    }
}
