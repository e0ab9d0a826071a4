package collaboration.infrastructure.hubs;

import android.common.Guid;
import android.common.UrlUtility;
import android.text.TextUtils;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.upload.UploadAttachment;

import java.util.Date;

/**
 * Uploads a picture to the image service or a voice record to the audio service, into the area of
 * the module it belongs to, starting as soon as it is built: POST {service}{area}/Upload with the
 * bytes as body (a record adds ?durationMilliseconds=). The service's answer gives the file's id,
 * which ImageHubService then turns into image urls. The service roots come from initialize, which
 * the application calls at start and again after each corporation lookup.
 */
public class UploadFile {

    public enum UploadFileType {
        IMAGE,
        AUDIO
    }

    public enum UploadArea {
        DIRECTORY("dir"),
        MOMENT_GARDEN("mg"),
        FOOTPRINT_GRAPH("fg"),
        LIVE_VOTE("lv");

        private final String _path;

        UploadArea(String path) {
            _path = path;
        }

        public String getPath() {
            return _path;
        }
    }

    private static String imageServiceUrl;
    private static String audioServiceUrl;

    /**
     * The certificate type names how the services' certificates are checked; uploads use the
     * platform's default checks, as HttpEngine does, so it is not kept.
     */
    public static void initialize(String imageService, String audioService, String certificateType) {
        imageServiceUrl = imageService;
        audioServiceUrl = audioService;
    }

    public UploadFile(UploadFileType fileType, UploadArea area, byte[] bytes, int durationMilliseconds,
                      final OnUploadStatusListener listener) {
        String serviceUrl = fileType == UploadFileType.AUDIO ? audioServiceUrl : imageServiceUrl;
        if (TextUtils.isEmpty(serviceUrl)) {
            listener.uploadCompleted(false, Guid.empty);
            return;
        }
        String url = UrlUtility.combine(serviceUrl, area.getPath() + "/Upload");
        Attachment attachment = new Attachment();
        attachment.size = bytes == null ? 0 : bytes.length;
        if (fileType == UploadFileType.AUDIO) {
            attachment.mimeType = "audio/collaboration.amr";
            attachment.duration = durationMilliseconds / 1000f;
            url = url + "?durationMilliseconds=" + durationMilliseconds;
        } else {
            attachment.mimeType = "image/jpeg";
        }
        new UploadAttachment(url, bytes, attachment, CollaborationHeart.getAppContext(), new AttachmentStatusListener() {
            @Override
            public void onPublishProgress(int progress, Attachment attachment) {
                listener.uploadProgress(progress);
            }

            @Override
            public void completed(Attachment attachment, boolean isSucceeded) {
                listener.uploadCompleted(isSucceeded, isSucceeded ? attachment.id : Guid.empty);
            }

            @Override
            public void completed(Attachment attachment, boolean isSucceeded, Date realUploadTime) {
            }
        });
    }
}
