/*
 * Shows a QR code that encodes a sign-up link for a corporation, fills in the corporation's
 * readable id and name from the directory, and lets the user save or share a picture of that card.
 * onCreate reads the intent and resolves the account type. It then starts a two-step lookup:
 * corporation services first, then GetCorporation on the returned directory engine. In the same
 * pass it renders the QR bitmap and writes it as a JPEG into the share image cache. Saving and
 * sharing both render informationRl into a PNG named after readAbleIdString through
 * SaveToPhoneAync, so the id and name appear in the picture only after the lookup has filled them
 * in. Sharing falls back to the QR-only JPEG at shareImagePath when storage is not mounted or
 * rendering fails.
 */
package mimeno.app;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.FormatValidation;
import android.common.Guid;
import android.common.Storage;
import android.common.StorageUtility;
import android.common.SystemUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetAccountUser;
import collaboration.infrastructure.invokeitems.GetCorporation;
import collaboration.infrastructure.invokeitems.LookupCorporationServices;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.bottomsheet.BottomSheet;
import collaboration.infrastructure.ui.bottomsheet.BottomSheetListener;
import collaboration.infrastructure.ui.explosionfield.Utils;
import collaboration.infrastructure.ui.share.ShareActionCallback;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.LoadingView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

public class NewCreateCorporationQrActivity extends BaseActivity implements View.OnClickListener {

    private ImageView qrIv;
    private TextView readableId;
    private TextView name;
    private Button saveToPhone;
    private Button shareToWechat;

    private Activity mActivity;
    /**
     * Set only by createImage. It stays null when corporationId is null or empty or when encoding
     * fails, and initImagePath reads it right afterwards.
     */
    private Bitmap qrBitmap;
    /**
     * Path of the JPEG that holds only the QR code, built by initImagePath; it is the fallback
     * share picture.
     */
    private String shareImagePath;
    /**
     * Picture handed to the share sheet items: the rendered information card when one is
     * available, otherwise shareImagePath. It is assigned just before each showSharingDialog call.
     */
    private String shareImageNotOnlyQrPath;
    /**
     * The same file name is used for every corporation, so each run overwrites the cached QR JPEG,
     * and shareEmail copies into a temp file of this name.
     */
    private String shareImageName = "share_qr_image.jpg";
    // 企业信息
    private String readAbleIdString;
    /**
     * Filled from GetCorporation. initShareTitle may append the corporation suffix string to it in
     * place.
     */
    private String corporationName;
    private String userName;
    /**
     * Read from the intent; it is both encoded into the QR link and used as the GetCorporation
     * key.
     */
    private Guid corporationId;
    private String accountName;
    /**
     * Ends up as 1, 10 or 30 when one of those codes or a non-empty account name arrived;
     * otherwise it keeps the intent value, -1 when absent.
     */
    private int accountType;
    /**
     * Created only after LookupCorporationServices returns a non-empty DefaultDirectoryService, so
     * getCorporationInfo must not run before that.
     */
    private HttpEngine directoryHttpEngine;
    private String directoryService;
    private String shareTitle;

    private PlatformActionListener paListener;

    private RelativeLayout informationRl;
    /**
     * Action tags passed as the single parameter of SaveToPhoneAync to choose what happens with
     * the saved path.
     */
    private static final String SAVE_TO_PHONE = "save_to_phone";
    private static final String SHARE_TO = "share_to";

    /**
     * The order matters. setAbContentView must precede initView so findViewById finds the views,
     * initView must precede createImage because createImage sets qrIv, and createImage must
     * precede initImagePath, which compresses qrBitmap. The lookup started by getData answers
     * later on callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        ShareSDK.initSDK(mActivity);
        initNotificationCallback();
        initAbTitleBar();
        this.setAbContentView(R.layout.activity_my_corporation_qr);
        getIntentData();
        initView();
        getData();
        // The QR is 200dp square converted to pixels, and the same width and height drive the
        // pixel loop in createImage.
        createImage(corporationId, DensityUtils.dp2px(200), DensityUtils.dp2px(200));
        initImagePath();
    }

    private void initNotificationCallback() {
        int icon = R.drawable.notification_start;
        // From API 21 the white variant of the notification icon is used.
        if (Build.VERSION.SDK_INT >= 21) {
            icon = R.drawable.notification_start_white;
        }
        // Receives the results of the WeChat and Moments shares started in shareWechat and
        // shareWechatMoment.
        this.paListener = new ShareActionCallback(this.mActivity, icon, getString(R.string.app_name));
    }

    private void initAbTitleBar() {
        AbTitleBar titleBar = this.getTitleBar();
        titleBar.setTitleText(R.string.corporation_qr);
        titleBar.setLogo(R.drawable.btn_register_close_selector);

        titleBar.clearRightView();
        titleBar.setLogoOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    private void getIntentData() {
        Intent intent = this.getIntent();
        // 获取企业信息
        corporationId = (Guid) intent.getSerializableExtra("CorporatioinID");
        accountName = intent.getStringExtra("AccountName");
        accountType = intent.getIntExtra("AccountType", -1);
        // These are the same codes getTypeByName produces, so a valid code from the caller skips
        // guessing from the name.
        if (accountType == 1
                || accountType == 10
                || accountType == 30) {
            // known account type, keep it
        } else if (!TextUtils.isEmpty(accountName)) {
            getTypeByName();
        }
        userName = intent.getStringExtra("UserName");
    }

    /**
     * Email is tested first, so a name that passes both checks counts as 1. A name passing only
     * the loose phone check gives 10, and anything else gives 30.
     */
    private void getTypeByName() {
        if (FormatValidation.isEmail(accountName)) {
            accountType = 1;
        } else if (FormatValidation.isPhoneNumberLowMatchingDegree(accountName)) {
            accountType = 10;
        } else {
            accountType = 30;
        }
    }

