/*
 * An activity that loads one directory user's profile, lets the user edit its text fields and
 * replace the avatar, and submits the result. onCreate restores any pending photo URIs and
 * resolves the user id. It then builds the title bar and views and starts two async requests: one
 * decides whether the tech-level row is shown, the other fills the fields and the shared user
 * object. An avatar tap goes from camera or gallery through onActivityResult to the crop screen.
 * The cropped image is then uploaded by changeCover, which stores the new portrait id on user.
 * Submitting validates the fields, copies them into user and sends them with updateUser; leaving
 * goes through onback, which asks for confirmation when anything changed.
 */
package collaboration.infrastructure.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.FormatValidation;
import android.common.Guid;
import android.common.ImageUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.entity.PreferencesMap;
import mimeno.common.invokeitems.PostUserPreferencesExtendInvokeItem;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.hubs.OnUploadStatusListener;
import collaboration.infrastructure.hubs.UploadFile;
import collaboration.infrastructure.invokeitems.GetUserCorporationSummary;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.invokeitems.UpdateUserDetail;
import collaboration.infrastructure.ui.andbase.AbConstant;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.crop.cropimage.CropImageActivity;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 个人详情编辑界面
 */
public class UserDetailEditActivity extends BaseActivity {

    /**
     * Selects the file name prefix and extension chosen in getOutputMediaFile.
     */
    public final static int MEDIA_TYPE_IMAGE = 1;
    public final static int MEDIA_TYPE_VIDEO = 2;

    /**
     * Only ever set to true, by a successful avatar upload or by onback finding a changed field;
     * once set, every later exit through onback asks for confirmation.
     */
    private boolean isBackDialog;//判断是否返回
    /**
     * Set in getUser's success callback when the account has administrator rights and the user's
     * name matches the local part of their email.
     */
    private boolean isCnameEnable;//判断中文名是否可编辑
    /**
     * Read from LoginConfiguration in editViewUsable, which runs after initData has started the
     * requests, and consulted when the user detail arrives.
     */
    private boolean hasAdministrators;//是否有权限

    /**
     * From the "isSystem" intent extra. When true, the logo is not set, the Chinese name is not
     * pre-filled, and the back key does not go through onback.
     */
    private boolean isSystem;

    /**
     * The photo source chooser, kept so that its item click handler can dismiss it.
     */
    private Dialog dlg;

    private AbTitleBar abTitleBar;

    private EditText etCname;//中文名
    private EditText etEmail;//邮箱
    private EditText etEname;//英文名
    private EditText etMobile;//移动电话
    private EditText etPhone;//办公电话
    private EditText etPost;//职位

    private LinearLayout llTechLevel;
    private EditText etTechLevel;// 技术等级
    private LinearLayout llSignature;
    private EditText etSignature;// 情绪签名

    private BitmapMemoryImageView avatar;//用户头像
    /**
     * Written to the saved instance state and restored in onCreate, so onActivityResult can still
     * find the photo if the activity is recreated while another app is in front.
     */
    private Uri srcPicFileUri;/** 捕获照片的路径 */
    private Uri cropPicFileUri;/** 截切照片的路径 */
    private Guid _userId;

    /**
     * Request code for the crop screen; onActivityResult tells its result apart from
     * PhotoUtility's codes by this value.
     */
    private final int
            ACTIVITY_RESULT_CROPIMAGE_WITH_DATA = 1007
            ;
    /**
     * Created in checkSDcardPermission and null until the first gallery pick, which is why
     * onRequestPermissionsResult checks it.
     */
    private PermissionHelper permissionHelper;
    private Context mContext;

