package com.bo.permission;

import android.support.annotation.NonNull;

/**
 * What a PermissionHelper reports about a request.
 */
public interface OnPermissionCallback {

    /** The user granted these permissions just now. */
    void onPermissionGranted(@NonNull String[] permissionName);

    /** The user refused these permissions just now; asking again is still possible. */
    void onPermissionDeclined(@NonNull String[] permissionName);

    /** The permission was granted before the request; nothing was asked. */
    void onPermissionPreGranted(@NonNull String permissionsName);

    /**
     * The user refused the permission before: explain why it is needed, then call
     * requestAfterExplanation to ask again.
     */
    void onPermissionNeedExplanation(@NonNull String permissionName);

    /** The user refused the permission for good; only the settings screen can grant it now. */
    void onPermissionReallyDeclined(@NonNull String permissionName);

    /** The system grants permissions at install time (before Android 6), so nothing is asked. */
    void onNoPermissionNeeded(@NonNull Object permissionName);
}
