package com.bo.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for one runtime permission for an activity and reports the outcome through an
 * OnPermissionCallback. The activity hands its onRequestPermissionsResult on to the helper.
 * <p>
 * A permission already held is reported as pre-granted. One the user refused before is reported as
 * needing an explanation while the system would still show its dialog, or as really declined once
 * the user ticked "don't ask again" (the helper remembers which permissions it asked for, since the
 * system tells those apart from never-asked ones only that way).
 */
public class PermissionHelper {

    /** Kept within the low 8 bits, which is all a support fragment may use. */
    public static final int REQUEST_PERMISSIONS = 0x42;

    private static final String PREFERENCES = "com.bo.permission";

    protected final Activity activity;
    protected final OnPermissionCallback callback;
    private boolean forceAccepting;

    protected PermissionHelper(@NonNull Activity activity, @NonNull OnPermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public static PermissionHelper getInstance(@NonNull Activity activity, @NonNull OnPermissionCallback callback) {
        return new PermissionHelper(activity, callback);
    }

    /**
     * With force accepting, a refusal asks again at once instead of being reported, until the
     * user grants the permission or refuses it for good.
     */
    public PermissionHelper setForceAccepting(boolean forceAccepting) {
        this.forceAccepting = forceAccepting;
        return this;
    }

    /** True when the context does not hold the permission. */
    public static boolean isPermissionDeclined(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionGranted(@NonNull Context context, @NonNull String permission) {
        return !isPermissionDeclined(context, permission);
    }

    public void request(@NonNull String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onNoPermissionNeeded(permission);
        } else if (isPermissionGranted(activity, permission)) {
            callback.onPermissionPreGranted(permission);
        } else if (shouldShowRationale(permission)) {
            callback.onPermissionNeedExplanation(permission);
        } else if (wasAsked(permission)) {
            callback.onPermissionReallyDeclined(permission);
        } else {
            requestAfterExplanation(permission);
        }
    }

    /** Shows the system's dialog for the permission, without looking at earlier answers. */
    public void requestAfterExplanation(@NonNull String permission) {
        preferences().edit().putBoolean(permission, true).apply();
        requestPermissions(new String[]{permission});
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        ArrayList<String> granted = new ArrayList<String>();
        ArrayList<String> declined = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else if (!shouldShowRationale(permissions[i])) {
                // Refused with "don't ask again": the system will not show its dialog any more.
                callback.onPermissionReallyDeclined(permissions[i]);
            } else if (forceAccepting) {
                requestAfterExplanation(permissions[i]);
            } else {
                declined.add(permissions[i]);
            }
        }
        if (!granted.isEmpty()) {
            callback.onPermissionGranted(granted.toArray(new String[granted.size()]));
        }
        if (!declined.isEmpty()) {
            callback.onPermissionDeclined(declined.toArray(new String[declined.size()]));
        }
    }

    /** Opens this app's page in the system settings, where permissions can be granted by hand. */
    public void openSettingsScreen() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    protected boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    protected void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS);
    }

    private boolean wasAsked(String permission) {
        return preferences().getBoolean(permission, false);
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