    /**
     * Granted, pre-granted and not-needed outcomes all open the gallery. A decline only shows a
     * toast. A needed explanation shows a dialog whose button asks again, and a permanent decline
     * shows one that opens the app settings screen.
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
            String alertMessage = getString(R.string.why_need_sdcard_permission_for_get_pic);
            AlertDialog dialog = PermissionAlterDialogFactory.getAlertDialog(UserDetailEditActivity.this,
                    getString(R.string.permission_request_title),
                    getString(R.string.permission_allow_prompt),
                    alertMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionHelper.requestAfterExplanation(permissionName);
                        }
                    });
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        public void onPermissionReallyDeclined(@NonNull String permissionName) {
            String alertMessage = getString(R.string.why_need_sdcard_permission_for_get_pic);
            AlertDialog dialog = PermissionAlterDialogFactory.getAlertDialog(UserDetailEditActivity.this,
                    getString(R.string.permission_request_title),
                    getString(R.string.permission_allow_prompt),
                    alertMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionHelper.openSettingsScreen();
                        }
                    });
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        public void onNoPermissionNeeded(@NonNull Object permissionName) {
            startPickImage();
        }
    };


    /**
     * Before any view work, the user id must be known: it comes from the "UserId" extra or,
     * without it, from the encoded authority of the intent's data URI, so one of the two must be
     * present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both are assigned before super.onCreate, so they are already set while the base class
        // creates itself.
        mPageName = "UserDetailEditActivity";
        mContext = this;
        super.onCreate(savedInstanceState);

        // The URIs were saved as bare paths, so Uri.parse gives path-only URIs; later code only
        // calls getPath on them.
        if (savedInstanceState != null) {
            String strSrcPicFile = savedInstanceState.getString("srcPicFileUri");
            if (!TextUtils.isEmpty(strSrcPicFile))
                srcPicFileUri = Uri.parse(strSrcPicFile);
            String strCropPicFile = savedInstanceState.getString("cropPicFileUri");
            if (!TextUtils.isEmpty(strCropPicFile))
                cropPicFileUri = Uri.parse(strCropPicFile);
        }

        Intent it = getIntent();
        if(it.hasExtra("UserId")) {
            _userId = (Guid)it.getExtras().get("UserId");
        }
        else {
            Uri uri = getIntent().getData();
            _userId = Guid.parse(uri.getEncodedAuthority());
        }
        isSystem = getIntent().getBooleanExtra("isSystem",false);
        // The layout must be in place before initActionBar and initView look up the title bar and
        // views, and initData uses those views.
        setAbContentView(R.layout.activity_personal_details);

        initActionBar();
        initView();
        initData();
        editViewUsable();
    }

    /**
     * Only caches the administrator flag; it does not change whether any field is editable.
     */
    private void editViewUsable() {
        hasAdministrators = LoginConfiguration.getHasAdministrators(this);
    }

