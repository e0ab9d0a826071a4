/*
 * Runs one camera capture for the activity that started it and hands the outcome back. onCreate
 * restores any saved state and asks PermissionHelper for the camera permission, and the helper's
 * callbacks either start the camera or explain a refusal with a toast or dialog. startCamera picks
 * the output location and fires the capture intent, and onActivityResult returns the camera's
 * result code and data with "uri" and "path" extras, then finishes. The launch flag and output
 * location are kept across recreation by onSaveInstanceState, so a recreated activity still
 * reports the same location and does not launch the camera again.
 */
package collaboration.infrastructure.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.common.Guid;
import android.common.SystemUtility;
import android.common.log.Logger;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import collaboration.infrastructure.ui.util.PhotoUtility;

import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;

import java.io.File;

/**
 * Hosts the system camera for a caller. It asks for the camera permission, launches the capture
 * intent once, and passes the camera's result back to the caller along with the photo location.
 */
public class TakePhotoActivity extends Activity {
    /**
     * Request code for the single capture launch made in startCamera.
     */
    private final int CHOOSE_TAKE_PHOTO_REQUEST_CODE = 1000;
    /**
     * Output location handed to the camera as EXTRA_OUTPUT: either the caller's "uri" extra or a
     * content or file uri for a new cache file.
     */
    private Uri imageTakenUri;
    /**
     * Set only when this activity creates the output file itself, so it stays null when the caller
     * supplied a "uri" extra and no "path" extra is returned then.
     */
    private String imageTakenPath;
    /**
     * Set before the capture intent is sent and saved with the instance state, so repeated or
     * later permission callbacks cannot launch the camera a second time.
     */
    private boolean isCameraStarted = false;
    /**
     * Created lazily in checkCameraPermission; until then permission results are ignored.
     */
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);
        // Keys match those written in onSaveInstanceState; on a first launch nothing is restored
        // and the fields keep their defaults.
        if (savedInstanceState != null) {
            isCameraStarted = savedInstanceState.getBoolean("isCameraStarted", false);
            imageTakenUri = savedInstanceState.getParcelable("imageTakenUri");
            imageTakenPath = savedInstanceState.getString("imageTakenPath");
        }
        checkCameraPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionHelper != null) {
            // Forwarding lets the helper turn the raw grant results into calls on
            // onPermissionCallback.
            permissionHelper.onRequestPermissionsResult(requestCode
                    , permissions
                    , grantResults);
        }
    }

    private void checkCameraPermission() {
        if (permissionHelper == null) {
            permissionHelper = PermissionHelper.getInstance(this, onPermissionCallback);
        }
        // The request's outcome arrives through onPermissionCallback, which is where startCamera
        // is actually called.
        permissionHelper.setForceAccepting(false).request(Manifest.permission.CAMERA);
    }

    /**
     * Every grant-style callback starts the camera unless the permission is READ_EXTERNAL_STORAGE;
     * refusals choose a storage or camera message by the same test.
     */
    OnPermissionCallback onPermissionCallback = new OnPermissionCallback() {
        @Override
        public void onPermissionGranted(@NonNull String[] permissionName) {
            // Only the first name in the array is tested.
            if (!permissionName[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                startCamera();
            }
        }

        @Override
        public void onPermissionDeclined(@NonNull String[] permissionName) {
            if (permissionName[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showToast(R.string.why_need_sdcard_permission_for_preview_photo);
            } else {
                showToast(R.string.why_need_camera_permission_for_get_pic);
            }
        }

        @Override
        public void onPermissionPreGranted(@NonNull String permissionsName) {
            if (!permissionsName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                startCamera();
            }
        }

        @Override
        public void onPermissionNeedExplanation(@NonNull final String permissionName) {
            // Starts with the camera message and swaps in the storage message for a storage
            // request.
            int message_id = R.string.why_need_camera_permission_for_get_pic;
            if (permissionName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                message_id = R.string.why_need_sdcard_permission_for_preview_photo;
            }

            AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(TakePhotoActivity.this, getString(R.string.permission_request_title)
                    , getString(R.string.permission_allow_prompt)
                    , getString(message_id)
                    , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Confirming the dialog asks the helper to request the same permission again.
                    permissionHelper.requestAfterExplanation(permissionName);
                }
            });
            // The dialog is shown only if it is not already on screen.
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }

        @Override
        public void onPermissionReallyDeclined(@NonNull String permissionName) {
            int message_id = R.string.why_need_camera_permission_for_get_pic;
            if (permissionName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                message_id = R.string.why_need_sdcard_permission_for_preview_photo;
            }

            AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(TakePhotoActivity.this, getString(R.string.permission_request_title)
                    , getString(R.string.permission_allow_prompt)
                    , getString(message_id)
                    , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Here the dialog sends the user to the settings screen instead of requesting
                    // again.
                    permissionHelper.openSettingsScreen();
                }
            });
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }

        @Override
        public void onNoPermissionNeeded(@NonNull Object permissionName) {
            if (!((String) permissionName).equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                startCamera();
            }
        }
    };

    public void showToast(int resId) {
        // Concatenating with "" turns the resource CharSequence into a String.
        Toast.makeText(this, "" + getResources().getText(resId), Toast.LENGTH_SHORT).show();
    }

    private void startCamera() {
        // Without this guard each grant callback after the first would send another capture
        // intent.
        if (!isCameraStarted) {
            isCameraStarted = true;

            final Intent startTargetIntent = getIntent();
            if (startTargetIntent.hasExtra("uri")) {
                // The caller's uri is used as given; imageTakenPath is not touched in this branch.
                imageTakenUri = startTargetIntent.getParcelableExtra("uri");
            } else {
                // From Android N a plain file uri cannot be passed to another app, so a
                // FileProvider content uri is built; older versions get a file uri for the same
                // kind of file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // A new Guid gives each capture a distinct "<guid>.jpg" name in the photo
                    // cache folder.
                    File imageTakenFile = new File(PhotoUtility.getPhotoUtilityCacheFolder(), Guid.newGuid() + ".jpg");
                    imageTakenPath = imageTakenFile.getAbsolutePath();
                    imageTakenUri = FileProvider.getUriForFile(this, SystemUtility.FILE_PROVIDER_AUTHORITY, imageTakenFile);
                } else {
                    File imageTakenFile = new File(PhotoUtility.getPhotoUtilityCacheFolder(), Guid.newGuid() + ".jpg");
                    imageTakenPath = imageTakenFile.getAbsolutePath();
                    imageTakenUri = Uri.fromFile(imageTakenFile);
                }
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //Granting Temporary Permissions in Android N
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageTakenUri);
            //return in data extra
            try {
                intent.putExtra("return-data", true);
                // If no camera app handles the intent, the failure is only logged and
                // isCameraStarted stays true, so later callbacks do not retry.
                startActivityForResult(intent, CHOOSE_TAKE_PHOTO_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                Logger.error("TakePhotoActivity", "Failed to start system take photo intent.", e);
            }
            Logger.error("TakePhotoActivity", "Start Camera");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.error("TakePhotoActivity", "onSaveInstanceState(Bundle outState)");
        // Persist the launch flag and the output location so onCreate can restore them.
        outState.putBoolean("isCameraStarted", isCameraStarted);
        outState.putParcelable("imageTakenUri", imageTakenUri);
        outState.putString("imageTakenPath", imageTakenPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.error("TakePhotoActivity", "onActivityResult");
        // The result code and data are passed to the caller with the output uri and path added, and
        // the request code is not checked, since this activity starts only one request.
        Intent result = data != null ? data : new Intent();
        // Extras are added only for values that are set, so a caller-supplied uri yields "uri"
        // without "path".
        if (imageTakenUri != null) {
            result.putExtra("uri", imageTakenUri);
        }
        if (imageTakenPath != null) {
            result.putExtra("path", imageTakenPath);
        }
        // The camera's result code passes straight through, so a cancelled capture reaches the
        // caller as RESULT_CANCELED.
        setResult(resultCode, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving with back reports a cancellation to the caller.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.exit(0);
    }

}
