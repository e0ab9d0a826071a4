package com.bo.permission;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

/**
 * A PermissionHelper that asks through a fragment, so the answer comes to the fragment's own
 * onRequestPermissionsResult, which hands it on to the helper.
 */
public class FragmentPermissionHelper extends PermissionHelper {

    private final Fragment fragment;

    private FragmentPermissionHelper(@NonNull Activity activity, @NonNull Fragment fragment, @NonNull OnPermissionCallback callback) {
        super(activity, callback);
        this.fragment = fragment;
    }

    public static FragmentPermissionHelper getInstance(@NonNull Activity activity, @NonNull Fragment fragment,
                                                       @NonNull OnPermissionCallback callback) {
        return new FragmentPermissionHelper(activity, fragment, callback);
    }

    @Override
    public FragmentPermissionHelper setForceAccepting(boolean forceAccepting) {
        super.setForceAccepting(forceAccepting);
        return this;
    }

    @Override
    protected boolean shouldShowRationale(String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }

    @Override
    protected void requestPermissions(String[] permissions) {
        fragment.requestPermissions(permissions, REQUEST_PERMISSIONS);
    }
}
