/*
 * Shows the signed-in user's QR card: a QR bitmap that encodes a link built from the account name
 * and account type, the user's name, title and company, and buttons to share by WeChat or email.
 * onCreate builds the views and starts an asynchronous user lookup. It draws the QR code
 * synchronously, then requests read-storage permission. Once that permission is granted or not
 * needed, initImagePath writes the bitmap as a JPEG to a cache path, and both share methods read
 * that path. The title bar's scan button runs the same permission flow for the camera and then
 * opens the scanner. Each permission check replaces mPermissionHelper, and
 * onRequestPermissionsResult forwards results to the latest helper.
 */
package collaboration.infrastructure.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.common.DensityUtils;
import android.common.StorageUtility;
import android.common.SystemUtility;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.wechat.friends.Wechat;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.share.ShareActionCallback;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class MyQrActivity extends BaseActivity {

    private TextView companyTv;
    private TextView nameTv;
    private TextView positionTv;
    private ImageView qrIv;
    private Button wechatBtn;
    private Button emailBtn;
    /**
     * Set by createImage; stays null when the account name is empty or encoding fails, and
     * initImagePath compresses it.
     */
    private Bitmap qrBitmap;
    /**
     * Null until the read-storage permission path has run initImagePath; both share methods read
     * it.
     */
    private String shareImagePath;
    private PermissionHelper mPermissionHelper;
    private PlatformActionListener paListener;
    private DirectoryUser directoryUser;
    private Activity mActivity;
    /**
     * Selectors passed to appendText to choose which share text to build.
     */
    private int EMAIL_TEXT = 0;
    private int WECHAT_TEXT = 1;
    /**
     * Used as the file name for both the cache image and the copy in the external temp directory.
     */
    private String shareImageName = "share_qr_image.jpg";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // ShareSDK is initialised before the share callback is created and before getPlatform is
        // called in shareWechat.
        ShareSDK.initSDK(mActivity);
        initNotificationCallback();
        initAbTitleBar();
        // The content view must be set before initView, because findViewById looks inside it.
        this.setAbContentView(R.layout.activity_my_qr);
        initView();
        initWidgetListener();
        setUserInfo();
        // Builds a square QR bitmap whose side is 200dp converted to pixels.
        createImage(LoginConfiguration.getAccountName(mActivity), DensityUtils.dp2px(200), DensityUtils.dp2px(200));
        // Runs after createImage because the granted path calls initImagePath, which compresses
        // qrBitmap; checkCameraPermission handles any single permission, and here it asks for read
        // storage.
        checkCameraPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void initNotificationCallback() {
        int logo = R.drawable.notification_start;
        // Lollipop and later use the white variant of the notification icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            logo = R.drawable.notification_start_white;
        }
        // Share results from both platforms are reported to this listener.
        paListener = new ShareActionCallback(this, logo, getString(R.string.app_name));
    }

    private void initAbTitleBar() {
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar = this.getTitleBar();

        mAbTitleBar.setTitleText(R.string.my_qr);
        mAbTitleBar.setLogo(R.drawable.qr_back_selector);

        TextView myqrButton = new TextView(this);
        myqrButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        myqrButton.setText(R.string.capture_title);
        myqrButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Right padding of 18dp keeps the label off the title bar's edge.
        myqrButton.setPadding(0, 0, DensityUtils.dp2px(18), 0);
        myqrButton.setTextColor(Color.parseColor("#1298F7"));

        myqrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the scanner goes through the camera permission flow; startQrCapture
                // runs only once the permission is granted or not needed.
                if(!Utils.isFastDoubleClick()){
                    checkCameraPermission(Manifest.permission.CAMERA);
                }
            }
        });

        mAbTitleBar.addRightView(myqrButton);

    }

    private void startQrCapture(){
        Intent i = new Intent(this, QrCaptureActivity.class);
        startActivity(i);
    }

    private void initView(){
        qrIv = (ImageView) findViewById(R.id.iv_qr);
        nameTv = (TextView) findViewById(R.id.tv_name);
        positionTv = (TextView) findViewById(R.id.tv_position);
        companyTv = (TextView) findViewById(R.id.tv_company);
        wechatBtn = (Button) findViewById(R.id.btn_share_wechat);
        emailBtn = (Button) findViewById(R.id.btn_share_email);
    }

    private void initWidgetListener(){
        wechatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Utils.isFastDoubleClick()){
                    shareWechat();
                }
            }
        });

        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Utils.isFastDoubleClick()){
                    shareEmail();
                }
            }
        });
    }

    private void shareWechat(){
        Wechat.ShareParams wsp = new Wechat.ShareParams();
        String title = "";
        // The title stays empty if the user lookup has not returned yet or the name is empty.
        if(directoryUser != null && !TextUtils.isEmpty(directoryUser.name)){
            title = String.format(getString(R.string.my_qr_email_share_title), directoryUser.name);
        }
        wsp.title = title;
        // appendText returns an empty string for WECHAT_TEXT, so the WeChat share carries no body
        // text.
        wsp.text = appendText(WECHAT_TEXT);
        wsp.url = getString(R.string.share_conncation);
        // Null if read-storage permission was never granted, since only initImagePath sets it.
        wsp.imagePath = shareImagePath;
        // Shared as an image, with the image at shareImagePath and the share link URL.
        wsp.shareType = Platform.SHARE_IMAGE;
        Platform wpf = ShareSDK.getPlatform(mActivity, Wechat.NAME);
        wpf.setPlatformActionListener(paListener);
        wpf.share(wsp);
    }

    private void shareEmail(){
        new Email.ShareParams();
        String title = "";
        if(directoryUser != null && !TextUtils.isEmpty(directoryUser.name)){
            title = String.format(getString(R.string.my_qr_email_share_title), directoryUser.name);
        }
        try {
            // Sharing by email needs mounted external storage; otherwise only a failure toast is
            // shown.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File dir = new File(CollaborationHeart.getAppStorage().getExternalTempPath());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File shareImageFile = new File(dir, shareImageName);
                // The cached image is copied into the external temp directory unless it already
                // lives there. The email intent always gets the external file. If shareImagePath
                // is still null, equals throws and the catch below shows share_failed.
                if(!shareImagePath.equals(shareImageFile.getAbsolutePath())){
                    StorageUtility.copyFile(new File(shareImagePath), shareImageFile);
                }else {
                    shareImageFile = new File(shareImagePath);
                }
                startActivity(SystemUtility.createSendEmailContainerImageIntent(this, title, appendText(EMAIL_TEXT), shareImageFile.getAbsolutePath()));
            } else {
                Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * For EMAIL_TEXT, fills the email template with name, title, email, mobile and company in that
     * order. It returns an empty string when directoryUser is still null or when the type is
     * WECHAT_TEXT.
     */
    public String appendText(int type){
        String text = "";
        if(type == EMAIL_TEXT){
            if(directoryUser != null){
                text = String.format(getResources().getString(R.string.my_qr_email_share_text),
                        isEmptyWithResult(directoryUser.name), isEmptyWithResult(directoryUser.title),
                        isEmptyWithResult(directoryUser.email), isEmptyWithResult(directoryUser.mobile), isEmptyWithResult(DirectoryConfiguration.getCorporationInfoName(mActivity)));
            }
        }else if(type == WECHAT_TEXT){

        }
        return text;
    }

    /**
     * Maps null or empty values to an empty string so the formatted email never prints "null".
     */
    private CharSequence isEmptyWithResult(CharSequence attr){
        if(TextUtils.isEmpty(attr)){
            return "";
        }
        return attr;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Null until the first permission check has run; results arriving before then are dropped.
        if (mPermissionHelper != null) {
            mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void checkCameraPermission(final String permission) {
        // A new helper is created on every call. Its callback routes by permission name:
        // READ_EXTERNAL_STORAGE leads to initImagePath, and any other permission starts the
        // scanner.
        mPermissionHelper = PermissionHelper.getInstance(this, new OnPermissionCallback() {
            @Override
            public void onPermissionGranted(@NonNull String[] permissionName) {
                // Only the first name is checked, since each call requests exactly one permission.
                if(permissionName[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    initImagePath();
                }else {
                    startQrCapture();
                }
            }

            @Override
            public void onPermissionDeclined(@NonNull String[] permissionName) {
               // A declined storage permission is silent; only the camera shows why it is needed.
               if(permissionName[0].equals(Manifest.permission.CAMERA)){
                   showToast(R.string.why_need_camera_permission_for_scan);
               }
            }

            @Override
            public void onPermissionPreGranted(@NonNull String permissionsName) {
                if(permissionsName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    initImagePath();
                }else {
                    startQrCapture();
                }
            }

            @Override
            public void onPermissionNeedExplanation(@NonNull final String permissionName) {
                LoadingView.dismiss();
                // Any permission other than the camera, including storage, is explained with the
                // default text.
                int resourceId = R.string.why_need_localtion_permission;
                if (permissionName.equals(Manifest.permission.CAMERA)) {
                    resourceId = R.string.why_need_camera_permission_for_scan;
                }
                AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(MyQrActivity.this, getString(R.string.permission_request_title),
                        getString(R.string.permission_allow_prompt),
                        getString(resourceId),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the explanation dialog repeats the request for the
                                // same permission.
                                mPermissionHelper.requestAfterExplanation(permissionName);
                            }
                        });
                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }

            @Override
            public void onPermissionReallyDeclined(@NonNull final String permissionName) {
                LoadingView.dismiss();
                int resourceId = R.string.why_need_localtion_permission;
                if (permissionName.equals(Manifest.permission.CAMERA)) {
                    resourceId = R.string.why_need_camera_permission_for_scan;
                }

                AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(MyQrActivity.this, getString(R.string.permission_request_title),
                        getString(R.string.permission_allow_prompt),
                        getString(resourceId),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After a permanent refusal, the dialog sends the user to the
                                // app's settings screen instead.
                                mPermissionHelper.openSettingsScreen();
                            }
                        });
                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }

            @Override
            public void onNoPermissionNeeded(@NonNull Object permissionName) {
                if(permissionName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    initImagePath();
                }else {
                    startQrCapture();
                }
            }
        });
        // Requests only the single permission passed in; the outcome arrives in one of the
        // callbacks above.
        mPermissionHelper.setForceAccepting(false).request(permission);
    }

    private void initImagePath(){
        FileOutputStream fos = null;
        try {
            // The file name is appended directly to the cache path that the ShareSDK tools return.
            String path = com.mob.tools.utils.R.getImageCachePath(mActivity);
                shareImagePath = path + shareImageName;
                File photoPath = new File(shareImagePath);
                // Both branches overwrite the file with a fresh JPEG at quality 100; a missing
                // file is created first.
                if (!photoPath.exists()) {
                    photoPath.createNewFile();
                    fos = new FileOutputStream(photoPath);
                    qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                }else{
                    fos = new FileOutputStream(photoPath);
                    qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                }


        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Closes the stream when an exception skipped the close inside the try block.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setUserInfo(){
        // The lookup is asynchronous, so directoryUser, name and position fill in later; the share
        // methods use whatever has arrived by the time they run.
        CollaborationHeart.getDirectoryRepository().getUser(DirectoryConfiguration.getUserId(mActivity), new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                directoryUser = user;
                if(user != null){
                    // Empty values leave the layout's default text in place.
                    if(!TextUtils.isEmpty(user.name)) nameTv.setText(user.name);
                    if(!TextUtils.isEmpty(user.title)) positionTv.setText(user.title);
                }
            }

            @Override
            public void onFailure() {
            }
        });
        // The company name comes from local configuration and is set at once, without waiting for
        // the lookup.
        companyTv.setText(DirectoryConfiguration.getCorporationInfoName(mActivity));
    }

    private void createImage(String phone,int QR_WIDTH,int QR_HEIGHT) {
        try {
            // An empty account name skips encoding, which leaves the image view blank and qrBitmap
            // null.
            if (!TextUtils
                    .isEmpty(phone) && phone.length() > 0) {
                // The account name and account type are appended to the link as query parameters
                // without URL encoding.
                String attr = "http://m.qr-share.example/?accountName=" + phone + "&accountType=" + LoginConfiguration.getAccountType(this);
                Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
                // The UTF-8 hint lets non-ASCII account names encode correctly.
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                BitMatrix bitMatrix = new QRCodeWriter().encode(attr,
                        BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
                // Pixels are stored row by row at index y * width + x; with a width of 400, pixel
                // (3, 2) lands at index 803.
                int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
                for (int y = 0; y < QR_HEIGHT; y++) {
                    for (int x = 0; x < QR_WIDTH; x++) {
                        if (bitMatrix.get(x, y)) {
                            pixels[y * QR_WIDTH + x] = Color.BLACK;
                        } else {
                            pixels[y * QR_WIDTH + x] = Color.WHITE;
                        }
                    }
                }
                qrBitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
                        Bitmap.Config.ARGB_8888);
                // Copies the whole array into the bitmap with a row stride equal to the width,
                // matching the layout filled above.
                qrBitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH,
                        QR_HEIGHT);
                qrIv.setImageBitmap(qrBitmap);
            }
        } catch (WriterException e) {
            // An encoding failure is only logged, which leaves qrBitmap null and the image view
            // empty.
            e.printStackTrace();
        }
    }

}
