/*
 * Collects a feedback message, an optional phone number and up to three images, then on submit
 * uploads a copy of the app log plus each chosen image and posts one feedback record after every
 * upload has reported back. Image paths live in imagePaths, which the grid adapter shows and which
 * survives recreation through the saved-instance bundle. Camera, picker and image-pager results
 * all update that list in onActivityResult. Submission starts one upload per file; each completion
 * callback appends to attachments and calls checkUpLoadAndCommit, which proceeds only when the
 * count equals the images plus the log. It then adds device and user details and sends the record,
 * closing the screen when the result code is zero.
 */
package mimeno.app;

import android.app.Activity;
import android.common.ActionBarStyle;
import android.common.DensityUtils;
import android.common.DeviceUtility;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.common.log.PlainLogger;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.adapter.FeedBackImageGridAdapter;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.attachment.upload.UploadAttachment;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.entity.Feedback;
import collaboration.infrastructure.invokeitems.online.AddFeedbackItem;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.albumutils.ImageItem;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.view.ExGridView;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FeedBackActivity extends BaseActivity {
	private TextView tvRightMenu;
	/**
	 * Local file paths of the chosen images, in grid order; replaced by the saved list on
	 * recreation and written back in onSaveInstanceState.
	 */
	private ArrayList<String> imagePaths = new ArrayList<String>();
	/**
	 * Filled by the upload completion callbacks and cleared at the start of each submit, so the
	 * count check in checkUpLoadAndCommit starts from zero.
	 */
	private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	/**
	 * Image cap: at this count every grid tap opens the pager, and the picker receives it as its
	 * maximum.
	 */
	private final static int MAX_SELECT_COUNT = 3;
	/**
	 * Request code for the image pager, whose result replaces the whole path list.
	 */
	private final static int WATCH_RESULT = 101;
	private FeedBackImageGridAdapter imageGridViewAdapter;
	private ExGridView imageGridView;
	private EditText etMessage;
	private EditText etPhone;
	private TextView tvLength;
	/**
	 * Read when a camera result arrives; also put in the bundle so it is still available after the
	 * activity is recreated.
	 */
	private static Uri imageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// State is restored before the views are built, so initView hands the restored paths to
		// the adapter.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
			ArrayList<String> savedPaths = savedInstanceState.getStringArrayList("imagePaths");
			if (savedPaths != null) {
				imagePaths = savedPaths;
			}
		}
		setAbContentView(R.layout.activity_feed_back);
		initAbTitleBar();
		initView();
	}

	/**
	 * initialize title
	 */
	private void initAbTitleBar() {
		AbTitleBar abTitleBar = getTitleBar();
		abTitleBar.setTitleText(R.string.question);
		abTitleBar.setLogo(R.drawable.qr_back_selector);
		// Submit button for the title bar; it starts grey but clickable, and the message watcher
		// later switches its colour and clickability with the text length.
		tvRightMenu = new TextView(this);
		tvRightMenu.setClickable(true);
		tvRightMenu.setFocusable(true);
		tvRightMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps that the double-click check flags are ignored, so a quick second tap does
				// not start another round of uploads.
				if (!Utils.isFastDoubleClick()) {
					respondsToSubmit();
				}
			}
		});
		tvRightMenu.setText(R.string.register);
		tvRightMenu.setTextColor(getResources().getColor(R.color.feedback_btn_un_commit));
		tvRightMenu.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tvRightMenu.setPadding(0, 0, DensityUtils.dp2px(18), 0);
		tvRightMenu.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		abTitleBar.addRightView(tvRightMenu);
	}

	/**
	 * initialize components
	 */
	private void initView() {
		imageGridView = (ExGridView) findViewById(R.id.image_gv);
		etMessage = (EditText) findViewById(R.id.et_message);
		tvLength = (TextView) findViewById(R.id.tv_message_length);
		etPhone = (EditText) findViewById(R.id.et_phone);

		// Every later change to imagePaths is followed by another setDate call so the grid
		// reflects it.
		imageGridViewAdapter = new FeedBackImageGridAdapter(mContext);
		imageGridViewAdapter.setDate(imagePaths);
		imageGridView.setAdapter(imageGridViewAdapter);

		imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// At the cap every position opens the pager; below it, the position equal to the
				// image count is the add tile, e.g. with two images position 2 opens the picker
				// and 0 or 1 opens the pager.
				if (imagePaths.size() >= MAX_SELECT_COUNT) {
					startImagePagerActivity(imagePaths, position);
				} else if (position == imagePaths.size()) {
					closeHideInputWindow();
					// The keyboard is hidden first, and the picker receives the current count
					// together with the cap.
					PhotoUtility.pickImage((BaseActivity) mContext, ActionBarStyle.iTask, true, imagePaths.size(), MAX_SELECT_COUNT);
				} else {
					startImagePagerActivity(imagePaths, position);
				}
			}
		});

		etMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Counter shows the current length over 500, e.g. a 12-character message reads
				// 12/500.
				tvLength.setText(etMessage.getText().length() + "/500");
				// An empty message greys out and disables submit; any text re-enables it.
				if (etMessage.getText().length() <= 0){
					tvRightMenu.setTextColor(getResources().getColor(R.color.feedback_btn_un_commit));
					tvRightMenu.setClickable(false);
				}else{
					tvRightMenu.setTextColor(getResources().getColor(R.color.feedback_btn_commit));
					tvRightMenu.setClickable(true);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (imageUri != null) {
			outState.putParcelable("imageUri", imageUri);
		}
		if (imagePaths != null) {
			outState.putStringArrayList("imagePaths", imagePaths);
		}
	}

	/**
	 * processing result
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; a cancelled camera, pager or picker result leaves
		// imagePaths unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO) {
				// Resolves the camera output from imageUri and rotates it; if the resulting path
				// is empty, nothing is added.
				String tempFilePath = PhotoUtility.onPhotoTaken(this, imageUri);
				tempFilePath = PhotoUtility.rotateImage(this, tempFilePath);
				if (!TextUtils.isEmpty(tempFilePath)) {
					File takePhotoFile = new File(tempFilePath);
					if (takePhotoFile != null && takePhotoFile.exists()) {
						ImageUtils.scanPhotos(takePhotoFile, this);
					}
					imagePaths.add(tempFilePath);
					imageGridViewAdapter.setDate(imagePaths);
				}
			} else if (requestCode == WATCH_RESULT) {

				if (data != null) {
					ArrayList<String> imageListFilePath = (ArrayList<String>) data.getSerializableExtra("imagePathList");
					if (imageListFilePath != null) {
						imagePaths.clear();
						for (String path : imageListFilePath) {
							imagePaths.add(path.startsWith("file://") ? path.substring("file://".length()) : path);
						}
					}
					imageGridViewAdapter.setDate(imagePaths);
				}
			} else if (requestCode == PhotoUtility.REQUEST_SELECT_PHOTOS) {
				if (data != null) {
					// Each picked image is rotated and appended in order; items whose rotated path
					// is empty are skipped.
					ArrayList<ImageItem> selectedImageItem = (ArrayList<ImageItem>) data.getSerializableExtra("selectedImageItem");
					if (selectedImageItem != null && !selectedImageItem.isEmpty()) {
						for (ImageItem imageItem : selectedImageItem) {
							String filePath = imageItem.imagePath;
							filePath = PhotoUtility.rotateImage(mContext, filePath);
							if (!TextUtils.isEmpty(filePath)) {
								try {
									imagePaths.add(filePath);
									imageGridViewAdapter.setDate(imagePaths);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * submit the feedback information to server.
	 */
	private void respondsToSubmit() {
		// An empty message is rejected with a toast; this also covers taps made while the button
		// is still in its initial clickable state.
		if (etMessage.getText().length() == 0) {
			Toast.makeText(mContext, R.string.feedback_content_empty, Toast.LENGTH_LONG).show();
		} else {
			// The loading view stays up until the callback in requestAddFeedback dismisses it.
			LoadingView.show(mContext, (BaseActivity) mContext);
			/* Send log */
			upLoadLogFile();
			// Clears the results of any earlier submit; the log counts as one entry, so with two
			// images the commit waits for three completions.
			attachments.clear();
			for (String imagePath : imagePaths){
				upLoadImage(imagePath);
			}
		}
	}

	/**
	 * into images browse interface
	 *
	 * @param imagePaths
	 * @param defaultPosition
	 */
	private void startImagePagerActivity(ArrayList<String> imagePaths, int defaultPosition) {
		// Opened for a result so that removals made in the pager come back under WATCH_RESULT.
		Intent intent = CollaborationIntentCenter.createImagePagerIntent(this, imagePaths, defaultPosition);
		startActivityForResult(intent, WATCH_RESULT);
	}

	private void closeHideInputWindow() {
		View view = getWindow().peekDecorView();
		KeyboardManager.hideKeyboard(mContext, view);
	}

	private void upLoadLogFile() {
		// The live log file is copied to templog.txt in external app storage, and the copy is what
		// gets uploaded.
		final String logFile = PlainLogger.instance(null).getFileAbsolutePath();
		String tempLogFile = CollaborationHeart.getAppStorage().getExternalPath("templog.txt");
		try {
			StorageUtility.copyFile(new File(logFile), new File(tempLogFile));
			File attachmentFile = new File(tempLogFile);
			Attachment attachment = new Attachment();
			attachment.name = "templog.txt";
			attachment.id = Guid.empty;
			attachment.mimeType = AttachmentExtension.getMimeType(attachment.name);
			attachment.size = attachmentFile.length();
			attachment.duration = 0;
			String url = CollaborationHeart.getRegisterGlobalEngine().getRootUrl() + "/Feedbacks/Attachments/Upload";
			// The completion callback appends the attachment whatever isSucceeded says, so a
			// failed upload still counts toward the commit check.
			UploadAttachment uploadAttachment = new UploadAttachment(url, attachmentFile, attachment, mContext, new AttachmentStatusListener() {
				@Override
				public void onPublishProgress(int progress, Attachment attachment) {
				}

				@Override
				public void completed(Attachment attachment, boolean isSucceeded) {
					attachments.add(attachment);
					checkUpLoadAndCommit();
				}

				@Override
				public void completed(Attachment attachment, boolean isSucceeded, Date date) {
				}
			});
		} catch (Exception ex) {
			// If copying or building the upload throws, only an error is logged and no log
			// attachment is added.
			Logger.error("SettingFragment", "Failed to send log.", ex);
		}
	}

	private void upLoadImage(String imagePath){
		File attachmentFile = new File(imagePath);
		Attachment attachment = new Attachment();
		attachment.name = attachmentFile.getName();
		attachment.id = Guid.empty;
		attachment.mimeType = AttachmentExtension.getMimeType(attachment.name);
		attachment.size = attachmentFile.length();
		attachment.duration = 0;
		// Same endpoint as the log upload, here joined with UrlUtility.combine rather than plain
		// string concatenation.
		String url = UrlUtility.combine(CollaborationHeart.getRegisterGlobalEngine().getRootUrl(), "Feedbacks/Attachments/Upload");
		UploadAttachment uploadAttachment = new UploadAttachment(url, attachmentFile, attachment, mContext, new AttachmentStatusListener() {
			@Override
			public void onPublishProgress(int progress, Attachment attachment) {

			}

			@Override
			public void completed(Attachment attachment, boolean isSucceeded) {
				// Like the log upload, every completion counts regardless of success and then
				// rechecks whether the feedback can be sent.
				attachments.add(attachment);
				checkUpLoadAndCommit();
			}

			@Override
			public void completed(Attachment attachment, boolean isSucceeded, Date date) {

			}
		});
	}

	private void checkUpLoadAndCommit(){
		// the log file plus every selected image
		if (attachments.size() == imagePaths.size() + 1){
			// Earlier callbacks fall through; e.g. with two images the record is built when the
			// third attachment arrives.
			final Feedback feedback = new Feedback();
			final MainApplication app = MainApplication.getInstance();
			feedback.setText(etMessage.getText().toString());
			feedback.setMobile(etPhone.getText().toString());
			feedback.setNetwork(DeviceUtility.getNetworkType(app));
			feedback.setPlatform(9);
			feedback.setDeviceNativeId(DeviceUtility.getMac());
			feedback.setHardwareInfo(DeviceUtility.getDeviceInfo());
			feedback.setOSInfo(DeviceUtility.getDeviceOsInfo());
			feedback.setClientVersion(DeviceUtility.getVersionName(app));
			feedback.setClientChannelName(DeviceUtility.getChannelName(mContext));
			feedback.setCorporationName(DirectoryConfiguration.getCorporationInfoName(mContext));
			feedback.setExtraJson(DeviceUtility.loadChannelId(app.getApplicationContext(), R.raw.vendor_id).toString());

			// The collected attachments are serialized into one JSON string carried by the record.
			JsonWriter jsonWriter = new JsonWriter();
			Attachment.serialize(jsonWriter, attachments);
			feedback.setAttachmentsJson(jsonWriter.close());

			// Looks up the current user to add email and name; on failure the feedback is still
			// sent without them, so the lookup never stops submission.
			CollaborationHeart.getDirectoryRepository().getUser(DirectoryConfiguration.getUserId(mContext), new DirectoryRepository.OnUserData() {
				@Override
				public void onSuccess(DirectoryUser directoryUser, boolean fromNetwork) {
					feedback.setAccountName(directoryUser.email);
					feedback.setUserName(directoryUser.name);
					requestAddFeedback(feedback);
				}

				@Override
				public void onFailure() {
					requestAddFeedback(feedback);
				}
			});
		}
	}

	private void requestAddFeedback(Feedback feedback){
		AddFeedbackItem addFeedbackItem = new AddFeedbackItem(feedback);
		// Success dismisses the loading view but finishes only on result code zero; any other code
		// or a failure leaves the form open for another try.
		CollaborationHeart.getRegisterGlobalEngine().invokeAsync(addFeedbackItem, 3, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
				LoadingView.dismiss();
				AddFeedbackItem.Result output = ((AddFeedbackItem) httpInvokeItem).getOutput();
				if (output.code == 0){
					Toast.makeText(mContext, R.string.feedback_upload_success, Toast.LENGTH_LONG).show();
					finish();
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
				LoadingView.dismiss();
			}
		});
	}
}
