package collaboration.infrastructure.attachment.models;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import collaboration.infrastructure.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * MIME types from file names, and the icon and colour that show a MIME type's kind of file.
 */
public class AttachmentExtension {

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("log", "text/plain");
        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("rar", "application/x-rar-compressed");
        MIME_TYPES.put("7z", "application/x-7z-compressed");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("amr", "audio/amr");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("avi", "video/x-msvideo");
    }

    private enum Kind {
        WORD, EXCEL, PPT, PDF, IMAGE, AUDIO, VIDEO, ARCHIVE, OTHER
    }

    /**
     * The MIME type for a file name's extension, "application/octet-stream" when unknown.
     */
    public static String getMimeType(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return DEFAULT_MIME_TYPE;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return DEFAULT_MIME_TYPE;
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        String mimeType = MIME_TYPES.get(extension);
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return TextUtils.isEmpty(mimeType) ? DEFAULT_MIME_TYPE : mimeType;
    }

    /**
     * The file-kind icon; a fainter one while the file is not on the device.
     */
    public static int getTypeIconResourceId(String mimeType, boolean isDownloaded) {
        switch (kindOf(mimeType)) {
            case WORD:
                return isDownloaded ? R.drawable.attachment_type_word : R.drawable.attachment_type_word_undownloaded;
            case EXCEL:
                return isDownloaded ? R.drawable.attachment_type_excel : R.drawable.attachment_type_excel_undownloaded;
            case PPT:
                return isDownloaded ? R.drawable.attachment_type_ppt : R.drawable.attachment_type_ppt_undownloaded;
            case PDF:
                return isDownloaded ? R.drawable.attachment_type_pdf : R.drawable.attachment_type_pdf_undownloaded;
            case IMAGE:
                return isDownloaded ? R.drawable.attachment_type_image : R.drawable.attachment_type_image_undownloaded;
            case AUDIO:
                return isDownloaded ? R.drawable.attachment_type_audio : R.drawable.attachment_type_audio_undownloaded;
            case VIDEO:
                return isDownloaded ? R.drawable.attachment_type_video : R.drawable.attachment_type_video_undownloaded;
            case ARCHIVE:
                return isDownloaded ? R.drawable.attachment_type_archive : R.drawable.attachment_type_archive_undownloaded;
            default:
                return isDownloaded ? R.drawable.attachment_type_other : R.drawable.attachment_type_other_undownloaded;
        }
    }

    /**
     * For the grid ("sudoku") view: the tile's colour resource when isColor, else its icon.
     */
    public static int getTypeColorOrIconResourceIdForSudoku(String mimeType, boolean isColor) {
        if (!isColor) {
            return getTypeIconResourceId(mimeType, true);
        }
        switch (kindOf(mimeType)) {
            case WORD:
                return R.color.attachment_type_word;
            case EXCEL:
                return R.color.attachment_type_excel;
            case PPT:
                return R.color.attachment_type_ppt;
            case PDF:
                return R.color.attachment_type_pdf;
            case IMAGE:
                return R.color.attachment_type_image;
            case AUDIO:
                return R.color.attachment_type_audio;
            case VIDEO:
                return R.color.attachment_type_video;
            case ARCHIVE:
                return R.color.attachment_type_archive;
            default:
                return R.color.attachment_type_other;
        }
    }

    private static Kind kindOf(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return Kind.OTHER;
        }
        String mime = mimeType.toLowerCase(Locale.US);
        if (mime.startsWith("image/")) {
            return Kind.IMAGE;
        } else if (mime.startsWith("audio/")) {
            return Kind.AUDIO;
        } else if (mime.startsWith("video/")) {
            return Kind.VIDEO;
        } else if (mime.equals("application/pdf")) {
            return Kind.PDF;
        } else if (mime.contains("msword") || mime.contains("wordprocessingml")) {
            return Kind.WORD;
        } else if (mime.contains("ms-excel") || mime.contains("spreadsheetml")) {
            return Kind.EXCEL;
        } else if (mime.contains("ms-powerpoint") || mime.contains("presentationml")) {
            return Kind.PPT;
        } else if (mime.contains("zip") || mime.contains("rar") || mime.contains("7z")) {
            return Kind.ARCHIVE;
        }
        return Kind.OTHER;
    }
}
