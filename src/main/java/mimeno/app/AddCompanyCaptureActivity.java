/*
 * Runs a camera QR scanner that can also decode a QR code from a picked photo, and routes each
 * decoded text by what it contains. Camera permission is requested in every onStart, and a grant
 * leads to startScan, which sets up the scanner view and beep once and then starts the camera.
 * Each decoded text beeps, vibrates and goes through analysisString to an account prompt, a
 * corporation lookup over HTTP, an activation web page or a generic fallback. A handler message
 * with what == 1 restarts the camera three seconds later unless onStop removes it first.
 */
package mimeno.app;

import android.Manifest;
import android.app.AlertDialog;
import android.common.ActionBarStyle;
import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import mimeno.app.login.GetRegisterCorporation;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.InsideWebActivity;
import collaboration.infrastructure.ui.albumutils.ImageItem;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.externaluser.HandleFailure;
import collaboration.infrastructure.ui.externaluser.HandleSuccess;
import collaboration.infrastructure.ui.externaluser.Search;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own scan delegate, as the handler callback for the delayed restart, and as the click
 * listener for the photo button.
 */
public class AddCompanyCaptureActivity extends BaseActivity implements QRCodeView.Delegate,
                                                                              Handler.Callback, View.OnClickListener {

    /**
     * Created lazily in startScan, so it stays null until camera permission is granted; onStop,
     * onDestroy and onActivityResult check for that.
     */
    private QRCodeView mQRCodeView;
    private Handler    handler;
    private boolean playBeep;        // 是否播放声音
    private boolean vibrate;         // 是否震动
    private static final float BEEP_VOLUME = 0.5f;          // 蜂鸣音量
    private static final long VIBRATE_DURATION = 200L;      // 震动时间的长度，单位即为毫秒
    private PermissionHelper permissionHelper;

    private Button          choosePhotos;
    private MediaPlayer mediaPlayer;
    private HandleSuccess   handleSuccess;
    private HandleFailure    handleFailure;
    private Search search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.add_company_scan_activity);
        // The handler is bound to the thread running onCreate, the main thread, and calls back
        // into handleMessage below, which restarts the camera.
        handler = new Handler(this);
        initAbTitleBar();
        initView();
        setListener();
    }

    private void initView() {
        choosePhotos = (Button) this.findViewById(R.id.choose_photo_btn);
    }

    private void setListener() {
        choosePhotos.setOnClickListener(this);
    }

    private void initAbTitleBar() {
        AbTitleBar abTitleBar = this.getTitleBar();
        abTitleBar = this.getTitleBar();
        abTitleBar.setTitleText(R.string.capture_title);
        abTitleBar.setLogo(R.drawable.btn_register_close_selector);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from settings or another screen re-checks the
        // permission and resumes scanning.
        checkCameraPermission();
    }

    private void startScan() {
        // The view, its delegate and the beep/vibrate setup happen once; later calls only restart
        // the camera and the scan rectangle.
        if (mQRCodeView == null) {
            mQRCodeView = (ZXingView) findViewById(R.id.zxingview);
            mQRCodeView.setDelegate(this);
            playBeep = true;
            AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
            // The beep is turned off in any ringer mode other than normal; vibration is enabled
            // regardless of the ringer mode.
            if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                playBeep = false;
            }
            initBeepSound();
            vibrate = true;
        }
        mQRCodeView.startCamera();
        mQRCodeView.startSpotAndShowRect();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
        int[] grantResults) {
        // Forwards the system result so the helper can call back into the OnPermissionCallback set
        // up in checkCameraPermission.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void checkCameraPermission() {
        // The helper and its callback are built once and reused across onStart calls. Grant,
        // pre-grant and no-permission-needed all start the scan, while a plain decline only shows
        // a toast.
        if (permissionHelper == null) {
            permissionHelper = PermissionHelper.getInstance(this, new OnPermissionCallback() {
                @Override
                public void onPermissionGranted(@NonNull String[] permissionName) {
                    startScan();
                }

                @Override
                public void onPermissionDeclined(@NonNull String[] permissionName) {
                    showToast(R.string.why_need_camera_permission_for_scan);
                }

                @Override
                public void onPermissionPreGranted(@NonNull String permissionsName) {
                    startScan();
                }

                @Override
                public void onPermissionNeedExplanation(@NonNull String permissionName) {
                    LoadingView.dismiss();
                    // Clicking the dialog button re-requests this same permission through the
                    // helper.
                    final String[] permissionNameArray = {permissionName};
                    AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog
                            (AddCompanyCaptureActivity.this,
                            getString(R.string.permission_request_title),
                            getString(R.string.permission_allow_prompt),
                            getString(R.string.why_need_camera_permission_for_scan),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionHelper.requestAfterExplanation(permissionNameArray[0]);
                        }
                    });
                    if (alertDialog.isShowing()) {
                        return;
                    }
                    alertDialog.show();
                }

                @Override
                public void onPermissionReallyDeclined(@NonNull String permissionName) {
                    LoadingView.dismiss();
                    // On this path the dialog's button opens the settings screen rather than
                    // re-requesting the permission.
                    AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog
                            (AddCompanyCaptureActivity.this,
                            getString(R.string.permission_request_title),
                            getString(R.string.permission_allow_prompt),
                            getString(R.string.why_need_camera_permission_for_scan),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionHelper.openSettingsScreen();
                        }
                    });
                    if (alertDialog.isShowing()) {
                        return;
                    }
                    alertDialog.show();
                }

                @Override
                public void onNoPermissionNeeded(@NonNull Object permissionName) {
                    startScan();
                }
            });
        }
        permissionHelper.setForceAccepting(false).request(Manifest.permission.CAMERA);
    }

    @Override
    protected void onStop() {
        // Removing pending what == 1 messages keeps a scheduled restart from reopening the camera
        // after the activity has stopped.
        handler.removeMessages(1);
        if (mQRCodeView != null) {
            mQRCodeView.stopCamera();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mQRCodeView != null) {
            mQRCodeView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // Camera decodes and photo decodes both end in analysisResult.
        analysisResult(result);
    }

    @Override
    public void onScanQRCodeOpenCameraError() {

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only what == 1, sent by restartScan, is handled; returning false lets the Handler's own
        // handleMessage run as well.
        if (msg.what == 1) {
            try {
                mQRCodeView.startCamera();
                mQRCodeView.startSpotAndShowRect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void restartScan() {
        // Each call queues another what == 1 message, so the camera restarts 3000 ms later.
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    public void analysisResult(String result) {
        // Feedback is given even for an empty result, and a restart is scheduled whichever branch
        // analysisString takes.
        playBeepSoundAndVibrate();
        if (!TextUtils.isEmpty(result)) {
            analysisString(result);
        }
        restartScan();
    }

    private void analysisString(String readData) {

        // Matching uses case-insensitive substring checks on the whole text, not on parsed URL
        // parts. Under the first host marker, an accountname parameter means an account code.
        // Under the second, cid wins over said, and said also needs a c parameter after ? or &.
        // For example "…?said=5&c=7" under the second marker goes to dealActivation, while
        // "…?cid=x&said=5&c=7" goes to dealCorporation. Everything else falls through to
        // dealOther.
        if (readData.toLowerCase().contains("m.corp.example")) {
            if (readData.toLowerCase().contains("accountname")) {
                dealAccount(readData);
            } else {
                dealOther(readData);
            }
        } else if (readData.toLowerCase().contains("qr.corp.example")) {
            if (readData.toLowerCase().contains("cid")) {
                dealCorporation(readData);
            } else if (readData.toLowerCase().contains("said") &&
                (readData.toLowerCase().contains("&c") || readData.toLowerCase()
                    .contains("?c"))) {
                dealActivation(readData);
            } else {
                dealOther(readData);
            }
        } else {
            dealOther(readData);
        }

    }

    private void dealAccount(String readData) {
        // The whole text is lowercased before parsing, so parameter names match in any case, but
        // values also come back lowercased.
        String accountName = getUrlParamValueByName(readData.toLowerCase(), "accountName"
            .toLowerCase());
        String accountTypeStr = getUrlParamValueByName(readData.toLowerCase(), "accountType"
            .toLowerCase());
        int accountType;
        if (TextUtils.isEmpty(accountTypeStr)) {
            // A missing accountType counts as 1, and a non-numeric one falls back to dealOther.
            accountType = 1;
        }
        else {
            try {
                accountType = Integer.parseInt(accountTypeStr);
            }
            catch (NumberFormatException e) {
                dealOther(readData);
                return;
            }
        }
        // Only types 1, 10 and 30 with a non-empty name are recognised; for example accountType=20
        // goes to dealOther. A recognised account code gets only a prompt toast here.
        if (TextUtils.isEmpty(accountName) || (accountType != 1 && accountType != 10 && accountType != 30)) {
            dealOther(readData);
            return;
        }
        showToast(R.string.scan_account_qr_prompt);
        restartScan();
    }

    private void dealCorporation(String readData) {
        // The cid value is lowercased along with the rest; a value that Guid.parse rejects with
        // IllegalArgumentException is treated as ordinary text.
        String corporationIdStr = getUrlParamValueByName(readData.toLowerCase(), "cid");
        if (!TextUtils.isEmpty(corporationIdStr)) {
            Guid corporationId;
            try {
                corporationId = Guid.parse(corporationIdStr);
                getCorporationInfo(corporationId);
            } catch (IllegalArgumentException ex) {
                dealOther(readData);
            }
        } else {
            dealOther(readData);
        }

    }

    /**
     * 处理企业账号激活。
     */
    private void dealActivation(String readData) {
        String said = getUrlParamValueByName(readData.toLowerCase(), "said");
        String c = getUrlParamValueByName(readData.toLowerCase(), "c");
        // Both said and c must be non-empty; CollaborationHeart.scanActivationResult builds the
        // URL from them, and this activity finishes once the registration page is started.
        if (!TextUtils.isEmpty(said) && !TextUtils.isEmpty(c)) {
            Intent intent = new Intent(this, RegisterWebActivity.class);
            intent.putExtra("Url",
                    CollaborationHeart.scanActivationResult(said, c));
            startActivity(intent);
            finish();

        } else {
            dealOther(readData);
        }
    }

    private void dealOther(String readData) {
        // Only the first extracted URL is opened in the in-app browser, and text without any URL
        // is shown as a toast. Either way a restart is scheduled.
        List<String> containedUrlList = ShareWebActivity.extractUrls(readData);
        if (containedUrlList != null && containedUrlList.size() > 0) {
            Intent intent = new Intent(this, InsideWebActivity.class);
            intent.putExtra("Url", containedUrlList.get(0));
            startActivity(intent);
            this.restartScan();
        } else {
            Toast.makeText(getApplicationContext(), readData, Toast.LENGTH_SHORT).show();
            this.restartScan();
        }
    }

    private void getCorporationInfo(final Guid corporationId) {
        // The loading view stays up until one of the callbacks below dismisses it.
        LoadingView.show(AddCompanyCaptureActivity.this,
                AddCompanyCaptureActivity.this , R.string.scan_already_wait);
        GetRegisterCorporation item = new GetRegisterCorporation(corporationId);
        CollaborationHeart.getRegisterGlobalEngine().invokeAsync(item,
            3, true,
            new HttpEngineHandleStatusCallBack(this, R.string
                .load_corparation_filed_scan_again, true) {

                @Override
                public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean isCacheData) {
                    // A null output takes the first branch, whose null check below reports the
                    // failure.
                    GetRegisterCorporation.GetRegisterCorporationResult result = ((GetRegisterCorporation) invokeItem)
                        .getOutput();
                    // Code 0 with a corporation whose id is non-empty opens CaptureCompanyActivity
                    // with that corporation and closes the scanner. Codes -1 and -2 mean the
                    // corporation no longer exists, and any other outcome asks the user to scan
                    // again. Every branch dismisses the loading view first.
                    if (result == null || result.code == 0) {
                        if (result != null && result.corporation != null && !Guid
                            .isNullOrEmpty(result.corporation.id)) {
                            LoadingView.dismiss();
                            Intent intent = new Intent(AddCompanyCaptureActivity.this, CaptureCompanyActivity
                                .class);
                            intent.putExtra("corporation", result.corporation);
                            startActivity(intent);
                            AddCompanyCaptureActivity.this.finish();
                        } else {
                            //获取企业信息失败,请重新扫码
                            LoadingView.dismiss();
                            showToast(R.string.load_corparation_filed_scan_again);
                            restartScan();
                        }
                    } else if (result.code == -1 || result.code == -2) {
                        //此企业已不存在
                        LoadingView.dismiss();
                        showToast(R.string.corporation_not_exist);
                        restartScan();
                    } else {
                        //获取企业信息失败,请重新扫码
                        LoadingView.dismiss();
                        showToast(R.string.load_corparation_filed_scan_again);
                        restartScan();
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem invokeItem, boolean isCacheData) {
                    // This override only dismisses the loading view and reschedules the scan.
                    LoadingView.dismiss();
                    AddCompanyCaptureActivity.this.restartScan();
                }
            });
    }

    public Map<String, String> getUrlParamNameAndValue(String params) {
        // Group 1 is a ? or a run of &, group 2 is the shortest name up to the next =, and group 3
        // runs to the next &. For "?cid=ab&x=1" the map holds cid=ab and x=1. A repeated name
        // keeps its last value, and the LinkedHashMap keeps first-seen order.
        String regEx = "(\\?|&+)(.+?)=([^&]*)";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(params);
        Map<String, String> paramMap = new LinkedHashMap<>();
        while (m.find()) {
            String paramName = m.group(2);
            String paramVal = m.group(3);
            paramMap.put(paramName, paramVal);
        }
        return paramMap;
    }

    private String getUrlParamValueByName(String url, String paramName) {
        Map<String, String> urlParams = getUrlParamNameAndValue(url);
        // A missing parameter yields an empty string, never null, which callers test with
        // TextUtils.isEmpty.
        String paramValue = "";
        if (urlParams.containsKey(paramName)) {
            paramValue = urlParams.get(paramName);
        }
        return paramValue;
    }

    /**
     * 初始化蜂鸣
     */
    private void initBeepSound() {
        // Guarded so the player is created at most once, and only when the beep is enabled.
        if (playBeep && mediaPlayer == null) {
            // Play on the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
                // The descriptor can be closed as soon as setDataSource returns, and prepare is
                // synchronous, so the beep is ready to start at once.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // With a null player, playBeepSoundAndVibrate skips the sound, but vibration still
                // works.
                mediaPlayer = null;
            }
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer
            .OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * 播放蜂鸣声并震动
     */
    protected void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }

        if (vibrate) {
            // Vibration runs for VIBRATE_DURATION, 200 ms, whenever startScan has enabled it.
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first image selected in the picker started in onClick is decoded.
        if (resultCode == RESULT_OK && requestCode == PhotoUtility.REQUEST_SELECT_PHOTOS) {
            List<ImageItem> resultList = (List<ImageItem>) data
                    .getSerializableExtra("selectedImageItem");
            if (resultList != null && resultList.size() > 0) {
                String imageUrl = resultList.get(0).imagePath;
                if (!TextUtils.isEmpty(imageUrl)) {
                    // The image is decoded on the shared thread pool so the main thread stays
                    // responsive; the result returns through MyAsyncTask.onPostExecute.
                    new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
                }
            }
        }
        // The scan rectangle is shown again whether or not a photo was picked.
        if (mQRCodeView != null) {
            mQRCodeView.showScanRect();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.choose_photo_btn){
            // The chosen image comes back through onActivityResult.
            PhotoUtility.pickImage(this, getString(R.string.pick_image),
                    ActionBarStyle.iTask ,true, false);
        }
    }

    /**
     * Decodes a QR code from a picked image in the background.
     */
    class MyAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String imageUrl = params[0];

            // Runs off the main thread; an empty or null result is handled in onPostExecute.
            return QRCodeDecoder.syncDecodeQRCode(imageUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            // Back on the main thread, an empty result shows a toast and schedules no restart,
            // while a decoded text takes the same path as a camera scan.
            if (TextUtils.isEmpty(result)) {
                showToast(R.string.no_qrcode);
            } else {
                analysisResult(result);
            }
        }
    }
}
