/*
 * Lets a new WeChat sign-up user fill in a profile (name, email, phone, position and avatar) and
 * then signs them in. Intent extras seed the name field and show the WeChat head image. Tapping
 * the avatar leads either to the camera or, after a storage permission check, to the gallery. Both
 * paths run through the crop activity, and the cropped bitmap is uploaded as a JPEG; the returned
 * file id becomes the portrait id. Commit validates the fields, sends the account update, and only
 * on success logs in with the WeChat open id and opens MainActivity. The fields srcPicFileUri and
 * userPortraitId carry state between these asynchronous callbacks.
 */
package mimeno.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.FormatValidation;
import android.common.Guid;
import android.common.ImageUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.login.LoginHandler;
import mimeno.app.login.UpdateWechatSignUpAccount;
import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.hubs.OnUploadStatusListener;
import collaboration.infrastructure.hubs.UploadFile;
import collaboration.infrastructure.ui.BOFragmentManager;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.crop.cropimage.CropImageActivity;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Serves as the click listener for both the avatar and the commit button, which onClick tells
 * apart by view id.
 */
public class EditInformationActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Request code that onActivityResult uses to recognise the crop activity's result. It must
     * differ from PhotoUtility's take-photo and pick-image codes, or the branches there could not
     * be told apart.
     */
    private final int ACTIVITY_RESULT_CROPIMAGE_WITH_DATA = 1007;
    private AbTitleBar abTitleBar;
    /**
     * Kept in a field so the item listener created in pickHeadImg can dismiss the choose dialog
     * once an option is tapped.
     */
    private Dialog dlg;
    /**
     * Stays null until the gallery option is first chosen; checkSDcardPermission creates it, which
     * is why onRequestPermissionsResult checks for null.
     */
    private PermissionHelper permissionHelper;

    private BitmapMemoryImageView avatar;
    private EditText name, phone, position;
    private EditText email;

    private Button commit;
    private String wechatHead;
    private String accountId;
    private String wechatOpenId;
    private Uri wechatImageSaveFileUri;
    /**
     * Holds the source image for cropping. It is set by the camera launch or by the gallery result
     * and read by cropImageUriByTakePhoto, so it must be set before any crop starts.
     */
    private Uri srcPicFileUri;
    private Uri cropPicFileUri;
    private boolean downLoadWechatImageSuccess = false;
    private boolean uploadWechatImageSuccess = false;
    private LoginHandler loginHandler;
    /**
     * Remains empty until an avatar upload succeeds and LoadImage stores the file id. While it is
     * empty, the update request leaves PortraitId out.
     */
    private Guid userPortraitId = Guid.empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setAbContentView must run before initView, and initView before getIntentData, because
        // getIntentData writes into the name and avatar views that initView looks up.
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_edit_information);
        initActionBar();
        initView();
        getIntentData();
    }

    private void initActionBar(){
        abTitleBar=this.getTitleBar();
        abTitleBar.setLogo(R.drawable.qr_back_selector);
        abTitleBar.setTitleText(R.string.personal_info);
        TextView textTitle = this.abTitleBar.getTitleTextButton();
        textTitle.setTextColor(Color.BLACK);
        abTitleBar.setTitleBarGravity(Gravity.CENTER,Gravity.CENTER);
        abTitleBar.getTitleTextLayout().setPadding(0, 0, 0, 0);
        abTitleBar.setTextTitleCenter();
        abTitleBar.setBackgroundColor(getResources().getColor(R.color.white));
        // The back logo in the title bar closes the screen through the same path as the hardware
        // back key.
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCallback();
            }
        });
        abTitleBar.clearRightView();
    }

    private void initView(){
        avatar = (BitmapMemoryImageView) findViewById(R.id.avatar);
        name = (EditText) findViewById(R.id.name_edit);
        email = (EditText) findViewById(R.id.email_edit);
        phone = (EditText) findViewById(R.id.mobile_edit);
        position = (EditText) findViewById(R.id.position_edit);
        commit = (Button) findViewById(R.id.commit);
        commit.setOnClickListener(this);
        avatar.setOnClickListener(this);

        loginHandler = new LoginHandler(this);
    }

    /**
     * A missing extra reads as null and an empty one is skipped, so the screen then starts with a
     * blank name or the layout's default avatar.
     */
    private void getIntentData() {
        Intent thisIntent = getIntent();
        String nameStr = thisIntent.getStringExtra("wechatName");
        wechatHead = thisIntent.getStringExtra("wechatHead");
        accountId = thisIntent.getStringExtra("accountId");
        wechatOpenId = thisIntent.getStringExtra("wechatOpenId");

        if(!TextUtils.isEmpty(wechatHead))
            BOImageLoader.getInstance().DisplayImageCircle(wechatHead, avatar,0);
        if(!TextUtils.isEmpty(nameStr))
            name.setText(nameStr);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.avatar:
                pickHeadImg();
                break;
            case R.id.commit:
                // Hides the keyboard first so that any validation toast is not covered by the
                // input method.
                KeyboardManager.hideKeyboard(mContext);
                checkInputData();
                break;
        }
    }

    /**
     * Runs the checks in this order: name, email, phone. The first failure shows a toast and
     * stops, so no request is sent. For example, name "Li" with email "abc" stops at the email
     * check.
     */
    private void checkInputData() {
        String nameStr = name.getText().toString();
        if(TextUtils.isEmpty(nameStr)){
            showToast(R.string.card_reader_please_enter_name);
            return;
        }
        String emailStr = email.getText().toString();
        if(!TextUtils.isEmpty(emailStr)){
            // An empty email is allowed and skips the format check; only non-empty text must pass
            // isEmail.
            if(!FormatValidation.isEmail(emailStr)){
                showToast(R.string.register_email_format_wrong);
                return;
            }
        }
        String phoneStr = phone.getText().toString();
        if(!TextUtils.isEmpty(phoneStr)){
            // The phone text is replaced by its normalised form, so the update sends the value
            // that getPhoneNumber returns. An empty result from it counts as an invalid number.
            phoneStr = FormatValidation.getPhoneNumber(phoneStr, true);
            if(TextUtils.isEmpty(phoneStr)){
                showToast(R.string.register_phone_format_wrong);
                return;
            }
        }
        // Position is not validated; when empty, it is simply left out of the request body.
        String positionStr = position.getText().toString();
        updateWechatAccount(nameStr, emailStr, phoneStr, positionStr);
    }

    private void updateWechatAccount(String userName, String emailStr, String phoneStr, String positionStr) {
        // The loading view shown here stays up through the update and the following login. It is
        // dismissed only when the login succeeds or fails, or when this update fails.
        LoadingView.show(this, this, R.string.update_user_info);
        // Name is always written. Email, Mobile, PortraitId and Title are added only when present,
        // so a user who filled in only "Li" sends a body with Name alone.
        JsonWriter body = new JsonWriter();
        body.beginObject();
        body.name("Name").value(userName);
        if (!TextUtils.isEmpty(emailStr)) {
            body.name("Email").value(emailStr);
        }
        if (!TextUtils.isEmpty(phoneStr)) {
            body.name("Mobile").value(phoneStr);
        }
        if(!userPortraitId.isEmpty()){
            body.name("PortraitId").value(userPortraitId);
        }
        if(!TextUtils.isEmpty(positionStr)){
            body.name("Title").value(positionStr);
        }
        body.endObject();
        // Addresses the account by the accountId extra; a null extra is passed through unchanged.
        UpdateWechatSignUpAccount updateSignUpAccount = new UpdateWechatSignUpAccount(body, Guid.empty, accountId);
        CollaborationHeart.getDirectoryEngineInstance().invokeAsync(
                updateSignUpAccount,
                3,
                true,
                new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean isUseCache) {
                        // The success path moves on to login only after the server accepts the
                        // profile update.
                        UpdateWechatSignUpAccount accountInput = ((UpdateWechatSignUpAccount) invokeItem);
                        accountInput.getOutput();

                        login();
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem invokeItem, boolean isUseCache) {
                        // On failure, only the loading view is dismissed here, so the user stays
                        // on the form and can edit and commit again.
                        LoadingView.dismiss();
                    }
                });
    }

    private void login(){
        // Marks group talk data to be fetched from the server on the next load before the login
        // starts.
        LoginConfiguration.setNeedFetchGroupTalkFromServer(EditInformationActivity.this, true);
        // The login credential is a JSON object holding the WeChat open id and an app id, passed
        // as the password argument.
        JsonWriter passwordWriter = new JsonWriter();
        passwordWriter.beginObject();
        passwordWriter.name("OpenId").value(wechatOpenId);
        passwordWriter.name("AppId").value("YOUR_WECHAT_APP_ID");
        passwordWriter.endObject();
        // Account type and name come from the stored LoginConfiguration rather than from this
        // form.
        loginHandler.login(
                LoginConfiguration.getAccountType(EditInformationActivity.this),
                LoginConfiguration.getAccountName(EditInformationActivity.this),
                passwordWriter.close(), new LoginHandler.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        LoadingView.dismiss();
                        // Turns off auto sign-in, then opens MainActivity with both login flags
                        // set and finishes this screen.
                        LoginConfiguration.setAutoSignIn(EditInformationActivity.this, false);
                        Intent messageIntent = new Intent(EditInformationActivity.this, MainActivity.class);
                        messageIntent.putExtra("isLoginCompleted", true);
                        messageIntent.putExtra("isLoginUser",true);
                        startActivity(messageIntent);
                        finish();
                        // Clears the shared list of login fragments after this activity has
                        // finished.
                        BOFragmentManager.loginFragments.clear();
                    }

                    @Override
                    public void onFailure(int errorCode, int statusCode, HttpInvokeItem invokeItem) {
                        // Builds a log line from the error code and status code and, when the
                        // invoke item is known, its relative URL. The two branches differ only in
                        // the method label they append.
                        StringBuilder builder = new StringBuilder();
                        if (invokeItem != null) {
                            if (invokeItem.getMethod().equals("POST")) {
                                // the request body carries the login credentials, so it is not logged
                                builder.append("errorCode:").append(errorCode).append(", statusCode:").append(statusCode)
                                        .append(", Url : ").append(invokeItem.getRelativeUrl()).append(" Method : POST.");
                            }
                            else {
                                builder.append("errorCode:").append(errorCode).append(", statusCode:").append(statusCode)
                                        .append(", Url : ").append(invokeItem.getRelativeUrl()).append(" Method : GET.");
                            }
                        }
                        else
                            builder.append("errorCode:").append(errorCode);
                        Logger.error("EditInformationActivity", builder.toString());

                        LoadingView.dismiss();
                        // A status of 500, 404 or 403 shows the generic login-failed toast
                        // whatever the error code is. Any other status falls through to the
                        // error-code switch.
                        if (statusCode == 500 || statusCode == 404 || statusCode == 403) {
                            Toast.makeText(EditInformationActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                        }else {
                            switch (errorCode) {
                                // For error code 11, the message is chosen by the stored account
                                // type (1, 10 or 30). Any other account type gets no toast.
                                case 11:
                                    if(LoginConfiguration.getAccountType(EditInformationActivity.this) == 1){
                                        Toast.makeText(EditInformationActivity.this, R.string.not_legal_account, Toast.LENGTH_SHORT).show();
                                    }else if(LoginConfiguration.getAccountType(EditInformationActivity.this) == 10){
                                        Toast.makeText(EditInformationActivity.this, R.string.not_legal_phone_account, Toast.LENGTH_SHORT).show();
                                    } else if (LoginConfiguration.getAccountType(EditInformationActivity.this) == 30) {
                                        Toast.makeText(EditInformationActivity.this, R.string.not_legal_wechat_account, Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case 12:
                                    Toast.makeText(EditInformationActivity.this, R.string.sign_in_failed2, Toast.LENGTH_SHORT).show();
                                    break;
                                // Codes 13, 14 and 15 all show the invalid-network message; 15
                                // shows it for a shorter time. An error code outside 11 to 17
                                // shows no toast at all.
                                case 13:
                                    Toast.makeText(EditInformationActivity.this,R.string.error_msg_invalid_network,Toast.LENGTH_LONG).show();
                                    break;
                                case 14:
                                    Toast.makeText(EditInformationActivity.this,R.string.error_msg_invalid_network,Toast.LENGTH_LONG).show();
                                    break;
                                case 15:
                                    Toast.makeText(EditInformationActivity.this,R.string.error_msg_invalid_network,Toast.LENGTH_SHORT).show();
                                    break;
                                case 16:
                                    Toast.makeText(EditInformationActivity.this, R.string.sign_in_failed6, Toast.LENGTH_SHORT).show();
                                    break;
                                case 17:
                                    Toast.makeText(EditInformationActivity.this, R.string.sign_int_failed403, Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                    }
                });
    }

    private void pickHeadImg() {
        // Position 0 of the choose dialog is the camera and position 1 is the gallery, matching
        // the order of the two strings passed to showChooseDialog.
        AdapterView.OnItemClickListener itemListener=new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // Stores the URI returned by takePhoto so the camera result handler can
                        // find the captured file.
                        srcPicFileUri = PhotoUtility.takePhoto(EditInformationActivity.this);
                        dlg.dismiss();
                        break;
                    case 1:
                        // The gallery opens only after the storage permission flow reaches
                        // startPickImage.
                        checkSDcardPermission();
                        dlg.dismiss();
                        break;
                }
                // Logs the analytics event for any item tapped, including a position with no case.
                MobclickAgent.onEvent(EditInformationActivity.this, getString(R.string.Home_User_Fill_Head));
            }
        };
        dlg = DialogUtility.showChooseDialog(EditInformationActivity.this, new String[]{
                getResources().getString(R.string.user_detail_take_photo),
                getResources().getString(R.string.user_detail_pick_image)}, itemListener);
        // Cancelling the dialog records a separate analytics event and starts no picker.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                MobclickAgent.onEvent(EditInformationActivity.this, getString(R.string.Home_User_Fill_Head_Cancel));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if(permissionHelper != null){
            // Forwards the system permission result to the helper, which then calls back into
            // onPermissionCallback.
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Dynamically requests the storage read permission
     */
    private void checkSDcardPermission() {
        // Builds a fresh helper on each gallery request and does not force acceptance, so a
        // refusal ends in a toast or a dialog rather than a repeated request.
        permissionHelper = PermissionHelper.getInstance(this, onPermissionCallback);
        permissionHelper.setForceAccepting(false).request(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void startPickImage(){
        PhotoUtility.pickImage1(EditInformationActivity.this, getResources().getString(R.string.user_detail_pick_image));
    }

    /**
     * Granted, already granted and no-permission-needed all open the picker. A plain decline shows
     * a toast. A decline that needs explanation shows a dialog and asks again. A permanent decline
     * shows a dialog that leads to the settings screen.
     */
    OnPermissionCallback onPermissionCallback = new OnPermissionCallback() {
        @Override
        public void onPermissionGranted(@NonNull String[] permissionName) {

            startPickImage();

        }

        @Override
        public void onPermissionDeclined(@NonNull String[] permissionName) {
            showToast(R.string.why_need_sdcard_permission_for_get_pic);
        }

        @Override
        public void onPermissionPreGranted(@NonNull String permissionsName) {

            startPickImage();

        }

        @Override
        public void onPermissionNeedExplanation(@NonNull final String permissionName) {

            int messageId = R.string.why_need_sdcard_permission_for_get_pic;

            final android.app.AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(EditInformationActivity.this,
                    getString(R.string.permission_request_title),
                    getString(R.string.permission_allow_prompt),
                    getString(messageId),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionHelper.requestAfterExplanation(permissionName);
                        }
                    });

            // Shows the explanation dialog only if it is not already showing.
            if (!alertDialog.isShowing())
                alertDialog.show();

        }

        @Override
        public void onPermissionReallyDeclined(@NonNull String permissionName) {

            int messageId = R.string.why_need_sdcard_permission_for_get_pic;

            final android.app.AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(EditInformationActivity.this,
                    getString(R.string.permission_request_title),
                    getString(R.string.permission_allow_prompt),
                    getString(messageId),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After a permanent decline the app cannot ask again, so the dialog's
                            // button opens the system settings screen instead.
                            permissionHelper.openSettingsScreen();
                        }
                    });

            if (!alertDialog.isShowing())
                alertDialog.show();

        }

        @Override
        public void onNoPermissionNeeded(@NonNull Object permissionName) {

            startPickImage();

        }
    };

    /**
     * receive activity call back function
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles three results: the camera and the gallery each lead to the crop activity, and
        // the crop result leads to the upload.
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored with no message.
        if (resultCode == RESULT_OK) {

            // take photo
            if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO) {
                try {
                    // Resolves the captured file from srcPicFileUri and rotates it. An empty path
                    // at either step, or an exception, ends the flow with no crop and no message.
                    String filePath = PhotoUtility.onPhotoTaken(this, srcPicFileUri);
                    if (!TextUtils.isEmpty(filePath)) {
                        filePath = PhotoUtility.rotateImage(this, filePath);
                        if (!TextUtils.isEmpty(filePath)) {
                            File takePhotoFile = new File(filePath);
                            if (takePhotoFile != null && takePhotoFile.exists()) {
                                // Asks the media scanner to index the new photo; the crop starts
                                // whether or not the file exists.
                                ImageUtils.scanPhotos(takePhotoFile, this);
                            }

                            // The crop reads srcPicFileUri as it was set when the camera was
                            // launched.
                            cropImageUriByTakePhoto();
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // pick image
            } else if (requestCode == PhotoUtility.REQUEST_PICK_IMAGE) {
                String filePath = PhotoUtility.onImagePicked(data, this);
                filePath = PhotoUtility.rotateImage(this, filePath);
                if (!TextUtils.isEmpty(filePath)) {

                    // Replaces srcPicFileUri with the picked file so that cropImageUriByTakePhoto
                    // reads the gallery image.
                    srcPicFileUri = Uri.fromFile(new File(filePath));
                    try {
                        cropImageUriByTakePhoto();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // cropped image
            } else if (requestCode == ACTIVITY_RESULT_CROPIMAGE_WITH_DATA) {
                try {
                    // The crop activity returns the cropped file's path in the same "image-path"
                    // extra that it was given.
                    String path = data.getStringExtra("image-path");
                    if (!TextUtils.isEmpty(path)) {

                        cropPicFileUri = Uri.parse(path);
                        File cropFile = new File(cropPicFileUri.getPath());
                        if (cropFile.exists()) {
                            // Decodes the file bounded by the screen width and 200dp, which keeps
                            // the bitmap uploaded below that size rather than full resolution.
                            Bitmap cropBmp = ImageUtility.getImageWithFilePathAndSize(cropPicFileUri.getPath(), DensityUtils.getScreenWidth(EditInformationActivity.this), DensityUtils.dp2px(200.0F));
                            if (cropBmp != null) {
                                uploadHeadChoiceBitmap(cropBmp, false);
                            } else {
                                Toast.makeText(EditInformationActivity.this, R.string.user_detail_input_image_fail, Toast.LENGTH_SHORT).show();
                            }
                            // Deletes the crop file once decoding has been tried, whether it
                            // succeeded or not; the upload works from the in-memory bitmap.
                            cropFile.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(EditInformationActivity.this, R.string.user_detail_input_image_fail, Toast.LENGTH_SHORT).show();

                }
            }

        }
    }

    private void cropImageUriByTakePhoto() {
        // Requests a square crop (aspect 3 by 3) with scaling enabled, and returns the result
        // under ACTIVITY_RESULT_CROPIMAGE_WITH_DATA.
        Intent intent = new Intent(EditInformationActivity.this, CropImageActivity.class);
        String filePath = srcPicFileUri.getPath();
        intent.putExtra("image-path", filePath);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);
        startActivityForResult(intent, ACTIVITY_RESULT_CROPIMAGE_WITH_DATA);
    }

    private void uploadHeadChoiceBitmap(Bitmap bitmap, final boolean isWechat) {
        // When isWechat is true, no loading view is shown or dismissed, so the upload runs without
        // blocking the screen. Here it is only called with false.
        if (!isWechat) {
            LoadingView.show(EditInformationActivity.this, this, R.string.lv_uploading_pic);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 100 written into memory; the byte array is what UploadFile sends to the
        // directory area.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        new UploadFile(UploadFile.UploadFileType.IMAGE,
                UploadFile.UploadArea.DIRECTORY,
                stream.toByteArray(),
                0,
                new OnUploadStatusListener() {
                    @Override
                    public void uploadCompleted(final boolean isSucceeded, final Guid fileId) {
                        // The upload listener may be called off the main thread, so the view and
                        // toast work is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (!isWechat) {
                                    LoadingView.dismiss();
                                }
                                if (isSucceeded) {
                                    // On success, the returned file id both becomes the avatar and
                                    // is kept as the portrait id for the next commit.
                                    LoadImage(fileId, avatar);
                                }
                                else {
                                    Toast.makeText(
                                            EditInformationActivity.this,
                                            EditInformationActivity.this.getResources().getString(R.string.lv_upload_pic_failed),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void uploadProgress(int progress) {

                    }
                });
    }

    public void LoadImage(Guid fId, ImageView pic) {

        // The view width gives the requested image size. It is 0 before layout, in which case the
        // standard portrait size is used instead. The URL asks for a square png of that size.
        int size = pic.getWidth();

        if (size == 0) {
            size = Constants.portraitSizeM;
        }

        String url = null;

        try {
            url = CollaborationHeart.getDirectoryImageHub().getImageUrl(fId, 7, size, size, "png");

            // The id is stored and wechatHead cleared only after getImageUrl returns without an
            // exception. If it throws, the previous portrait id stays and a dialog tells the user
            // the image could not be used.
            userPortraitId = fId;
            wechatHead = null;

            BOImageLoader.getInstance().DisplayImage(url, pic);

        } catch (Exception e) {
            e.printStackTrace();
            DialogUtility.showSingleButtonDialog(EditInformationActivity.this, getString(R.string.user_detail_input_image),
                    getString(R.string.user_detail_iknow));
        }
    }

    public void onCallback() {
        // Hides the keyboard before finishing so the input method does not stay open over the
        // previous screen.
        KeyboardManager.hideKeyboard(mContext);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // The back key finishes through onCallback, and the event is still passed on to the
            // superclass.
            onCallback();
        }
        return super.onKeyDown(keyCode, event);
    }
}
