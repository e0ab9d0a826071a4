package collaboration.infrastructure.attachment.models;

import android.text.TextUtils;

/**
 * What an attachment is, told by its MIME type. The app's own kinds use "collaboration" subtypes:
 * "audio/collaboration.amr" is a voice record, "image/collaboration.gif" an animated sticker,
 * "application/collaboration.location", ".businessCard" and ".skype" (".skype.video",
 * ".skype.audio") carry no file at all.
 */
public enum AttachmentType {
    UNKNOWN,
    IMAGE,
    GIF,
    AUDIO,
    VIDEO,
    RECORD,
    FILE,
    LOCATION,
    CARD,
    SKYPE,
    SKYPEVIDEOSDK,
    SKYPEAUDIOSDK;

    private static final String COLLABORATION_PREFIX = "application/collaboration.";

    public static AttachmentType fromMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return UNKNOWN;
        }
        String mime = mimeType.toLowerCase();
        if (mime.startsWith(COLLABORATION_PREFIX)) {
            String kind = mime.substring(COLLABORATION_PREFIX.length());
            if (kind.equals("businesscard")) {
                return CARD;
            } else if (kind.equals("location")) {
                return LOCATION;
            } else if (kind.equals("skype")) {
                return SKYPE;
            } else if (kind.equals("skype.video")) {
                return SKYPEVIDEOSDK;
            } else if (kind.equals("skype.audio")) {
                return SKYPEAUDIOSDK;
            }
            // Other collaboration kinds are not attachments this version can show.
            return UNKNOWN;
        }
        if (mime.equals("image/gif") || mime.equals("image/collaboration.gif")) {
            return GIF;
        } else if (mime.startsWith("image/")) {
            return IMAGE;
        } else if (mime.equals("audio/collaboration.amr")) {
            return RECORD;
        } else if (mime.startsWith("audio/")) {
            return AUDIO;
        } else if (mime.startsWith("video/")) {
            return VIDEO;
        } else if (mime.indexOf('/') > 0) {
            return FILE;
        }
        return UNKNOWN;
    }
}
