/*
 * Takes one photo with the system camera, shows it in a zoomable preview and returns its file
 * path, plus a flag for whether to send the original, to the caller. On a fresh start, onCreate
 * requests the camera permission. The shared onPermissionCallback answers with startCamera, the
 * camera result arrives in onActivityResult, and that starts a storage-read permission request
 * whose grant leads to previewPhoto. isCameraStarted and imageTakenPath are saved across
 * recreation, so a recreated activity waits for the pending capture instead of relaunching the
 * camera. previewPhoto stores the path in the OK button's tag, and onClick reads it from there to
 * build the result.
 */
package mimeno.momentgarden.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.common.ActionBarStyle;
import android.common.Guid;
import android.common.Utils.FileUtility;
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
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.PhotoUtility;

import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

public class ImagePreviewWithOriginActivity extends BaseActivity implements View.OnClickListener {
    private ImageViewTouch preViewer;
    private Button okButton;
    /**
     * Read only by initActionBar, which runs once inside onCreate, so the style must be set before
     * creation to affect the title bar.
     */
    public ActionBarStyle actionBarStyle = ActionBarStyle.iTask;
    /**
     * initActionBar fills these three resource ids from actionBarStyle before styling the bottom
     * line and OK button.
     */
    public int lineColorResId;
    public int btnBackgroundResId;
    public int rightImageResId;
    private View bottomLine;
    /**
     * Mirrors the origin checkbox and is returned as the "isSendOrigin" extra; it stays false
     * unless the user checks the box.
     */
    private boolean isSendOrigin = false;
    private CheckBox isOriginView;
    /**
     * Output location handed to the camera; imageTakenPath below is the matching file path used
     * for the preview, the size label and the result.
     */
    private Uri imageTakenUri;
    private String imageTakenPath;
    private PermissionHelper permissionHelper;
    /**
     * Sent with the camera intent; onActivityResult compares against it to decide whether to go on
     * to the storage-permission step.
     */
    private final int CHOOSE_TAKE_PHOTO_REQUEST_CODE = 1000;
    /**
     * Set at the start of startCamera and saved in onSaveInstanceState, so onCreate skips the
     * camera permission request while a capture result is still pending.
     */
    private boolean isCameraStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAbContentView(R.layout.layout_image_preview_with_origin_activity);