    private void initView() {
        etCname = (EditText) this.findViewById(R.id.personal_cname);
        etEmail = (EditText) this.findViewById(R.id.personal_email);
        etEname = (EditText) this.findViewById(R.id.personal_ename);
        etMobile = (EditText) this.findViewById(R.id.personal_mobile);
        etPhone = (EditText) this.findViewById(R.id.personal_phone);
        etPost = (EditText) this.findViewById(R.id.personal_post);
        llTechLevel = (LinearLayout) this.findViewById(R.id.ll_tech_level);
        etTechLevel = (EditText) this.findViewById(R.id.et_tech_level);
        llSignature = (LinearLayout) this.findViewById(R.id.ll_signature);
        etSignature = (EditText) this.findViewById(R.id.et_signature);

        avatar = (BitmapMemoryImageView) this.findViewById(R.id.personal_avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Shifts the zero-based row to match the cases: row 0 (take photo) becomes
                        // case 1, row 1 (pick image) becomes case 2.
                        position++;
                        switch (position) {
                            // takePhoto returns the URI the camera writes to, kept for the
                            // REQUEST_TAKE_PHOTO branch of onActivityResult.
                            case 1:
                                // 点击执行拍照
                                srcPicFileUri = PhotoUtility.takePhoto(UserDetailEditActivity.this);
                                dlg.dismiss();
                                break;

                            // The gallery pick does not start here; it starts from
                            // onPermissionCallback once storage access is settled.
                            case 2:
                                //点击执行从相册选取
                                checkSDcardPermission();
                                dlg.dismiss();
                                break;

                            default:
                                break;
                        }
                        // Logs the analytics event for any row click, including positions outside
                        // the two cases.
                        MobclickAgent.onEvent(UserDetailEditActivity.this, getString(R.string.Home_User_Fill_Head));
                    }
                };
                dlg = DialogUtility.showChooseDialog(UserDetailEditActivity.this, new String[]{getResources().getString(R.string.user_detail_take_photo), getResources().getString(R.string.user_detail_pick_image)}, listener);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        MobclickAgent.onEvent(UserDetailEditActivity.this, getString(R.string.Home_User_Fill_Head_Cancel));
                    }
                });
            }
        });

    }

    // Permission check.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the result to the helper, which reports it through onPermissionCallback.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds a new helper on each pick and requests READ_EXTERNAL_STORAGE; the outcome arrives in
     * onPermissionCallback.
     */
    private void checkSDcardPermission() {
        permissionHelper = PermissionHelper.getInstance(this, onPermissionCallback);
        permissionHelper.setForceAccepting(false)
                .request(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void startPickImage() {
        PhotoUtility.pickImage1(this, getResources().getString(R.string.user_detail_pick_image));
    }

    /**
     * Builds the title bar: the added text view on the right submits the form, and the logo acts
     * as the back button.
     */
    private void initActionBar() {
        abTitleBar = this.getTitleBar();
        TextView message = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        message.setLayoutParams(params);
        message.setText(R.string.edit_user_ok);
        message.setTextColor(getResources().getColor(R.color.directory));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        message.setPadding(0, 0, DensityUtils.dp2px(18), 0);
        if (!isSystem) {
            abTitleBar.setLogo(R.drawable.btn_iface_selector);
        }
        abTitleBar.setLogoLine(R.drawable.actionbar_line);
        abTitleBar.setTitleText(this.getResources().getString(R.string.edit_user_title));
        abTitleBar.setTitleBarBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_iface_bg));
        abTitleBar.addRightView(message);
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap that isFastDoubleClick reports as following the previous one too
                // closely, so one press does not submit twice.
                if (!AbConstant.isFastDoubleClick()) {
                    MobclickAgent.onEvent(UserDetailEditActivity.this, getString(R.string.Home_User_Fill_Finish));
                    String cname = etCname.getText().toString().trim();
                    String ename = etEname.getText().toString().trim();
                    String mobile = etMobile.getText().toString().trim();
                    String post = etPost.getText().toString().trim();
                    String phone = etPhone.getText().toString().trim();
                    String email = etEmail.getText().toString().trim();
                    String signature = etSignature.getText().toString().trim();
                    String techLevel = etTechLevel.getText().toString().trim();
                    // Email and office phone may be left empty, but a non-empty value must pass the
                    // format check.
                    // The checks run in order and only the first failing one is reported.
                    if (!TextUtils.isEmpty(email) && !FormatValidation.isEmail(email)) {
                        Toast.makeText(UserDetailEditActivity.this, R.string.user_detail_email_incorrect, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(cname)) {
                        Toast.makeText(UserDetailEditActivity.this, R.string.user_detail_input_china_name, Toast.LENGTH_SHORT).show();
                    }
                    else if (!FormatValidation.isMobile(mobile)) {
                        // Unlike email and office phone, mobile has no empty exemption, so every
                        // value must pass isMobile.
                        DialogUtility.showSingleButtonDialog(UserDetailEditActivity.this, R.string.user_detail_input_phone_title, UserDetailEditActivity.this.getString(R.string.user_detail_input_mobile), UserDetailEditActivity.this.getString(R.string.user_detail_iknow));
                    }
                    else if(!TextUtils.isEmpty(phone) && !FormatValidation.isPhoneNumberLowMatchingDegree(phone)){
                        DialogUtility.showSingleButtonDialog(UserDetailEditActivity.this, R.string.user_detail_input_mobile_title, UserDetailEditActivity.this.getString(R.string.user_detail_input_mobile), UserDetailEditActivity.this.getString(R.string.user_detail_iknow));
                    }
                    else {
                        // The fields are copied into the same object getUser loaded. If the
                        // request then fails and the user leaves, onback finds no text
                        // differences, because user already holds the edited values.
                        if (user != null) {
                            user.name = cname;
                            user.englishName = ename;
                            user.mobile = mobile;
                            user.officeTel = phone;
                            user.email = email;
                            user.title = post;
                            user.techLevel = techLevel;
                            user.emotionSignature = signature;
                        }
                        // The result is set before the request starts; if user is null, updateUser
                        // only shows a failure toast.
                        Intent intent = new Intent();
                        UserDetailEditActivity.this.setResult(RESULT_OK, intent);
                        updateUser(user);
                    }
                }
            }
        });
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onback();
            }
        });
        // In system mode, until the "userHasUpdatedUserInfo" preference is true, the logo and its
        // divider are hidden, so the title bar offers no way back. The flag is set by the first
        // successful updateUser.
        if(isSystem && CollaborationHeart.getUserPreferencesMap(this) != null && !CollaborationHeart.getUserPreferencesMap(this).getBoolean("userHasUpdatedUserInfo")){
            abTitleBar.getLogoView().setVisibility(View.INVISIBLE);
            abTitleBar.getLogoLineView().setVisibility(View.INVISIBLE);
        }
    }

    private void initData() {
        // The signature row appears only when the edited user is the logged-in user.
        if(DirectoryConfiguration.getUserId(this).equals(_userId)){
            llSignature.setVisibility(View.VISIBLE);
        }else{
            llSignature.setVisibility(View.GONE);
        }
        // Both requests run at once, and each shows and dismisses LoadingView on its own.
        getUserIsAdmin();
        getUser(_userId);
    }

    private void getUserIsAdmin() {
        LoadingView.show(this, this, R.string.cube_ptr_refreshing);
        // Asks about the logged-in account in the current corporation, not the edited user; the
        // tech-level row is shown only if that account is an admin.
        GetUserCorporationSummary sendInvokeItem = new GetUserCorporationSummary(
                DirectoryConfiguration.getCorporationId(this),
                LoginConfiguration.getAccountType(this),
                LoginConfiguration.getAccountName(this));
        HttpEngine engine = CollaborationHeart.getDirectoryEngineInstance();
        if (engine != null) {
            engine.invokeAsync(sendInvokeItem, 3, true, getUserCorporationSummaryCallBack);
        }
    }

    HttpEngineCallback getUserCorporationSummaryCallBack = new HttpEngineCallback() {
        @Override
        public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
            LoadingView.dismiss();
            GetUserCorporationSummary item = (GetUserCorporationSummary) invokeItem;
            GetUserCorporationSummary.GetUserCorporationSummaryResult result = item.getOutput();
            // A non-zero code, a missing summary, or IsAdmin false all hide the tech-level row.
            if (result.code == 0) {
                GetUserCorporationSummary.UserCorporationSummary userCorporationSummary = result.userCorporationSummary;
                if (userCorporationSummary != null) {
                    if (userCorporationSummary.IsAdmin) {
                        llTechLevel.setVisibility(View.VISIBLE);
                    } else {
                        llTechLevel.setVisibility(View.GONE);
                    }
                } else {
                    llTechLevel.setVisibility(View.GONE);
                }
            } else {
                llTechLevel.setVisibility(View.GONE);
            }
        }

        @Override
        public void handleFailure(HttpInvokeItem item, boolean isCache) {
            // A failed cache read keeps the loading view up; only a non-cache failure dismisses it
            // and hides the row.
            if (isCache) {
                LoadingView.show(mContext, (BaseActivity) mContext);
            } else {
                LoadingView.dismiss();
                llTechLevel.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Filled by getUser's success callback and null until then. Submit, changeCover and onback all
     * read and change this one object.
     */
    private DirectoryUser user;

    private void getUser(Guid userId) {

        // The loading view is dismissed on success, on a non-cache failure, or at once when no
        // engine is available.
        LoadingView.show(this, this);
        GetUserDetail item = new GetUserDetail(userId);
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine != null) {
            engine.invokeAsync(item, 4, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                    LoadingView.dismiss();
                    GetUserDetail result = (GetUserDetail) invokeItem;
                    user = result.getOutput();
                    if (user != null) {
                        // In system mode the Chinese name stays blank, so the user must type one
                        // before the non-empty check on submit passes.
                        if(!isSystem) {
                            etCname.setText(user.name);
                        }
                            etEname.setText(user.englishName);
                            etMobile.setText(user.mobile);
                            etPhone.setText(user.officeTel);
                            etEmail.setText(user.email);
                            etPost.setText(user.title);
                            etTechLevel.setText(user.techLevel);
                            etSignature.setText(user.emotionSignature);

                        if (hasAdministrators && !TextUtils.isEmpty(user.email)) {
                            int index = user.email.indexOf("@");
                            if (index != -1) {
                                String emailPrefix = user.email.substring(0, index);
                                if (user.name.equalsIgnoreCase(emailPrefix)) {
                                    isCnameEnable = true;
                                }
                            }
                        }
                        // getWidth is 0 before layout; the 100dp fallback is used then, and the
                        // same value sets both requested dimensions, giving a square image.
                        int width = avatar.getWidth();
                        if (width == 0) {
                            width = DensityUtils.dp2px(100);
                        }
                        String headurl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, width, width, "png");
                        BOImageLoader.getInstance().DisplayImage(headurl, avatar);
                    }

                }

                @Override
                public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
                    // A cache failure leaves the loading view up; a network failure dismisses it
                    // and keeps the fields as they are.
                    if (!isCache) {
                        LoadingView.dismiss();
                    }
                }
            });
        } else {
            LoadingView.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // getPath drops the scheme, so only the file path survives recreation.
        if (srcPicFileUri != null)
            outState.putString("srcPicFileUri", srcPicFileUri.getPath());
        if (cropPicFileUri != null)
            outState.putString("cropPicFileUri", cropPicFileUri.getPath());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results from the camera, gallery or crop screen are ignored, leaving the
        // current avatar as it is.
        if (resultCode == RESULT_OK) {
            // REQUEST_TAKE_PHOTO is the camera result and REQUEST_PICK_IMAGE the gallery pick; both
            // paths lead to the crop screen, whose result comes back as
            // ACTIVITY_RESULT_CROPIMAGE_WITH_DATA.
            if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO) {
                try {
                    // onPhotoTaken turns the camera URI into a file path, and rotateImage may
                    // return a different path. An empty path at either step stops the flow before
                    // the crop screen.
                    String filePath = PhotoUtility.onPhotoTaken(this, srcPicFileUri);
                    if(!TextUtils.isEmpty(filePath)){
                        filePath = PhotoUtility.rotateImage(this, filePath);
                        if(!TextUtils.isEmpty(filePath)) {
                            File takePhotoFile = new File(filePath);
                            // Registers the photo with the media store so it shows up in the
                            // gallery.
                            if (takePhotoFile != null && takePhotoFile.exists()) {
                                //当前文件夹中插入图片文件的图片
                                ImageUtils.scanPhotos(takePhotoFile, this);
                            }
                            // The crop screen reads srcPicFileUri, the URI given to the camera,
                            // not filePath.
                            cropImageUriByTakePhoto();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == PhotoUtility.REQUEST_PICK_IMAGE) {
                String filePath = PhotoUtility.onImagePicked(data, this);
                // The picked path is passed through rotateImage before being checked for
                // emptiness.
                filePath = PhotoUtility.rotateImage(this, filePath);
                if(!TextUtils.isEmpty(filePath)) {
                    // Replacing srcPicFileUri is what makes the crop screen open the picked image.
                    srcPicFileUri = Uri.fromFile(new File(filePath));
                    try {
                        cropImageUriByTakePhoto();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else if (requestCode == ACTIVITY_RESULT_CROPIMAGE_WITH_DATA) {
                try {
                    // The crop screen returns the cropped file's path in the "image-path" extra,
                    // the same key cropImageUriByTakePhoto uses to send the source path.
                    String path = data.getStringExtra("image-path");
                    if(!TextUtils.isEmpty(path)) {
                        cropPicFileUri = Uri.parse(path);
                        File file = new File(cropPicFileUri.getPath());
                        if (file.exists()) {
                            // Decodes the file bounded by the screen width and 200dp, then
                            // compresses it as JPEG at quality 100 for upload.
                            Bitmap photo = ImageUtility.getImageWithFilePathAndSize(cropPicFileUri.getPath(), DensityUtils.getScreenWidth(this), DensityUtils.dp2px(200));
                            if (photo != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                // 上传裁切后的照片
                                changeCover(baos.toByteArray());
                            } else {
                                Toast.makeText(this, R.string.user_detail_input_image_fail, Toast.LENGTH_SHORT).show();
                            }
                            // The cropped file is deleted once it has been read, whether or not
                            // decoding succeeded.
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    // Any exception in this branch, such as a missing extra, ends in the same
                    // failure toast as a failed decode.
                    e.printStackTrace();
                    Toast.makeText(this, R.string.user_detail_input_image_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Uploads the image bytes as a directory image. The new portrait id is only stored on user
     * here; it reaches the server when the form is submitted.
     */
    public void changeCover(final byte[] imageBytes) {
        LoadingView.show(this, this);
        new UploadFile(UploadFile.UploadFileType.IMAGE, UploadFile.UploadArea.DIRECTORY, imageBytes, 0, new OnUploadStatusListener() {
            @Override
            public void uploadCompleted(final boolean isSucceeded, final Guid fileId) {
                //上传完成更新界面
                UserDetailEditActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If user has not loaded, the portraitId assignment throws and the catch
                        // shows the failure dialog, although the new image is already displayed.
                        if (isSucceeded) {
                            int width = avatar.getWidth();
                            if (width == 0) {
                                width = DensityUtils.dp2px(100);
                            }
                            try {
                                String headurl = CollaborationHeart.getDirectoryImageHub().getImageUrl(fileId, 7, width, width, "png");
                                BOImageLoader.getInstance().DisplayImage(headurl, avatar);
                                user.portraitId = fileId;
                                // Marks the profile as changed so leaving without submitting asks
                                // for confirmation.
                                isBackDialog = true;
                                //从本地数据库删除该用户的缓存
                                CollaborationHeart.getDirectoryRepository().deleteUser(user.id);
                            } catch (Exception e) {
                                e.printStackTrace();
                                DialogUtility.showSingleButtonDialog(UserDetailEditActivity.this, UserDetailEditActivity.this.getString(R.string.user_detail_input_image), UserDetailEditActivity.this.getString(R.string.user_detail_iknow));

                            }
                        } else {
                            // A failed upload only shows a toast; user and the displayed avatar
                            // stay unchanged.
                            Toast.makeText(UserDetailEditActivity.this, UserDetailEditActivity.this.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Called directly on the callback's thread, outside the posted runnable, so it can
                // run before the UI update does.
                LoadingView.dismiss();
            }

            @Override
            public void uploadProgress(int progress) {

            }
        });
    }

    /**
     * 提交更新后的用户信息，并更新本地常用联系人
     */
    private void updateUser(final DirectoryUser user) {
        // Shows the loading view, sends the whole user object, and on success updates the local
        // frequent contacts, marks the first-update preference and closes with RESULT_OK.
        LoadingView.show(this, this, R.string.update_user_info);
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        // A null user, meaning the detail never loaded, or a missing engine skips the request and
        // only shows a failure toast.
        if (user != null && engine != null) {
            UpdateUserDetail item = new UpdateUserDetail(user);
            engine.invokeAsync(item, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                    // The result is handled inside runOnUiThread because it touches the views,
                    // Toasts and the activity's finish.
                    UserDetailEditActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // 数据库更新
                            CollaborationHeart.getDirectoryRepository().updateFrequentUsers(user);
                            Toast.makeText(UserDetailEditActivity.this, UserDetailEditActivity.this.getResources().getString(R.string.user_detail_update_ok), Toast.LENGTH_LONG).show();

                            LoadingView.dismiss();
                            // The flag is written and posted only on the first successful save;
                            // later saves find it true and skip this block.
                            PreferencesMap preferencesMap = CollaborationHeart.getUserPreferencesMap(UserDetailEditActivity.this);
                            if(preferencesMap != null && !preferencesMap.getBoolean("userHasUpdatedUserInfo")){
                                preferencesMap.putBoolean("userHasUpdatedUserInfo",true);
                                CollaborationHeart.setUserPreferencesMap(UserDetailEditActivity.this,preferencesMap);
                                try {
                                    JSONObject obj = new JSONObject();
                                    // The whole preferences map is posted under the "Preferences"
                                    // key with a null callback, so its outcome is not checked, and
                                    // any JSON error is only logged.
                                    obj.putOpt("Preferences",new JSONObject(preferencesMap));
                                    PostUserPreferencesExtendInvokeItem item = new PostUserPreferencesExtendInvokeItem(DirectoryConfiguration.getUserId(CollaborationHeart.getAppContext()), obj);
                                    HttpEngine httpEngine = CollaborationHeart.getDirectoryEngineInstance();
                                    if (httpEngine != null) {
                                        httpEngine.invokeAsync(item, 3, true, null);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Finishing here also ends the system-mode flow, whose title bar has
                            // no back logo until this flag is set.
                            Intent intent = new Intent();
                            UserDetailEditActivity.this.setResult(RESULT_OK, intent);
                            UserDetailEditActivity.this.finish();

                        }
                    });
                }

                @Override
                public void handleFailure(HttpInvokeItem invokeItem, final boolean isCache) {
                    UserDetailEditActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a non-cache failure shows the dialog; the activity stays open,
                            // so the user can submit again.
                            if (!isCache) {
                                LoadingView.dismiss();
                                DialogUtility.showSingleButtonDialog(UserDetailEditActivity.this, UserDetailEditActivity.this.getString(R.string.user_detail_update_fail), UserDetailEditActivity.this.getString(R.string.user_detail_enter));
                            }
                        }
                    });
                }
            });
        } else {
            LoadingView.dismiss();
            Toast.makeText(this, this.getResources().getString(R.string.update_personal_info_failed), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Leaves the screen, asking first if anything changed: each trimmed field is compared with
     * user in turn, and the chain stops at the first difference.
     */
    private void onback() {
        String cname = etCname.getText().toString().trim();
        String ename = etEname.getText().toString().trim();
        String mobile = etMobile.getText().toString().trim();
        String post = etPost.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String signature = etSignature.getText().toString().trim();
        String techLevel = etTechLevel.getText().toString().trim();
        // Null fields on user count as changes: an empty English name field gives "".equals(null),
        // which is false, so the confirmation dialog appears.
        if (user != null) {
            if (!cname.equals(user.name)) {
                isBackDialog = true;
            } else if (!ename.equals(user.englishName)) {
                isBackDialog = true;
            } else if (!mobile.equals(user.mobile)) {
                isBackDialog = true;
            } else if (!post.equals(user.title)) {
                isBackDialog = true;
            } else if (!phone.equals(user.officeTel)) {
                isBackDialog = true;
            } else if (!email.equals(user.email)) {
                isBackDialog = true;
            } else if (!signature.equals(user.emotionSignature)) {
                isBackDialog = true;
            } else if (!techLevel.equals(user.techLevel)) {
                isBackDialog = true;
            }
        }
        // Confirming finishes with result code 1, which equals Activity.RESULT_FIRST_USER, not
        // RESULT_OK; the cancel button keeps the screen open.
        if (isBackDialog) {
            DialogUtility.showPositiveNegativeAlertDialog(this, R.string.user_comfirm_submit_back_dialog_message, R.string.user_comfirm_submit_back_dialog_yes, R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    UserDetailEditActivity.this.setResult(1);
                    UserDetailEditActivity.this.finish();
                }
            });
        } else {
            UserDetailEditActivity.this.setResult(1);
            UserDetailEditActivity.this.finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Every back press logs the analytics event. In system mode the method returns false
        // without calling super; other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MobclickAgent.onEvent(this, getString(R.string.Home_User_Fill_Back));
            // Outside system mode the back press is consumed here and routed through onback's
            // change check.
            if (!isSystem) {
                onback();
                result = true;
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * 创建用于保存照片或视频的文件
     */
    private static File getOutputMediaFile(int type) {

        // Returns a file in a "MyCameraApp" folder under the public Pictures directory. The result
        // is null if the folder cannot be created or the type is neither constant.
        File mediaFile = null;

        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                "MyCameraApp");

        // An existing folder is used as is; mkdirs runs only when the folder is missing.
        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {

            // The timestamp has one-second resolution, so two calls in the same second produce the
            // same file name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            if (type == MEDIA_TYPE_IMAGE) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                        "IMG_" + timeStamp + ".jpg");
            } else if (type == MEDIA_TYPE_VIDEO) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                        "VID_" + timeStamp + ".mp4");
            }

        }
        return mediaFile;
    }

    private void cropImageUriByTakePhoto() {
        // Requires srcPicFileUri to be set. It comes from takePhoto, from the gallery branch, or
        // from the saved state after recreation.
        Intent intent = new Intent(this, CropImageActivity.class);
        String imagePath = srcPicFileUri.getPath();
        intent.putExtra("image-path", imagePath);
        intent.putExtra("scale", true);
        //设置宽高比例
        intent.putExtra("aspectX", 3);
        // Equal X and Y ratios make the crop square, matching the square size requested for the
        // avatar image.
        intent.putExtra("aspectY", 3);
        // The cropped file's path comes back in the ACTIVITY_RESULT_CROPIMAGE_WITH_DATA branch of
        // onActivityResult.
        startActivityForResult(intent, ACTIVITY_RESULT_CROPIMAGE_WITH_DATA);

    }

}
