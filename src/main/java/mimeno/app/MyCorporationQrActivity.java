/*
 * Shows the signed-in corporation's QR code with its name and readable id, and lets the user save
 * that card as an image or share it by email, WeChat chat or WeChat Moments. onCreate encodes the
 * corporation id into a QR bitmap, shows it, and writes it as a JPEG into the share SDK's image
 * cache, which serves as the QR-only fallback share image. The save and share buttons render the
 * whole information layout to a PNG in a background task; sharing reuses an existing PNG when one
 * is found. shareImageNotOnlyQrPath must be set before the bottom sheet opens, because the sheet's
 * handlers share whatever it holds. Share titles are built from the corporation name and cached in
 * a field.
 */
package mimeno.app;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Storage;
import android.common.StorageUtility;
import android.common.SystemUtility;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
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
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.bottomsheet.BottomSheet;
import collaboration.infrastructure.ui.bottomsheet.BottomSheetListener;
import collaboration.infrastructure.ui.explosionfield.Utils;
import collaboration.infrastructure.ui.share.ShareActionCallback;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class MyCorporationQrActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Set by createImage and left null when the corporation id is null or empty; initImagePath
	 * compresses it, so it must be built first.
	 */
	private Bitmap qrBitmap;
	private ImageView qrIv;
	private int EMAIL_TEXT = 0;
	/**
	 * Shown on screen and also used as the base name of the rendered PNG, so two corporations with
	 * different ids get different files.
	 */
	private String readAbleIdString;
	private TextView readableId;
	private TextView name;
	private String shareTitle;
	private RelativeLayout informationRl;
	/**
	 * A fixed name used both for the cached QR-only JPEG and for the staged email attachment in
	 * the temp folder.
	 */
	private String shareImageName = "share_qr_image.jpg";
	private Activity mActivity;
	/**
	 * Path of the QR-only JPEG written by initImagePath; the share flow falls back to it when no
	 * rendered card is available.
	 */
	private String shareImagePath;
	private PlatformActionListener paListener;
	/**
	 * The image the bottom sheet's three handlers send: the rendered card PNG when it exists or
	 * was just saved, otherwise shareImagePath.
	 */
	private String shareImageNotOnlyQrPath;
	private Button saveToPhone;
	private Button shareToWechat;
	/**
	 * Passed as the task's single argument and compared in onPostExecute to choose between
	 * reporting the saved path and opening the share sheet.
	 */
	private static final String SAVE_TO_PHONE = "save_to_phone";
	private static final String SHARE_TO = "share_to";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		// The SDK is initialised before any ShareSDK.getPlatform call in the share methods.
		ShareSDK.initSDK(mActivity);
		initNotificationCallback();
		initAbTitleBar();
		setAbContentView(R.layout.activity_my_corporation_qr);
		// initView runs before createImage because createImage writes into qrIv, and createImage
		// runs before initImagePath because that method compresses qrBitmap.
		initView();
		// Width and height use the same dp2px value, so the bitmap is square; if it returned 400,
		// the pixel buffer holds 400 × 400 = 160000 entries.
		createImage(DirectoryConfiguration.getCorporationId(mActivity),
				DensityUtils.dp2px(200.0F),
				DensityUtils.dp2px(200.0F));
		initImagePath();
	}

	/**
	 * On API 21 and above the white notification icon is used; the listener built here receives
	 * the result of every WeChat share.
	 */
	private void initNotificationCallback() {
		int icon = R.drawable.notification_start;
		if (Build.VERSION.SDK_INT >= 21)
			icon = R.drawable.notification_start_white;
		paListener = new ShareActionCallback(mActivity, icon,
				getString(R.string.app_name));
	}

	private void initAbTitleBar() {
		AbTitleBar titleBar = getTitleBar();
		AbTitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleText(R.string.corporation_qr);
		titleBar.setLogo(R.drawable.qr_back_selector);
		titleBar.clearRightView();
	}

	private void initView() {
		qrIv = (ImageView) findViewById(R.id.qr);
		readableId = (TextView) findViewById(R.id.readable_id);
		name = (TextView) findViewById(R.id.name);
		informationRl = (RelativeLayout)findViewById(R.id.information_rl);
		saveToPhone = (Button)findViewById(R.id.btn_save);
		shareToWechat = (Button) findViewById(R.id.btn_share);
		// The readable id is converted to text once and reused for display and for the PNG file
		// name.
		readAbleIdString = DirectoryConfiguration.getCorporationInfoReadableId(
				this).toString();
		readableId.setText(readAbleIdString);
		name.setText(DirectoryConfiguration.getCorporationInfoName(this));
		saveToPhone.setOnClickListener(this);
		shareToWechat.setOnClickListener(this);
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
	
    private BottomSheetListener bottomSheetListener = new BottomSheetListener() {
		
		@Override
		public void onSheetShown() {
			
		}
		
		@Override
		public void onSheetItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.corporation_share_email:	
				shareEmail(shareImageNotOnlyQrPath);
				break;
			case R.id.corporation_share_wechat:
				shareWechat(shareImageNotOnlyQrPath);
				break;
			case R.id.corporation_share_moments:
				shareWechatMoment(shareImageNotOnlyQrPath);
				break;
			default:
				break;
			}

		}
		
		@Override
		public void onSheetDismissed() {
						
		}
	};
	
    /**
     * Needs mounted external storage. If a PNG named after the readable id already exists under
     * the app's external files folder, only its path is reported and no rendering happens;
     * otherwise the card is rendered in the background.
     */
    private void responseToSaveToPhone(){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File tempFolder = new File(getExternalFilesDir(null) +  "/iOffice/iOffice100/pictures" + File.separator + readAbleIdString + ".png");
			if(tempFolder.exists()){
				Toast.makeText(
		                 MyCorporationQrActivity.this,
		                 getString(R.string.image_save_to) + tempFolder.getAbsolutePath(),
		                 Toast.LENGTH_LONG).show();
			}else{
				new SaveToPhoneAync().execute(SAVE_TO_PHONE);
			}
		}else{
			Toast.makeText(MyCorporationQrActivity.this, R.string.no_external_storage_cannot_save, Toast.LENGTH_SHORT).show();
		}
    }
	
	/**
	 * This check looks under the external storage root rather than the app's files folder. With no
	 * mounted storage, nothing is rendered and the QR-only cache JPEG is shared instead.
	 */
	private void responseToShareToWechat(){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File tempFolder = new File(Storage.getExternalStorageRoot(CollaborationHeart.getAppContext()) + "/iOffice/iOffice100/pictures" + File.separator + readAbleIdString + ".png");
			if(tempFolder.exists()){
				shareImageNotOnlyQrPath = tempFolder.getAbsolutePath();
				showSharingDialog();
			}else{
				new SaveToPhoneAync().execute(SHARE_TO);
			}
		}else{
			shareImageNotOnlyQrPath = shareImagePath;
			showSharingDialog();
		}
	}
	
	/**
	 * Renders informationRl (QR code, name and readable id) to a PNG. The single String argument,
	 * SAVE_TO_PHONE or SHARE_TO, decides what onPostExecute does with the result.
	 */
	class SaveToPhoneAync extends AsyncTask<String, Object, Object> {
		
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that
		 * order.
		 */
		private String action;
	
		@Override
		protected void onPreExecute() {
			LoadingView.show(MyCorporationQrActivity.this, MyCorporationQrActivity.this);
		};

		@Override
		protected Object doInBackground(String... params) {
			this.action = params[0];
			String path = null;
			// A null bitmap leaves path null, which sends onPostExecute into its failure branch.
			Bitmap bitmap = Utils.createBitmapFromView(informationRl);
			if (bitmap != null){
				path = ImageUtils.saveBitmapToLocation(readAbleIdString + ".png", bitmap);
			}
			return path;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// On failure, saving shows a failure toast, while sharing falls back to the QR-only
			// JPEG so the sheet still opens.
			if (result != null && result instanceof String) {
				String path = (String) result;
				if(SAVE_TO_PHONE.equals(action)){
					Toast.makeText(
							MyCorporationQrActivity.this,
							getString(R.string.image_save_to) + path,
							Toast.LENGTH_LONG).show();
				}else if(SHARE_TO.equals(action)){					
					shareImageNotOnlyQrPath = path;
					showSharingDialog();
				}
				
			} else {
				if(SAVE_TO_PHONE.equals(action)){
					Toast.makeText(
							MyCorporationQrActivity.this,
							getString(R.string.handle_failure),
							Toast.LENGTH_LONG).show();
				}else if(SHARE_TO.equals(action)){				
					shareImageNotOnlyQrPath = shareImagePath;
					showSharingDialog();
				}
			}
			// The loading view is dismissed on both branches, so it never stays up after the task
			// ends.
			LoadingView.dismiss();
		};

	}
	
	/**
	 * Writes qrBitmap as a JPEG at quality 100 to the share SDK's image cache under the fixed
	 * name. The file is rewritten on every onCreate, because opening a FileOutputStream truncates
	 * any existing content.
	 */
	private void initImagePath() {
		FileOutputStream outputImage = null;
		try {
			  String cachePath = com.mob.tools.utils.R.getImageCachePath(mActivity);
			  shareImagePath = cachePath + shareImageName;
			  File shareQrImage = new File(shareImagePath);;
	          if (!shareQrImage.exists())
	          {
	        	  shareQrImage.createNewFile();
	        	  outputImage = new FileOutputStream(shareQrImage);
	           }else{
	        	   outputImage = new FileOutputStream(shareQrImage);
	           }
	          // Any failure, including qrBitmap still being null, is caught below and only
	          // printed, so onCreate carries on.
	          qrBitmap.compress(Bitmap.CompressFormat.JPEG,100, outputImage);
	          outputImage.flush();
	          outputImage.close();
	      } catch (Throwable t) {
		         t.printStackTrace();
	      }finally {
			// Closing again here covers the case where an exception skipped the close above;
			// closing an already closed FileOutputStream has no effect.
			try {
				if(outputImage != null)
					outputImage.close();
			} catch (IOException e) {
	    		 e.printStackTrace();
	    	}
	      }
	}
	
	/**
	 * Does nothing for a null or empty id, leaving qrIv blank and qrBitmap null; a WriterException
	 * is only printed.
	 */
	private void createImage(Guid corporationId, int QR_WIDTH, int QR_HEIGHT) {
		try {

			if (!Guid.isNullOrEmpty(corporationId)) {
				// The payload is a sign-up link that carries the corporation id as a query
				// parameter.
				String text = "http://qr.corp.example?a=SignUp&cId=" + corporationId;
				// 需要引入zxing包
				QRCodeWriter writer = new QRCodeWriter();
				Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
				hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
				// A zero margin drops the quiet zone, so the code fills the whole bitmap edge to
				// edge.
				hints.put(EncodeHintType.MARGIN, 0);
				BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE,
						QR_WIDTH, QR_HEIGHT, hints);
				int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
				for (int y = 0; y < QR_HEIGHT; y++) {
					for (int x = 0; x < QR_WIDTH; x++) {
						if (bitMatrix.get(x, y)) {
							// Pixels are stored row by row at index y × width + x; with width 400,
							// the module at x = 3, y = 2 goes to index 803. Set modules become
							// opaque black and clear ones opaque white.
							pixels[y * QR_WIDTH + x] = 0xff000000;
						} else {
							pixels[y * QR_WIDTH + x] = 0xffffffff;
						}
					}
				}
				qrBitmap = Bitmap.createBitmap(QR_WIDTH,
						QR_HEIGHT, Bitmap.Config.ARGB_8888);
				// The stride equals the width because each row of the buffer is exactly one bitmap
				// row.
				qrBitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH,
						QR_HEIGHT);
				qrIv.setImageBitmap(qrBitmap);
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stages the image in the app's external temp folder under the fixed name before handing it to
	 * an email intent; any exception, such as a failed copy, ends in a share-failed toast.
	 */
	private void shareEmail(String newImagePath) {
		initShareTitle();
		try{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File tempFolder = new File(CollaborationHeart.getAppStorage().getExternalTempPath());
				if (!tempFolder.exists()) {
					// The folder is created on demand, so the copy below has somewhere to write.
					tempFolder.mkdirs();
				}
				File tempImg = new File(tempFolder, shareImageName);
				// If the chosen image is not already the staged file, the chosen image is
				// copied over it. Otherwise the staged file is attached as it is.
				if(!newImagePath.equals(tempImg.getAbsolutePath()))
					StorageUtility.copyFile(new File(newImagePath), tempImg);
				else{
					tempImg =new File(newImagePath);
				}
				startActivity(SystemUtility.createSendEmailContainerImageIntent(
						this, shareTitle,getString(R.string.corporation_share_content), tempImg.getAbsolutePath()));
			}else{
				Toast.makeText(MyCorporationQrActivity.this, R.string.share_failed, Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e){
			Toast.makeText(MyCorporationQrActivity.this, R.string.share_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shares to a WeChat chat as an image share; the image path decides what is sent, and
	 * paListener reports the outcome.
	 */
	private void shareWechat(String newImagePath) {
		initShareTitle();
		Wechat.ShareParams wsp = new Wechat.ShareParams();
		wsp.title = shareTitle;
		wsp.text = getString(R.string.corporation_share_content);
		wsp.url = getString(R.string.share_conncation);
		wsp.imagePath = newImagePath;
		wsp.shareType = Platform.SHARE_IMAGE;
		Platform wpf = ShareSDK.getPlatform(mActivity,
				Wechat.NAME);
		wpf.setPlatformActionListener(paListener);
		wpf.share(wsp);
	}

	/**
	 * Same as shareWechat, but targets the Moments platform with its own parameter class.
	 */
	private void shareWechatMoment(String newImagePath) {
		initShareTitle();
		WechatMoments.ShareParams wsp = new WechatMoments.ShareParams();
		wsp.title = shareTitle;
		wsp.text = getString(R.string.corporation_share_content);
		wsp.url = getString(R.string.share_conncation);
		wsp.imagePath = newImagePath;
		wsp.shareType = Platform.SHARE_IMAGE;
		Platform wpf = ShareSDK.getPlatform(mActivity,
				WechatMoments.NAME);
		wpf.setPlatformActionListener(paListener);
		wpf.share(wsp);
	}

	/**
	 * Fetches only while no title is cached. The title is set inside the repository callback, and
	 * once set it is reused for every later share.
	 */
	private void initShareTitle() {
		if(TextUtils.isEmpty(shareTitle)){
			CollaborationHeart.getDirectoryRepository().getUser(
					DirectoryConfiguration.getUserId(this),
					new DirectoryRepository.OnUserData() {
	
						@Override
						public void onSuccess(DirectoryUser entry, boolean refreshed) {
							String showCorporationName = DirectoryConfiguration
									.getCorporationInfoName(MyCorporationQrActivity.this);
							// The corporation suffix string is appended only when the name is
							// non-empty and does not already end with it, so a name that already
							// has it is left as it is.
							if (!TextUtils.isEmpty(showCorporationName)
									&& !showCorporationName.endsWith(getString(R.string.coporation))) {
								showCorporationName += getString(R.string.coporation);
							}
							// The entry is not used in the title; both branches format the
							// corporation name alone.
							if(entry != null && !TextUtils.isEmpty(entry.name)){
								shareTitle = String
										.format(getString(R.string.corporation_share_title),
												showCorporationName);
							}else{
								shareTitle = String
										.format(getString(R.string.corporation_share_title),
												showCorporationName);
							}
						}
	
						@Override
						public void onFailure() {
							// A failed lookup still yields a title built from the corporation name
							// alone.
							String showCorporationName = DirectoryConfiguration
									.getCorporationInfoName(MyCorporationQrActivity.this);
							if (!TextUtils.isEmpty(showCorporationName)
									&& !showCorporationName.endsWith(getString(R.string.coporation))) {
								showCorporationName += getString(R.string.coporation);
							}
							shareTitle = String.format(getString(R.string.corporation_share_title),
									showCorporationName);
						}
					});
		}
	}
}
