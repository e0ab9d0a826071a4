package mimeno.wishingwell.ui.utils;

import android.common.Guid;
import android.common.Utils.FileUtility;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.ui.externaluser.ExternalUserDetailDialog;

/**
 * Small helpers the log screen and its cells share: the main thread, the directory's users and
 * their detail card, and file sizes as people read them.
 */
public class AndroidUtilities {

    private static final Handler applicationHandler = new Handler(Looper.getMainLooper());

    public static void runOnUIThread(Runnable runnable) {
        applicationHandler.post(runnable);
    }

    public static void getDirectoryUser(Guid userId, DirectoryRepository.OnUserData onUserData) {
        CollaborationHeart.getDirectoryRepository().getUser(userId, onUserData);
    }

    public static void startExternalUserDetailDialog(Context context, Guid userId) {
        Intent intent = new Intent(context, ExternalUserDetailDialog.class);
        intent.putExtra("UserId", userId);
        context.startActivity(intent);
    }

    public static String computeFileSize(long size) {
        return FileUtility.computeFileSize(size);
    }
}
