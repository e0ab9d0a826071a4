package collaboration.infrastructure.ui.download;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.log.Logger;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one voice record of a module from the audio service, GET {service}{appId}/{audioId},
 * into its file (AttachmentDirectory.getFilePath with the record type). The file is written
 * beside its place and moved there when whole.
 */
public class AudioDownloader implements Runnable {

    public interface AudioDownloaderListener {
        void complete();

        void failed();
    }

    static final String RECORD_TYPE = "audio/collaboration.amr";
    private static final String TAG = "AudioDownloader";
    private static final int TIMEOUT = 30 * 1000;

    private final String serviceUrl;
    private final String accessToken;
    private final Guid appId;
    private final Guid audioId;
    private final AudioDownloaderListener listener;

    public AudioDownloader(String serviceUrl, String accessToken, Guid appId, Guid audioId,
                           AudioDownloaderListener listener) {
        this.serviceUrl = serviceUrl;
        this.accessToken = accessToken;
        this.appId = appId;
        this.audioId = audioId;
        this.listener = listener;
    }

    private static String getAudioPath(Guid audioId) {
        return AttachmentDirectory.getFilePath(audioId, RECORD_TYPE);
    }

    @Override
    public void run() {
        File target = new File(getAudioPath(audioId));
        File partial = new File(target.getPath() + ".downloading");
        HttpURLConnection connection = null;
        try {
            String url = UrlUtility.combine(serviceUrl, UrlUtility.format("{0}/{1}", appId, audioId));
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (!TextUtils.isEmpty(accessToken)) {
                connection.addRequestProperty("AccessToken", accessToken);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("status " + connection.getResponseCode() + " for " + url);
            }
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                output.close();
                input.close();
            }
            if (target.exists()) {
                target.delete();
            }
            if (!partial.renameTo(target)) {
                throw new IOException("could not move the record to " + target);
            }
            if (listener != null) {
                listener.complete();
            }
        } catch (IOException e) {
            Logger.error(TAG, "Failed to download the record " + audioId, e);
            partial.delete();
            if (listener != null) {
                listener.failed();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
