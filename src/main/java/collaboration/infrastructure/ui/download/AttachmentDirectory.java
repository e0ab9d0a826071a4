package collaboration.infrastructure.ui.download;

import android.common.Guid;
import android.common.StorageUtility;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import collaboration.infrastructure.CollaborationHeart;

/**
 * Where attachments are kept on the device: one folder for each talk, task, wish and
 * corporation file store, under the signed-in user's external storage. Each folder is made when
 * asked for; a file in it is named by its attachment id.
 */
public class AttachmentDirectory {

    private static String buildDir(String relativePath) {
        String dir = CollaborationHeart.getUserStorage().buildExternalPath(relativePath);
        return dir.endsWith("/") ? dir : dir + "/";
    }

    private static String dir(String module, Guid id) {
        return buildDir("Attachments/" + module + "/" + (id == null ? Guid.empty : id).toString() + "/");
    }

    public static String getTaskForceAttachmentDir(Guid taskId) {
        return dir("TaskForce", taskId);
    }

    public static String getTaskForceAttachmentPath(Guid taskId, String attachmentId) {
        return StorageUtility.combinePath(getTaskForceAttachmentDir(taskId), attachmentId);
    }

    public static String getTalkTimeAttachmentDir(Guid talkId) {
        return dir("TalkTime", talkId);
    }

    public static String getTalkTimeAttachmentPath(Guid talkId, String attachmentId) {
        return StorageUtility.combinePath(getTalkTimeAttachmentDir(talkId), attachmentId);
    }

    public static String getWishingWishAttachmentPath(Guid wishId, String attachmentId) {
        return StorageUtility.combinePath(dir("WishingWell", wishId), attachmentId);
    }

    /**
     * A file added to a wish from the device, named by its id and the extension of its type.
     */
    public static String getWWAttachmentPath(Guid attachmentId, String mimeType) {
        return buildDir("Attachments/WishingWell/Added/") + attachmentId.toString() + extension(mimeType);
    }

    public static String getMossAttachmentDir(Guid corporationId) {
        return dir("Moss", corporationId);
    }

    public static String getMossAttachmentPath(Guid corporationId, String fileId) {
        return StorageUtility.combinePath(getMossAttachmentDir(corporationId), fileId);
    }

    /**
     * A new file of the given type (such as a recording), named by its id and the extension of
     * its type.
     */
    public static String getFilePath(Guid fileId, String mimeType) {
        return buildDir("Files/") + fileId.toString() + extension(mimeType);
    }

    /**
     * ".jpg" for "image/jpeg"; a type of the app's own such as "audio/collaboration.amr" gives
     * the part after its last dot.
     */
    static String extension(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "";
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (TextUtils.isEmpty(extension)) {
            String subtype = mimeType.substring(mimeType.indexOf('/') + 1);
            int dot = subtype.lastIndexOf('.');
            extension = dot >= 0 ? subtype.substring(dot + 1) : subtype;
        }
        return TextUtils.isEmpty(extension) ? "" : "." + extension;
    }
}
