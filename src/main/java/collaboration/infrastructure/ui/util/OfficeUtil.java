package collaboration.infrastructure.ui.util;

import android.app.Activity;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.SystemUtility;
import android.common.UrlUtility;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

/**
 * Opening attached files: in the Office app that edits them, in any app that shows their type,
 * or as a page of the web app service.
 */
public class OfficeUtil {

    public enum OfficeFileType {
        none, doc, docx, xls, xlsx, ppt, pptx
    }

    /**
     * What an attached file belongs to, for its page in the web app service.
     */
    public enum IdType {
        Talk, Task, Wish
    }

    private static final String INSIDE_WEB_ACTIVITY = "collaboration.infrastructure.ui.InsideWebActivity";

    public static OfficeFileType getFileOfficeFileType(String fileName) {
        String extension = extensionOf(fileName);
        for (OfficeFileType type : OfficeFileType.values()) {
            if (type != OfficeFileType.none && type.name().equals(extension)) {
                return type;
            }
        }
        return OfficeFileType.none;
    }

    public static boolean isOfficeFile(String fileName) {
        return getFileOfficeFileType(fileName) != OfficeFileType.none;
    }

    public static boolean isOfficeXls(String fileName) {
        OfficeFileType type = getFileOfficeFileType(fileName);
        return type == OfficeFileType.xls || type == OfficeFileType.xlsx;
    }

    /**
     * Whether the app of the package is installed.
     */
    public static boolean judgeIsExist(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * An intent that opens the file of the mime type in the app of the package.
     */
    public static Intent openFileWithOffice(Context context, String packageName, String filePath, String mimeType) {
        Intent intent = viewIntent(context, filePath, mimeType);
        intent.setPackage(packageName);
        return intent;
    }

    /**
     * Lets the user open the file in any app that shows its type.
     */
    public static void openFileToOtherApp(Activity activity, String filePath, String fileName, String mimeType) {
        Intent intent = viewIntent(activity, filePath, mimeType);
        try {
            activity.startActivity(Intent.createChooser(intent, fileName));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.office_util_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a downloaded attachment; see openFile.
     */
    public static void openAppFile(Activity activity, String filePath, Attachment attachment, boolean previewOnlineWhenNoApp,
                                   Guid ownerId, Guid logId, IdType idType) {
        openFile(activity, filePath, attachment.name, attachment.mimeType, previewOnlineWhenNoApp, ownerId, logId, idType);
    }

    public static void openFile(Activity activity, String filePath, String fileName, String displayName, String mimeType,
                                boolean previewOnlineWhenNoApp, Guid ownerId, Guid logId, IdType idType) {
        openFile(activity, filePath, TextUtils.isEmpty(displayName) ? fileName : displayName, mimeType,
                previewOnlineWhenNoApp, ownerId, logId, idType);
    }

    /**
     * Opens a downloaded file: an Office file in its Office app when that is installed,
     * otherwise in any app that shows its type. When no app can, the file is shown as a page of
     * the web app service if previewOnlineWhenNoApp and the ids are given, else the user is told.
     */
    public static void openFile(Activity activity, String filePath, String fileName, String mimeType,
                                boolean previewOnlineWhenNoApp, Guid ownerId, Guid logId, IdType idType) {
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(fileName));
        }
        File shared;
        try {
            shared = namedCopy(filePath, fileName);
        } catch (IOException e) {
            Toast.makeText(activity, R.string.office_util_no_app, Toast.LENGTH_SHORT).show();
            return;
        }
        String officePackage = officePackage(getFileOfficeFileType(fileName));
        Intent intent = judgeIsExist(activity, officePackage)
                ? openFileWithOffice(activity, officePackage, shared.getAbsolutePath(), mimeType)
                : viewIntent(activity, shared.getAbsolutePath(), mimeType);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (previewOnlineWhenNoApp && ownerId != null && logId != null && idType != null) {
                fileOnlinePreview(activity, ownerId, logId, idType, fileName);
            } else {
                Toast.makeText(activity, R.string.office_util_no_app, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the file attached to a log of a talk, task or wish as a page of the web app
     * service. Spreadsheets have no such page.
     */
    public static void fileOnlinePreview(Activity activity, Guid ownerId, Guid logId, IdType idType, String fileName) {
        if (isOfficeXls(fileName)) {
            Toast.makeText(activity, R.string.office_util_no_online_preview, Toast.LENGTH_SHORT).show();
            return;
        }
        String url = UrlUtility.combine(DirectoryConfiguration.getDefaultWebAppService(activity),
                UrlUtility.format("{0}s/{1}/Logs/{2}/Attachment/Preview?AccessToken={3}", idType.name(), ownerId,
                        logId, DirectoryConfiguration.getAccessToken(activity)));
        Intent intent = new Intent().setClassName(activity, INSIDE_WEB_ACTIVITY);
        intent.putExtra("Url", url);
        intent.putExtra("Title", fileName);
        activity.startActivity(intent);
    }

    private static String officePackage(OfficeFileType type) {
        switch (type) {
            case doc:
            case docx:
                return "com.microsoft.office.word";
            case xls:
            case xlsx:
                return "com.microsoft.office.excel";
            case ppt:
            case pptx:
                return "com.microsoft.office.powerpoint";
            default:
                return null;
        }
    }

    /**
     * Attachments are kept under their ids; other apps get a copy under the file's own name, in
     * the app's temporary folder.
     */
    private static File namedCopy(String filePath, String fileName) throws IOException {
        File source = new File(filePath);
        String name = TextUtils.isEmpty(fileName) ? "" : new File(fileName).getName();
        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name) || source.getName().equals(name)) {
            return source;
        }
        File target = new File(CollaborationHeart.getAppStorage().getExternalTempPath(), name);
        StorageUtility.copyFile(source, target);
        return target;
    }

    private static Intent viewIntent(Context context, String filePath, String mimeType) {
        Uri uri = FileProvider.getUriForFile(context, SystemUtility.FILE_PROVIDER_AUTHORITY, new File(filePath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
    }
}