        // Only the path is saved, so the uri is rebuilt here: on N and above through FileProvider
        // with the same authority startCamera uses, below N by parsing the path string.
        if (savedInstanceState != null) {
            this.isCameraStarted = savedInstanceState.getBoolean("isCameraStarted", false);
            this.imageTakenPath = savedInstanceState.getString("imageTakenPath");
            if(!TextUtils.isEmpty(this.imageTakenPath)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File photoFile = new File(this.imageTakenPath);
                    this.imageTakenUri = FileProvider.getUriForFile(this, "mimeno.app.fileprovider", photoFile);
                } else {
                    this.imageTakenUri = Uri.parse(this.imageTakenPath);
                }
            }
        }
        // Starts the permission, camera and preview chain only when no capture is already in
        // flight.
        if (!isCameraStarted) {
            checkCameraPermission();
        }

        findViewById(R.id.ic_bottom_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_photo_review).setVisibility(View.GONE);

        // The checkbox starts unchecked, matching isSendOrigin's initial false.
        this.isOriginView = (CheckBox) findViewById(R.id.origin_check_box);
        this.isOriginView.setVisibility(View.VISIBLE);
        this.isOriginView.setChecked(false);

        // The flag is updated on every toggle, but the label changes only when an image uri exists
        // and the file is on disk. When checked, the label includes the file length formatted by
        // FileUtility.computeFileSize; otherwise it shows the plain label.
        this.isOriginView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                isSendOrigin = isChecked;
                if(imageTakenUri != null)
                {
                    File file = new File(imageTakenPath);
                    if(file.exists()){
                        if(isSendOrigin) {
                            isOriginView.setText(getString(R.string.origin_photo_text, FileUtility.computeFileSize(file.length())));
                        }
                        else {
                            isOriginView.setText(getString(R.string.origin_photo));
                        }
                    }
                }
            }

        });


        preViewer = (ImageViewTouch)this.findViewById(R.id.preview_image_view);
        // FIT_IF_BIGGER makes the viewer scale an image down only when it is larger than the view.
        preViewer.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
         /*okButton*/
        okButton = (Button) this.findViewById(R.id.btn_photo_ok);
        okButton.setText(R.string.btn_ok);
        // The button is enabled immediately, but onClick ignores taps until previewPhoto has
        // stored a path in its tag.
        okButton.setEnabled(true);
        okButton.setOnClickListener(this);

        bottomLine = (View)this.findViewById(R.id.line_view);

        //init actionbar
        initActionBar();
    }

    /**
     * Hands the system result to the helper, which reports through onPermissionCallback. If no
     * request was ever made, the helper is null and the result is dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Creates the helper lazily, bound to onPermissionCallback; checkSDcardPermission reuses the
     * same instance. Every callback for a permission other than READ_EXTERNAL_STORAGE ends in
     * startCamera.
     */
    private void checkCameraPermission() {
        if (permissionHelper == null) {
            permissionHelper = PermissionHelper.getInstance(this, onPermissionCallback);
        }
        permissionHelper.setForceAccepting(false).request(Manifest.permission.CAMERA);
    }

    /**
     * The output uri comes from one of three sources: a caller-supplied "uri" extra, whose path
     * PhotoUtility.onPhotoTaken derives; on N and above, a new GUID-named jpg in the cache folder
     * exposed as a content uri, since file uris may not be passed to other apps there; or below N,
     * a file uri to such a file.
     */
    private void startCamera() {
        isCameraStarted = true;

        Intent intent = getIntent();
        if(intent.hasExtra("uri")){
            this.imageTakenUri = intent.getParcelableExtra("uri");
            this.imageTakenPath = PhotoUtility.onPhotoTaken(this, this.imageTakenUri);
        }else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                File photoFile = new File(PhotoUtility.getPhotoUtilityCacheFolder(), Guid.newGuid().toString() + ".jpg");
                this.imageTakenPath = photoFile.getAbsolutePath();

                this.imageTakenUri = FileProvider.getUriForFile(this, "mimeno.app.fileprovider", photoFile);
            }else{
                this.imageTakenUri = Uri.fromFile(new File(PhotoUtility.getPhotoUtilityCacheFolder(), Guid.newGuid().toString() + ".jpg"));
                this.imageTakenPath = PhotoUtility.onPhotoTaken(this, this.imageTakenUri);
            }
        }

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageTakenUri);
        // If no app handles the capture intent, only an error is logged. The activity stays open
        // with an empty preview and isCameraStarted already true.
        try {
            takePhotoIntent.putExtra("return-data", true);
            startActivityForResult(takePhotoIntent, CHOOSE_TAKE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Logger.error(ImagePreviewWithOriginActivity.class.getSimpleName(), "Failed to start system take photo intent.", e);
        }

        Logger.info(ImagePreviewWithOriginActivity.class.getSimpleName(), "Start Camera");
    }

    /**
     * Must run after bottomLine and okButton are looked up, because it styles both at the end. The
     * default branch applies the same resources as iSpace.
     */
    private void initActionBar(){
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText(R.string.text_image_preview);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        switch (actionBarStyle) {
            case iSpace:
                lineColorResId = R.color.new_moment_text;
                btnBackgroundResId = R.drawable.btn_pick_photo_bg_selector;
                rightImageResId = R.drawable.space_photo_selected_big;
                mAbTitleBar.setLogo(R.drawable.btn_ispace_selector);
                mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ispace_bg));
                break;
            case iTask:
                lineColorResId = R.color.photo_itask_color;
                btnBackgroundResId = R.drawable.btn_pick_photo_itask_bg_selector;
                rightImageResId = R.drawable.icon_select_photo_itask;
                mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
                mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));
                break;
            case iChat:
                lineColorResId = R.color.photo_ichat_color;
                btnBackgroundResId = R.drawable.btn_pick_photo_ichat_bg_selector;
                rightImageResId = R.drawable.icon_select_photo_ichat;
                mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);
                mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ichat_backg));
                break;
            case iVote:
                lineColorResId = R.color.photo_ivote_color;
                btnBackgroundResId = R.drawable.btn_pick_photo_bg_selector;
                rightImageResId = R.drawable.space_photo_selected_big;
                mAbTitleBar.setLogo(R.drawable.lv_voting_back_selector);
                mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_voting_bg));
                break;
            //default is moment style
            default:
                lineColorResId = R.color.new_moment_text;
                btnBackgroundResId = R.drawable.btn_pick_photo_bg_selector;
                rightImageResId = R.drawable.space_photo_selected_big;
                mAbTitleBar.setLogo(R.drawable.btn_ispace_selector);
                mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ispace_bg));
                break;

        }

        bottomLine.setBackgroundColor(lineColorResId);
        okButton.setBackgroundResource(btnBackgroundResId);
        // The title-bar logo acts as back, so it too ends the activity with RESULT_CANCELED.
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onBackPressed();
            }
        });


    }

    @Override
    public void onClick(View v) {
        // The tag holds a path only after previewPhoto found the file. Taps before that, or after
        // the file is deleted, do nothing.
        if (v == okButton) {
            String imagePath = (String) okButton.getTag();
            if (!TextUtils.isEmpty(imagePath)) {
                File imageFile = new File(imagePath);
                if (imageFile.exists()) {
                    Intent intent = new Intent();
                    // The caller receives the path under "ImagePath" and the checkbox state under
                    // "isSendOrigin", with RESULT_OK.
                    intent.putExtra("ImagePath", imagePath);
                    intent.putExtra("isSendOrigin", isSendOrigin);
                    setResult(RESULT_OK, intent);//RESULT_OK
                    finish();
                }
            }
        }
    }

    public  void onBackPressed(){
        // The result is set before super so the caller sees RESULT_CANCELED when the activity
        // finishes.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result of any request code, including a cancelled camera, closes this
        // activity as cancelled. Otherwise the camera result's data intent is not read: the photo
        // is expected at imageTakenUri, and the storage permission is requested before previewing
        // it.
        if (resultCode == RESULT_CANCELED) {
            Logger.info(ImagePreviewWithOriginActivity.class.getSimpleName(), "onActivityResult RESULT_CANCELED");
            setResult(RESULT_CANCELED);
            finish();
        } else if (requestCode == CHOOSE_TAKE_PHOTO_REQUEST_CODE) {
            Logger.info(ImagePreviewWithOriginActivity.class.getSimpleName(), "onActivityResult CHOOSE_TAKE_PHOTO_REQUEST_CODE");
                checkSDcardPermission();
        }
    }

    /**
     * imageTakenPath must be non-null here, because new File(null) throws NullPointerException. If
     * the file does not exist, nothing is shown and the OK button stays inert.
     */
    private void previewPhoto() {
        File photoFile = new File(imageTakenPath);
        if (photoFile != null) {
            // add it to gallery
            if (photoFile.exists()) {
                ImageUtils.scanPhotos(photoFile, this);

                okButton.setTag(imageTakenPath);
                String imagePath = "file:///" + photoFile.getAbsolutePath();
                BOImageLoader.getInstance().DisplayImage(imagePath, preViewer);
            }
        }
    }

    /**
     * Each method decides by permission name: READ_EXTERNAL_STORAGE means the preview step and
     * anything else means the camera step. Pre-granted, granted and not-needed all continue the
     * flow, a plain decline only shows a toast, and a permanent decline or a needed explanation
     * shows a dialog.
     */
    OnPermissionCallback onPermissionCallback = new OnPermissionCallback() {
        @Override
        public void onPermissionPreGranted(@NonNull String permissionsName) {
            if (permissionsName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                previewPhoto();
            } else {
                startCamera();
            }
        }

        @Override
        public void onPermissionGranted(@NonNull String[] permissionName) {
            // Only the first name in the array is checked, because each request in this class asks
            // for a single permission.
            if (permissionName[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                previewPhoto();
            } else {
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
        public void onPermissionReallyDeclined(@NonNull String permissionName) {
            int message;
            if (permissionName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                message = R.string.why_need_sdcard_permission_for_preview_photo;
            } else {
               message = R.string.why_need_camera_permission_for_get_pic;
            }
            // After a permanent decline, the dialog's button opens the app settings screen instead
            // of asking again.
            AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(ImagePreviewWithOriginActivity.this,
                    getString(R.string.permission_request_title),
                    getString(R.string.permission_allow_prompt),
                    getString(message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionHelper.openSettingsScreen();
                        }
                    });
            if (!alertDialog.isShowing())
                alertDialog.show();
        }

        @Override
        public void onNoPermissionNeeded(@NonNull Object permission) {
            // The permission arrives as an Object and is cast to String; it is always one of the
            // two manifest names requested here.
            String p = (String) permission;
            if (p.equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                previewPhoto();
            } else {
                startCamera();
            }
        }

        @Override
        public void onPermissionNeedExplanation(@NonNull final String permissionName) {
            int message;
            if (permissionName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                message = R.string.why_need_sdcard_permission_for_preview_photo;
            } else {
                message = R.string.why_need_camera_permission_for_get_pic;
            }
            // The dialog's button re-issues the same request through requestAfterExplanation,
            // which reports back to this callback.
            AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(ImagePreviewWithOriginActivity.this,
                    getString(R.string.permission_request_title),
                    getString(R.string.permission_allow_prompt),
                    getString(message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionHelper.requestAfterExplanation(permissionName);
                        }
                    });
            if (!alertDialog.isShowing())
                alertDialog.show();
        }
    };

    /**
     * Second step of the chain, reached only from a non-cancelled camera result. Its grant leads
     * to previewPhoto.
     */
    private void checkSDcardPermission() {
        if (permissionHelper == null) {
            permissionHelper = PermissionHelper.getInstance(this, onPermissionCallback);
        }
       permissionHelper.setForceAccepting(false).request(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag is always written, but the path only when non-empty, so onCreate rebuilds the
        // uri only for a real path.
        outState.putBoolean("isCameraStarted", this.isCameraStarted);
        if(!TextUtils.isEmpty(this.imageTakenPath)) {
            outState.putString("imageTakenPath", this.imageTakenPath);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
