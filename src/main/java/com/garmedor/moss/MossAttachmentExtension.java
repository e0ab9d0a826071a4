package com.garmedor.moss;

import android.text.TextUtils;

import collaboration.infrastructure.attachment.models.AttachmentExtension;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * The file module's helpers for a drive file, by its name: whether it is an image, its MIME type,
 * its type icon, and its size in words. The types and icons are those of the app's other
 * attachments.
 */
public class MossAttachmentExtension {

    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

    public static boolean isImage(String fileName) {
        String extension = extension(fileName);
        for (String imageExtension : IMAGE_EXTENSIONS) {
            if (imageExtension.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /** The MIME type the system opens the file by, "application/octet-stream" when unknown. */
    public static String getSystemMimeType(String fileName) {
        return AttachmentExtension.getMimeType(fileName);
    }

    /** The icon of the file's type; a fainter one while the file is not on the device. */
    public static int getTypeIconResourceId(String fileName, boolean isDownloaded) {
        return AttachmentExtension.getTypeIconResourceId(getSystemMimeType(fileName), isDownloaded);
    }

    /** The icon of the file's type in the file's attributes. */
    public static int getFileAttIconResId(String fileName) {
        return getTypeIconResourceId(fileName, true);
    }

    /** "512 B", "1.5 KB", "2.25 MB", "1.02 GB": at most two decimals, 1024 to the next unit. */
    public static String computeFileSize(long size) {
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);
        if (size < 1024L) {
            return size + " B";
        }
        double value = size / 1024.0;
        String[] units = {"KB", "MB", "GB"};
        int unit = 0;
        while (value >= 1024.0 && unit < units.length - 1) {
            value = value / 1024.0;
            unit++;
        }
        return format.format(value) + " " + units[unit];
    }

    private static String extension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
    }
}