    private void initView() {
        qrIv = (ImageView) findViewById(R.id.qr);
        readableId = (TextView) findViewById(R.id.readable_id);
        informationRl = (RelativeLayout) findViewById(R.id.information_rl);
        saveToPhone = (Button) findViewById(R.id.btn_save);
        shareToWechat = (Button) findViewById(R.id.btn_share);
        name = (TextView) findViewById(R.id.name);

        // Hidden until getCorporationInfo fills them. INVISIBLE keeps their layout space, so the
        // card does not shift when they appear.
        readableId.setVisibility(View.INVISIBLE);
        name.setVisibility(View.INVISIBLE);

        saveToPhone.setOnClickListener(this);
        shareToWechat.setOnClickListener(this);
    }

    private void getData() {
        getDirectoryService();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                responseToSaveToPhone();
                break;
            case R.id.btn_share:
                responseToShareToWechat();
                break;
            default:
                break;
        }
    }

    private void showSharingDialog() {
        new BottomSheet.Builder(this, R.menu.corporation_grid_sheet).grid().setListener(bottomSheetListener).show();
    }

    /**
     * All three sheet items send the same shareImageNotOnlyQrPath, which the caller sets before
     * showing the sheet.
     */
    private BottomSheetListener bottomSheetListener = new BottomSheetListener() {
        @Override
        public void onSheetShown() {
        }

        @Override
        public void onSheetItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.corporation_share_email) {
                shareEmail(shareImageNotOnlyQrPath);
            } else if (id == R.id.corporation_share_wechat) {
                shareWechat(shareImageNotOnlyQrPath);
            } else if (id == R.id.corporation_share_moments) {
                shareWechatMoment(shareImageNotOnlyQrPath);
            }
        }

        @Override
        public void onSheetDismissed() {
        }
    };

    /**
     * Without a readable id yet, because the lookup is pending or failed, the millisecond time
     * becomes the file name. That value then stays in readAbleIdString for later saves and shares.
     */
    private void responseToSaveToPhone() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (TextUtils.isEmpty(readAbleIdString)) {
                readAbleIdString = "" + new Date().getTime();
            }
            File tempFolder = new File(Storage.getExternalStorageRoot(CollaborationHeart.getAppContext()) + "/iOffice/iOffice100/pictures" + File.separator + readAbleIdString + ".png");
            // If a PNG of that name already exists, only its path is reported and the card is not
            // rendered again.
            if (tempFolder.exists()) {
                Toast.makeText(this, getString(R.string.image_save_to) + tempFolder.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } else {
                new SaveToPhoneAync().execute(new String[]{SAVE_TO_PHONE});
            }
        } else {
            Toast.makeText(this, R.string.no_external_storage_cannot_save, Toast.LENGTH_SHORT).show();
        }
    }

    private void responseToShareToWechat() {
        // With storage mounted, an existing PNG is reused and otherwise one is rendered with
        // SHARE_TO. Without storage, the QR-only JPEG is shared instead.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File tempFolder = new File(Storage.getExternalStorageRoot(CollaborationHeart.getAppContext()) + "/iOffice/iOffice100/pictures" + File.separator + readAbleIdString + ".png");
            if (tempFolder.exists()) {
                shareImageNotOnlyQrPath = tempFolder.getAbsolutePath();
                showSharingDialog();
            } else {
                new SaveToPhoneAync().execute(new String[]{SHARE_TO});
            }
        } else {
            shareImageNotOnlyQrPath = shareImagePath;
            showSharingDialog();
        }
    }

    /**
     * Renders informationRl to a PNG named after readAbleIdString off the main thread. The single
     * parameter, SAVE_TO_PHONE or SHARE_TO, decides what happens once the path is known.
     */
    class SaveToPhoneAync extends AsyncTask<String, Object, Object> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
         */
        private String action;

        @Override
        protected void onPreExecute() {
            LoadingView.show(NewCreateCorporationQrActivity.this, NewCreateCorporationQrActivity.this);
        }

        @Override
        protected Object doInBackground(String... params) {
            action = params[0];
            String path = null;
            // A null bitmap leaves path null, which sends onPostExecute into its failure branch.
            Bitmap bitmap = Utils.createBitmapFromView(informationRl);
            if (bitmap != null) {
                path = ImageUtils.saveBitmapToLocation(readAbleIdString + ".png", bitmap);
            }
            return path;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result means rendering or saving failed. A save then shows a failure toast,
            // while a share still opens the sheet with the QR-only JPEG.
            if (result != null && result instanceof String) {
                String path = (String) result;
                if (SAVE_TO_PHONE.equals(action)) {
                    Toast.makeText(NewCreateCorporationQrActivity.this, getString(R.string.image_save_to) + path, Toast.LENGTH_LONG).show();
                } else if (SHARE_TO.equals(action)) {
                    shareImageNotOnlyQrPath = path;
                    showSharingDialog();
                }
            } else {
                if (SAVE_TO_PHONE.equals(action)) {
                    Toast.makeText(NewCreateCorporationQrActivity.this, getString(R.string.handle_failure), Toast.LENGTH_LONG).show();
                } else if (SHARE_TO.equals(action)) {
                    shareImageNotOnlyQrPath = shareImagePath;
                    showSharingDialog();
                }
            }
            // The loading view shown in onPreExecute is dismissed in every branch.
            LoadingView.dismiss();
        }


    }

    /**
     * First lookup step: asks the global engine for the services of this account, builds an
     * HttpEngine on the returned directory address and chains to getCorporationInfo. Each callback
     * here dismisses the loading view, and getCorporationInfo's callbacks dismiss it again.
     */
    private void getDirectoryService() {
        LoadingView.show(this, this, R.string.cube_ptr_refreshing);
        LookupCorporationServices invokeItem = new LookupCorporationServices(accountType, accountName);
        CollaborationHeart.getGlobalEngineInstance().invokeAsync(invokeItem, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                LookupCorporationServices.Result result = ((LookupCorporationServices) item).getOutput();
                directoryService = result.DefaultDirectoryService;
                // An empty directory service ends the chain with the invitation-failed toast, and
                // the id and name stay hidden.
                if (!TextUtils.isEmpty(directoryService)) {
                    directoryHttpEngine = new HttpEngine(directoryService, null, null);
                    getCorporationInfo();
                } else {
                    showToast(R.string.invitation_failed);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                showToast(R.string.network_disable);
            }
        });
    }

    /**
     * Second lookup step: fetches the corporation by id and reveals its id and name. Because
     * readAbleIdString is set here, saves made after this point name the PNG by the readable id.
     */
    public void getCorporationInfo() {
        GetCorporation invokeItem = new GetCorporation(corporationId);
        directoryHttpEngine.invokeAsync(invokeItem, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                DirectoryCorporation directoryCorporation = ((GetCorporation) item).getOutput();
                readableId.setVisibility(View.VISIBLE);
                name.setVisibility(View.VISIBLE);
                // Concatenation with an empty string turns readableId into text whatever its type.
                readAbleIdString = "" + directoryCorporation.readableId;
                readableId.setText(readAbleIdString);
                name.setText(directoryCorporation.name);
                corporationName = directoryCorporation.name;
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                showToast(R.string.network_disable);
            }
        });
    }

    private void getDirectoryUserInfo() {
        GetAccountUser invokeItem = new GetAccountUser(corporationId, accountName, accountType);
        directoryHttpEngine.invokeAsync(invokeItem, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                DirectoryUser directoryUser = ((GetAccountUser) item).getOutput();
                userName = directoryUser.name;
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                showToast(R.string.network_disable);
            }
        });
    }

    /**
     * Writes qrBitmap at JPEG quality 100 to the ShareSDK image cache path plus shareImageName,
     * creating the file first when it is missing; both branches then write the same bytes. Any
     * Throwable is only printed, including the one raised when qrBitmap is null because
     * createImage skipped an empty id. The finally block closes the stream when the write threw
     * before close.
     */
    private void initImagePath() {
        FileOutputStream fos = null;
        try {
            String cachePath = com.mob.tools.utils.R.getImageCachePath(mActivity);
            shareImagePath = cachePath + shareImageName;
            File shareImageFile = new File(shareImagePath);
            if (!shareImageFile.exists()) {
                shareImageFile.createNewFile();
                fos = new FileOutputStream(shareImageFile);
                qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } else {
                fos = new FileOutputStream(shareImageFile);
                qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Returns with no bitmap when the id is null or empty, and encoding errors are printed,
     * leaving qrBitmap unset. Otherwise each matrix module is mapped to an opaque black or white
     * ARGB pixel, row by row.
     */
    private void createImage(Guid corporationId, int QR_WIDTH, int QR_HEIGHT) {
        try {
            QRCodeWriter writer = new QRCodeWriter();

            if (Guid.isNullOrEmpty(corporationId)) {
                return;
            }

            // The Guid's string form is appended as the cId parameter, and this text is what a
            // scanner reads.
            String text = "http://qr.corp.example?a=SignUp&cId=" + corporationId;

            // 把输入的文本转为二维码
            Hashtable hints = new Hashtable();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // A margin of zero removes the quiet zone, so the code fills the whole requested size.
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);

            // Row-major layout. For example, with width 400 the module at x=3, y=2 lands at index
            // 2*400+3 = 803.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }
            qrBitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            qrBitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            qrIv.setImageBitmap(qrBitmap);

        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the field of the same name, so the path chosen for the sheet is what
     * gets attached. The picture is copied into the external temp folder under shareImageName
     * unless it already is that file. Any exception, such as one from the copy, shows the
     * share-failed toast.
     */
    private void shareEmail(String shareImagePath) {
        initShareTitle();
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File tempFolder = new File(CollaborationHeart.getAppStorage().getExternalTempPath());
                if (!tempFolder.exists()) {
                    tempFolder.mkdirs();
                }
                File fileTemp = new File(tempFolder, shareImageName);
                if (!shareImagePath.equals(fileTemp.getAbsolutePath())) {
                    StorageUtility.copyFile(new File(shareImagePath), fileTemp);
                } else {
                    fileTemp = new File(shareImagePath);
                }
                this.startActivity(SystemUtility.createSendEmailContainerImageIntent(this, shareTitle, getString(R.string.corporation_share_content), fileTemp.getAbsolutePath()));
            } else {
                Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the title, content text, link string and the picture at shareImagePath through the
     * ShareSDK WeChat platform; paListener receives the outcome.
     */
    private void shareWechat(String shareImagePath) {
        initShareTitle();
        Wechat.ShareParams wsp = new Wechat.ShareParams();
        wsp.title = shareTitle;
        wsp.text = getString(R.string.corporation_share_content);
        wsp.url = getString(R.string.share_conncation);
        wsp.imagePath = shareImagePath;
        // image share
        wsp.shareType = 2;
        Platform wpf = ShareSDK.getPlatform(this.mActivity, Wechat.NAME);
        wpf.setPlatformActionListener(paListener);
        wpf.share(wsp);
    }

    /**
     * Same parameters as shareWechat, sent through the Moments platform instead.
     */
    private void shareWechatMoment(String shareImagePath) {
        initShareTitle();
        WechatMoments.ShareParams wsp = new WechatMoments.ShareParams();
        wsp.title = shareTitle;
        wsp.text = getString(R.string.corporation_share_content);
        wsp.url = getString(R.string.share_conncation);
        wsp.imagePath = shareImagePath;
        // image share
        wsp.shareType = 2;
        Platform wpf = ShareSDK.getPlatform(this.mActivity, WechatMoments.NAME);
        wpf.setPlatformActionListener(paListener);
        wpf.share(wsp);
    }

    /**
     * The title is computed once and cached, so a title built before the lookup finished is kept
     * for later shares. The suffix is appended only when corporationName does not already end with
     * it. A null name is passed into String.format, which writes it as the text null.
     */
    private void initShareTitle() {
        if (TextUtils.isEmpty(shareTitle)) {
            if (!TextUtils.isEmpty(corporationName)) {
                if (!corporationName.endsWith(getString(R.string.coporation))) {
                    corporationName += getString(R.string.coporation);
                }
            }
            shareTitle = String.format(getString(R.string.corporation_share_title), corporationName);
        }
    }

    /**
     * Finishes with a custom exit animation; both the title bar logo and the back key use it.
     */
    private void back() {
        finish();
        overridePendingTransition(R.anim.push_no_anim, R.anim.push_to_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue;
        // The back key is consumed so it plays the same exit animation as the logo.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            returnValue = true;
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }
}
