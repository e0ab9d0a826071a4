/*
 * Composes and publishes a moment made of text with emoji, images that are picked or taken, and an
 * optional audio record. Tapping publish uploads every image at once; each finished upload marks
 * its SentFile as sent, and the last one lets the record upload (if any) and then createMoment
 * post the moment with the JSON array of image guids. When the share box is checked,
 * sendYammerMessage posts the text first and calls createMoment on a success code.
 * imageFilePathList is the shared state read by the grid adapter, the upload list and the saved
 * instance state. Picker, camera, viewer, recorder and login screens report back through
 * onActivityResult, keyed by request code.
 */
package mimeno.momentgarden.ui;

import android.app.Activity;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.ImageUtility;
import android.common.StorageUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.momentgarden.invokeitems.moment.CreateMoment;
import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.module.MomentType;
import mimeno.momentgarden.ui.adapter.ImageGridAdapter;
import mimeno.momentgarden.ui.view.KeyboardHandledLayout;
import mimeno.momentgarden.ui.view.MyGridView;

import collaboration.common.PhotoOperation;
import collaboration.common.emoji.Emoji;
import collaboration.common.emoji.EmojiAdapter;
import collaboration.common.emoji.OnEmojiSelectedListener;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.hubs.OnUploadStatusListener;
import collaboration.infrastructure.hubs.UploadFile;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.albumutils.ImageItem;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.yammer.invokeitems.SendYammerMessage;
import com.garmedor.yammer.ui.YammerApplication;
import com.garmedor.yammer.ui.YammerWebLoginActivity;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class NewMomentActivity extends BaseActivity {

	/**
	 * Request codes for startActivityForResult; onActivityResult tells them apart from the
	 * PhotoUtility picker and camera codes.
	 */
	private static final int RECORD_RESULT = 10000;
	private static final int WATCH_RESULT = 10001;
	/**
	 * SEND_YAMMER_MESSAGE retries the send once the login screen returns, while SHARE_YAMMER only
	 * checks whether a token now exists.
	 */
	private static final int SEND_YAMMER_MESSAGE = 1210;
	private static final int SHARE_YAMMER = 1408;

	private Activity mActivity;
	private EditText editMessage;
	private TextView submit;
	/**
	 * One above the allowed length: text of 1001 characters or more is cut back to max_length - 1
	 * = 1000, and the input container gets the same 1000 cap.
	 */
	private int max_length = 1001;
	private MyGridView imageGrid;
	private LinearLayout indexGroup;
	private CheckBox shareToYammer;
	private RelativeLayout rl_yammer;
	private Dialog dlg;

	// keyboard

	private KeyboardHandledLayout inputContainer;
	private EmojiAdapter emojiAdapter;
	private ViewPager emojiPager;
	private ImageGridAdapter imageGridAdapter;
	/**
	 * A copy of the last picker result, which the result loop iterates over.
	 */
	private ArrayList<ImageItem> pickedImageItems;;
	/**
	 * Static, so the camera output uri outlives this instance within the process until the
	 * REQUEST_TAKE_PHOTO result reads it.
	 */
	private static Uri imageUri;
	/**
	 * After a WATCH_RESULT it holds the picker items in the order of imageFilePathList, looked up
	 * through itemMap.
	 */
	private ArrayList<ImageItem> selectedImageItem;
	/**
	 * Passed to PhotoUtility.pickImage; it grows with each picker or camera result and is reset to
	 * the returned list size after viewing.
	 */
	private int selectedCount;
	/**
	 * Local paths of all attached images, and the one list behind the grid, the upload list and
	 * the saved state.
	 */
	private ArrayList<String> imageFilePathList = new ArrayList<String>();
	/**
	 * Built by initMoment; text, imageList and audio are filled in only just before the create
	 * request.
	 */
	private Moment momentEntity;
	/**
	 * Guids of uploaded images, appended in the order the uploads complete.
	 */
	private ArrayList<Guid> sentImageGuid = new ArrayList<Guid>();
	/**
	 * One entry per image with an isSent flag; updateAndCheckAndSent scans it to find out when
	 * every upload is done.
	 */
	private ArrayList<SentFile> sentFiles;

	/**
	 * An empty string means no record, and every check uses TextUtils.isEmpty.
	 */
	private String recordPath = "";
	private int recordMilliSecondCount;

	private PhotoOperation photoOperation;
	private View imgTempView;

	private MediaPlayer mediaPlayer;

	/**
	 * Limits the re-login detour after a 501 from the message send to one attempt.
	 */
	private int failedCount = 0;
	/**
	 * False between onPause and onResume, while dispatchTouchEvent swallows every touch.
	 */
	private boolean canOperating;

	/**
	 * Maps a final local image path to its picker item so that selectedImageItem can be rebuilt
	 * after viewing.
	 */
	private HashMap<String, ImageItem> itemMap = new HashMap<String, ImageItem>();

	/**
	 * The recorder returns its file path and duration under RECORD_RESULT.
	 */
	View.OnClickListener startRecord = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(NewMomentActivity.this, RecordActivity.class);
			startActivityForResult(intent, RECORD_RESULT);
		}
	};

	View.OnClickListener chooseImageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			chooseImage();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before anything else, so the WATCH_RESULT branch finds a list even when no
		// picker result has come back.
		selectedImageItem = new ArrayList<ImageItem>();
		super.onCreate(savedInstanceState);
		mActivity = this;
		photoOperation = new PhotoOperation(this);
		setAbContentView(R.layout.new_moment_view);
		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText(R.string.action_new_moment);
		mAbTitleBar.setLogo(R.drawable.btn_ispace_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setTitleBarBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_ispace_bg));
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pressedBack();
			}
		});

		momentEntity = initMoment(this);
		selectedCount = 0;

		// The publish button is a plain TextView placed on the right of the title bar;
		// checkBlankMoment enables or disables it.
		submit = new TextView(this);
		submit.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		submit.setText(R.string.publish);
		submit.setTextColor((Color.parseColor("#FE8432")));
		submit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		submit.setPadding(0, 0, DensityUtils.dp2px(18), 0);

		mAbTitleBar.clearRightView();
		mAbTitleBar.addRightView(submit);

		emojiPager = (ViewPager) findViewById(R.id.emoji_list);
		indexGroup = (LinearLayout) findViewById(R.id.points_view);
		imageGrid = (MyGridView) findViewById(R.id.images);
		shareToYammer = (CheckBox) findViewById(R.id.yammer_cb_icon);
		rl_yammer = (RelativeLayout) findViewById(R.id.rl_yammer);
		imgTempView = findViewById(R.id.add_image_temp_view);

		imgTempView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				chooseImage();
			}
		});
		findViewById(R.id.add_record_view).setOnClickListener(startRecord);

		// The share row is shown only for an O365 login.
		if (!LoginConfiguration.isO365Login(mActivity)){
			shareToYammer.setVisibility(View.GONE);
			rl_yammer.setVisibility(View.GONE);
		}
		editMessage = (EditText) findViewById(R.id.moment_message);
		editMessage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the field brings the emoji toolbar back; returning false still lets the
				// EditText place the cursor and open the keyboard.
				inputContainer.showToolBar();
                /*
                 * 让父类disallow touch事件，这样就将该事件传递给子类处理了
                 */
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While the adapter is not full, the last cell is the add tile; any other cell
				// opens the pager viewer at that position, and the viewer returns the remaining
				// paths under WATCH_RESULT.
				if (position == imageGridAdapter.getCount() - 1 && !imageGridAdapter.isFull) {
					chooseImage();
				} else {
					Intent intent = CollaborationIntentCenter
						.createImagePagerIntent(NewMomentActivity.this, imageFilePathList, position);
					startActivityForResult(intent, WATCH_RESULT);
				}
			}
		});

		// Cells are 50dp, which matches the height formula in refreshImageGridView.
		imageGridAdapter = new ImageGridAdapter(this, DensityUtils.dp2px(50));
		imageGrid.setAdapter(imageGridAdapter);

		// Nothing has been added to the list yet, so this shows the add tile; the same check runs
		// again at the end once the intent and saved state have filled it.
		if (imageFilePathList.size() <= 0) {
			imageGrid.setVisibility(View.GONE);
			imgTempView.setVisibility(View.VISIBLE);
		} else {
			imageGrid.setVisibility(View.VISIBLE);
			imgTempView.setVisibility(View.GONE);
		}

		shareToYammer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking the box with no stored token opens the login page; if there is still no
				// token on return, the SHARE_YAMMER branch unchecks the box.
				if (shareToYammer.isChecked()
					&& (DirectoryConfiguration.getYammerAccessToken(mActivity) == null || DirectoryConfiguration.getYammerAccessToken(mActivity)
						.length() <= 0)) {// 未登录yammer
					Intent intent = new Intent(NewMomentActivity.this, YammerWebLoginActivity.class);
					startActivityForResult(intent, SHARE_YAMMER);
				}
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ignores a second quick tap so one press cannot start two publish chains.
				if (Utils.isFastDoubleClick()) {
					return;
				}
				// There is nothing to publish when there are no images, no record and the trimmed
				// text is blank.
				if (imageFilePathList.size() <= 0 && TextUtils.isEmpty(recordPath) && TextUtils.isEmpty(editMessage.getText().toString().trim())) {
					return;
				}
				// The loading dialog stays up across the whole upload and create chain; cancelling
				// it finishes the activity without waiting for the requests.
				LoadingView.show(NewMomentActivity.this, NewMomentActivity.this, R.string.add_comment_loading);

				if(LoadingView.getMyDialog()!=null){
					LoadingView.getMyDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							if(mActivity!=null){
								LoadingView.dismiss();
								mActivity.finish();
							}
						}
					});
				}

				if (imageFilePathList.size() <= 0) { // 没有新增图片，直接上传record
					if (!TextUtils.isEmpty(recordPath)) {
						uploadRecord(new SentFile(recordPath, false), recordMilliSecondCount);
					} else {
						if (shareToYammer.isChecked()) { // 分享到yammer
							sendYammerMessage();
						} else {
							createMoment();
						}
					}
				} else { // 有新增图片
					// sentImageGuid is reset so guids from an earlier failed attempt are not sent
					// again; every upload starts here, and the last to complete drives the next
					// step.
					sentFiles = generateSentFileList();
					sentImageGuid = new ArrayList<Guid>();
					if (sentFiles != null && sentFiles.size() > 0) {
						for (SentFile sentFile : sentFiles) {
							uploadImages(sentFile);
						}
					}
				}

			}
		});

		// The pager shows only the first emoji group, laid out from the screen width.
		int screenWidth = DensityUtils.getScreenWidth(this);
		emojiAdapter = new EmojiAdapter(this, true);
		emojiAdapter.initialize(screenWidth, 0, Emoji.emojiGroups.get(0), new OnEmojiSelectedListener() {
			@Override
			public void onEmojiSelected(Emoji emoji) {
				if (!TextUtils.isEmpty(emoji.text)) {
					// Inserts " [text] " at the cursor and moves the cursor past it; for "ab" with
					// the cursor at 1 and emoji text "smile", the result is "a [smile] b" with the
					// cursor at 1 + 9 = 10. Because setText runs the TextWatcher, the length cap
					// also applies here.
					int index = editMessage.getSelectionStart();
					String text = editMessage.getText().toString();
					String startString = text.substring(0, index);
					String endString = text.substring(index, text.length());
					String emojiText = " [" + emoji.text + "] ";
					editMessage.setText(startString + emojiText + endString);
					editMessage.setSelection(index + emojiText.length());
				}
			}

			@Override
			public void onEmojiDeleted() {

				// Delete removes only the one character before the cursor, not a whole bracketed
				// tag, and it does nothing at position 0.
				int index = editMessage.getSelectionStart();
				String text = editMessage.getText().toString();
				String startString = text.substring(0, index);
				String endString = text.substring(index, text.length());

				if (!TextUtils.isEmpty(startString)) {
					index -= 1;
					startString = startString.substring(0, startString.length() - 1);
					editMessage.setText(startString + endString);
					editMessage.setSelection(index);
				}

			}
		});
		emojiPager.setAdapter(emojiAdapter);
		// One dot per emoji page, redrawn on every page change.
		showIndexMark(0, emojiAdapter.getCount(), indexGroup);

		emojiPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int index) {
				showIndexMark(emojiPager.getCurrentItem(), emojiAdapter.getCount(), indexGroup);
			}
		});

		// Sets the button's starting state; the adapter exists by now, so its count is taken into
		// account.
		checkBlankMoment();

		editMessage.addTextChangedListener(new TextWatcher() {
			// A copy of the text while it is under the limit, and empty once it reaches
			// max_length.
			private String textWithinLimit;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkBlankMoment();
				if (TextUtils.isEmpty(s)) {
					textWithinLimit = "";
					return;
				}
				// A length of 1001 or more clears textWithinLimit. afterTextChanged takes that as the signal
				// to cut the text back to 1000 characters.
				if (s.length() < max_length) {
					textWithinLimit = s.toString();
				} else {
					textWithinLimit = "";
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty textWithinLimit with empty text means the field was simply cleared, so nothing is
				// truncated.
				if (TextUtils.isEmpty(textWithinLimit) && s.length() > 0) {
					// Keeps the first 1000 characters; pasting up to 1005 leaves 1000 with the
					// cursor at the end. The setText runs the watcher again at length 1000, which
					// is under the limit, so no second cut happens.
					editMessage.setText(s.subSequence(0, max_length - 1));
					editMessage.setSelection(max_length - 1);
					Toast.makeText(NewMomentActivity.this, R.string.new_moment_input_too_long, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The touch listener above reads this field only when touched, which happens after it is
		// assigned here.
		inputContainer = (KeyboardHandledLayout) findViewById(R.id.new_moment_container);

		inputContainer.init(this, editMessage);
		inputContainer.setMaxLength(max_length - 1);
		inputContainer.dismissToolbar();

		Intent intent = getIntent();
		// On a fresh start the caller may pass drawable and string resource ids; the drawable is
		// written as a JPEG at quality 100 to a temp file with a guid name and becomes the first
		// attachment. A write failure is only printed, and no image is added.
		if (intent != null && savedInstanceState == null) {
			int imageId = intent.getIntExtra("imageId", -1);
			int contentId = intent.getIntExtra("contentId", -1);
			if (imageId != -1) {
				editMessage.setText(contentId);
				Bitmap b = BitmapFactory.decodeResource(getResources(), imageId);
				File tempFolder = new File(CollaborationHeart.getUserStorage().getInternalTempPath());
				if (!tempFolder.exists()) {
					tempFolder.mkdirs();
				}
				File tempFile = new File(tempFolder, Guid.newGuid().toString());
				try {
					FileOutputStream fos = new FileOutputStream(tempFile);
					b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
					imageFilePathList.add(tempFile.getPath());
					imageGridAdapter.setData(imageFilePathList);
					imageGridAdapter.notifyDataSetChanged();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The saved paths already hold any image from the intent, which is read only on a fresh start.
		if (savedInstanceState != null) {
			// Restores the paths that onSaveInstanceState stored under the same key.
			ArrayList<String> saveList = (ArrayList<String>) savedInstanceState.getStringArrayList("SaveImageList");
			if (saveList != null && !saveList.isEmpty()) {
				imageFilePathList.addAll(saveList);
				imageGridAdapter.setData(imageFilePathList);
				imageGridAdapter.notifyDataSetChanged();
			}
		}

		// Final visibility once the intent or saved state may have added images.
		if (imageFilePathList.size() <= 0) {
			imageGrid.setVisibility(View.GONE);
			imgTempView.setVisibility(View.VISIBLE);
		} else {
			imageGrid.setVisibility(View.VISIBLE);
			imgTempView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a two-item dialog: position 0 launches the camera and keeps its uri in imageUri, and
	 * position 1 opens the multi-picker with selectedCount; both close the dialog, and the results
	 * come back in onActivityResult.
	 */
	private void chooseImage() {
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					imageUri = PhotoUtility.takePhoto(NewMomentActivity.this);
					dlg.dismiss();
					break;
				case 1:
					PhotoUtility.pickImage(NewMomentActivity.this, selectedCount, true);
					dlg.dismiss();
					break;
				}
			}
		};

		dlg = DialogUtility.showChooseDialog(this,
			new String[] { getResources().getString(R.string.take_photo), getResources().getString(R.string.pick_image) }, listener);


	}

	/**
	 * && binds tighter than ||, so the null check guards only the adapter clause; the button is
	 * enabled by a record, non-blank trimmed text or an adapter count above 1.
	 */
	private void checkBlankMoment() {
		submit.setEnabled(!TextUtils.isEmpty(recordPath) || !TextUtils.isEmpty(editMessage.getText().toString().trim()) || imageGridAdapter != null
			&& imageGridAdapter.getCount() > 1);
	}

	/**
	 * Empty guids for parent, audio and video, empty text and imageList, metadata "{}" and
	 * visibility true; the publish chain overwrites text, imageList and audio.
	 */
	private Moment initMoment(Context context) {
		Moment momentEntity = new Moment();
		momentEntity.ownerId = DirectoryConfiguration.getUserId(context);
		momentEntity.parentId = Guid.empty;
		momentEntity.type = MomentType.Moment;
		momentEntity.text = "";
		momentEntity.imageList = "";
		momentEntity.audio = Guid.empty;
		momentEntity.video = Guid.empty;
		momentEntity.status = 0;
		momentEntity.longitude = 0;
		momentEntity.latitude = 0;
		momentEntity.isLocationDetected = false;
		momentEntity.visibility = true;
		momentEntity.metadata = "{}";
		return momentEntity;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PhotoUtility.REQUEST_SELECT_PHOTOS) {

				// Each picked file is copied to a temp file with a guid name, and later steps work
				// on that copy; a missing file or a failed copy shows a toast and skips only that
				// item.
				selectedImageItem = (ArrayList<ImageItem>) data.getSerializableExtra("selectedImageItem");

				boolean isOrigin = data.getBooleanExtra("isOrigin", false);

				// Counts every returned item, including any that are skipped below.
				selectedCount += selectedImageItem.size();

				pickedImageItems = new ArrayList<ImageItem>(selectedImageItem);

				for (ImageItem i : pickedImageItems) {
					if (i != null && !TextUtils.isEmpty(i.imagePath)) {
						final File file = new File(i.imagePath);
						if (!file.exists()) {
							Toast.makeText(this, R.string.cannot_find_image_file, Toast.LENGTH_SHORT).show();
							continue;
						}
						String mimeType = AttachmentExtension.getMimeType(file.getName());
						File tempFolder = new File(CollaborationHeart.getUserStorage().getInternalTempPath());
						if (!tempFolder.exists()) {
							tempFolder.mkdirs();
						}
						final File tempFile = new File(tempFolder, Guid.newGuid().toString());
						boolean isCopySuccess = true;

						try {
							StorageUtility.copyFile(file, tempFile);
						} catch (IOException e) {
							e.printStackTrace();
							isCopySuccess = false;
						}

						if (!isCopySuccess) {
							Toast.makeText(this, R.string.image_process_gettakenimage_failed, Toast.LENGTH_SHORT).show();
							continue;
						}

						final ImageItem fi = i;

						// GIF copies are added as they are; other types go through photoOperation
						// with the isOrigin flag and are added, with their itemMap entry, only in
						// the success callback under the final path.
						if("image/gif".equals(mimeType)){
							imageFilePathList.add(tempFile.getAbsolutePath());
							itemMap.put(tempFile.getAbsolutePath(), i);
							refreshImageGridView();
						}else{
							photoOperation.perform(tempFile.getAbsolutePath(), false, isOrigin, new PhotoOperation.PhotoOperationDelegate() {

								@Override
								public void didFinishPhotoOperation(PhotoOperation operation, String finalFilePath, int attachmentWidth, int attachmentHeight) {
									imageFilePathList.add(finalFilePath);
									itemMap.put(finalFilePath, fi);
									refreshImageGridView();
								}

								@Override
								public void didFailedPhotoOperation(PhotoOperation operation) {
									Toast.makeText(NewMomentActivity.this, R.string.image_process_gettakenimage_failed, Toast.LENGTH_SHORT).show();
								}

							});
						}

					}
				}
			} else if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO) {
				// The camera result becomes a file path that is passed through rotateImage; an
				// empty path adds nothing. Camera photos get no itemMap entry, so after viewing
				// their selectedImageItem slot is null.
				String tempFilePath = PhotoUtility.onPhotoTaken(this, imageUri);
				tempFilePath = PhotoUtility.rotateImage(this, tempFilePath);
				//保存图片到相册
				if (!TextUtils.isEmpty(tempFilePath)) {
					File takePhotoFile = new File(tempFilePath);
					if (takePhotoFile != null && takePhotoFile.exists()) {
						ImageUtils.scanPhotos(takePhotoFile, this);
					}
					imageFilePathList.add(tempFilePath);
					selectedCount++;
					refreshImageGridView();
				}
			}else if(requestCode == WATCH_RESULT){
				ArrayList<String> imagePathList = (ArrayList<String>) data.getSerializableExtra("imagePathList");
				selectedCount =  imagePathList.size();

				if (selectedImageItem != null && imagePathList != null) {
					selectedImageItem.clear();
					imageFilePathList.clear();
					for(String path : imagePathList){
						selectedImageItem.add(itemMap.get(path.startsWith("file://") ? path.substring("file://".length()) : path));
						imageFilePathList.add(path.startsWith("file://") ? path.substring("file://".length()) : path);
					}

				}
				refreshImageGridView();

			} else if (requestCode == RECORD_RESULT) {
				// The duration in milliseconds is later sent along with the audio upload.
				recordPath = data.getStringExtra("recorderPath");
				recordMilliSecondCount = data.getIntExtra("milliSecondCount", 0);
				checkBlankMoment();
			} else if (requestCode == SEND_YAMMER_MESSAGE) {
				// Tries the send again after the login screen returns.
				sendYammerMessage();
			} else if (requestCode == SHARE_YAMMER) {
				// If there is still no token after login, the share box is unchecked.
				if (TextUtils.isEmpty(DirectoryConfiguration.getYammerAccessToken(mActivity)))
					shareToYammer.setChecked(false);
			}
		}
	}

	/**
	 * The width grows linearly from 80dp at 0 seconds to the screen width minus 170dp at 60
	 * seconds; with 780px left after the 100dp margin, 80dp = 240px and 70dp = 210px, each second
	 * adds (780 - 240 - 210) / 60 = 5.5px, so 30 seconds gives 405px.
	 */
	private int computeRecordViewLength(long seconds) {
		int screenWidth = DensityUtils.getScreenWidth(this) - DensityUtils.dp2px(100);
		int standardRecordWidth = DensityUtils.dp2px(80);
		return (int) ((1.0 * (screenWidth - standardRecordWidth - DensityUtils.dp2px(70)) / 60) * seconds + standardRecordWidth);

	}

	private void refreshImageGridView() {
		imageGridAdapter.setData(imageFilePathList);
		if (imageFilePathList.size() <= 0) {
			imageGrid.setVisibility(View.GONE);
			imgTempView.setVisibility(View.VISIBLE);
		} else {
			imageGrid.setVisibility(View.VISIBLE);
			imgTempView.setVisibility(View.GONE);
		}
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageGrid.getLayoutParams();
		// Rows of four, rounded up: 5 cells give (5 + 3) / 4 = 2 rows and a height of 2 × 50dp + 1
		// × 10dp gap + 20dp padding = 130dp.
		int numCount = (imageGridAdapter.getCount() + 3) / 4;
		if (layoutParams != null) {
			layoutParams.height = DensityUtils.dp2px(50) * numCount + (numCount - 1) * DensityUtils.dp2px(10) + DensityUtils.dp2px(20);
		}
		imageGrid.setLayoutParams(layoutParams);
		checkBlankMoment();
	}

	/**
	 * 显示当前几行表情
	 * 
	 * @param index
	 *            当前索引 0，1，2
	 * @param max
	 *            总长度
	 * @param parent
	 *            线性布局
	 */
	private void showIndexMark(int index, int max, LinearLayout parent) {
		// Clears the parent and adds max dots with fixed 10px side and 5px vertical margins; the
		// dot at index gets R.drawable.point and all others get point_selected.
		parent.removeAllViews();
		for (int i = 0; i < max; i++) {
			ImageView image = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 10;
			lp.rightMargin = 10;
			lp.topMargin = 5;
			lp.bottomMargin = 5;
			if (index == i) {
				image.setImageResource(R.drawable.point);
			} else {
				image.setImageResource(R.drawable.point_selected);
			}
			image.setLayoutParams(lp);
			parent.addView(image);
		}
	}

	/**
	 * Sends the text exactly as typed, without trimming, and sets imageList to a JSON array of the
	 * uploaded guids, which is an empty array when there were no images.
	 */
	private void createMoment() {
		if (momentEntity != null && editMessage != null) {
			momentEntity.text = editMessage.getText().toString();

			JsonWriter jsonWriter = new JsonWriter();
			jsonWriter.beginArray();
			for (Guid guid : sentImageGuid) {
				jsonWriter.value(guid);
			}
			jsonWriter.endArray();

			momentEntity.imageList = jsonWriter.close();
			CreateMoment createMoment = new CreateMoment(momentEntity);
			MomentApplication.getMomentHttpEngine().invokeAsync(createMoment, 3, true, new HttpEngineCallback() {
				@Override
				public void handleSuccess(HttpInvokeItem item, boolean isCache) {
					// dismiss loading
					LoadingView.dismiss();
					// inputContainer is null after onDestroy, so a late response only dismisses
					// the loading view. Code 0 returns RESULT_OK to the caller and closes the
					// screen; any other code shows a toast and keeps the screen so the user can
					// retry.
					if (inputContainer != null) {
						CreateMoment createMoment = (CreateMoment) item;
						HttpInvokeItem.HttpInvokeItemStandardOutput result = createMoment.getOutput();
						if(result.code == 0){
							sentImageGuid = new ArrayList<Guid>();
							inputContainer.dismissToolbar();
							Intent intent = new Intent();
							setResult(Activity.RESULT_OK, intent);
							finish();
						}else{
							Toast.makeText(NewMomentActivity.this, R.string.create_moment_failed, Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void handleFailure(HttpInvokeItem item, boolean isCache) {
					// Cache failures are ignored, and only a network failure closes the loading
					// view.
					if (!isCache) {
						LoadingView.dismiss();
						Toast.makeText(NewMomentActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	private ArrayList<SentFile> generateSentFileList() {
		ArrayList<SentFile> sentFiles = new ArrayList<NewMomentActivity.SentFile>();
		for (String filePath : imageFilePathList) {
			filePath = filePath.startsWith("file://") ? filePath.substring("file://".length()) : filePath;
			sentFiles.add(new SentFile(filePath, false));
		}
		return sentFiles;
	}

	private void uploadImages(final SentFile sentFile) {

		// getFileBytes may recompress large files. A failed upload shows a toast and closes the
		// loading view on the UI thread, and it never marks its file sent, so the chain does not
		// go on to create the moment.
		new UploadFile(UploadFile.UploadFileType.IMAGE, UploadFile.UploadArea.MOMENT_GARDEN, sentFile.getFileBytes(), 0,
			new OnUploadStatusListener() {

				@Override
				public void uploadProgress(int progressValue) {

				}

				@Override
				public void uploadCompleted(boolean isSucceed, Guid fileGuid) {
					if (isSucceed) {
						sentImageGuid.add(fileGuid);
						updateAndCheckAndSent(sentFile.path);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										NewMomentActivity.this,
										getResources().getString(R.string.create_moment_image_type_error),
										Toast.LENGTH_SHORT).show();
								LoadingView.dismiss();
							}
						});
					}
				}
			});
	}

	private void updateAndCheckAndSent(String sentFilePath) {
		// Marks every entry whose path matches, then carries on only when none is left unsent.
		for (SentFile file : sentFiles) {
			if (file.path.equals(sentFilePath))
				file.isSent = true;
		}
		boolean isCompleted = true;
		for (SentFile file : sentFiles) {
			if (!file.isSent)
				isCompleted = false;
		}
		if (isCompleted) {
			// With no record the moment is shared or created now; with a record the audio goes up
			// next, and its completion creates the moment.
			if (TextUtils.isEmpty(recordPath)) {
				if (sentFiles.size() > 0 || !TextUtils.isEmpty(editMessage.getText().toString())) {

					if (shareToYammer.isChecked()) { // 分享到yammer
						sendYammerMessage();
					} else {
						createMoment();
					}

				}
			} else {
				uploadRecord(new SentFile(recordPath, false), recordMilliSecondCount);
			}
		}
	}

	private void uploadRecord(SentFile record, int milliSecondCount) {
		// On success the returned guid becomes the moment's audio and createMoment runs directly;
		// on failure a long toast shows and the loading view closes.
		new UploadFile(UploadFile.UploadFileType.AUDIO, UploadFile.UploadArea.MOMENT_GARDEN, record.getFileBytes(), milliSecondCount,
			new OnUploadStatusListener() {
				@Override
				public void uploadProgress(int progressValue) {
				}

				@Override
				public void uploadCompleted(boolean isSucceed,
					Guid fileGuid) {
					if (isSucceed) {
						momentEntity.audio = fileGuid;
						createMoment();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										NewMomentActivity.this,
										getResources().getString(R.string.upload_record_failed),
										Toast.LENGTH_LONG).show();
								LoadingView.dismiss();
							}
						});
					}
				}
			});
	}

	@Override
	protected void onResume() {
		// Re-enables touch handling before the activity shows again.
		canOperating = true;
		inputContainer.setKeyboardInputMode();
		super.onResume();
	}

	@Override
	protected void onPause() {
		canOperating = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the views so that callbacks checking editMessage, inputContainer or mActivity for
		// null do nothing once the screen is gone.
		mActivity = null;
		editMessage = null;
		submit = null;
		imageGrid = null;
		indexGroup = null;
		dlg = null;
		inputContainer = null;
		emojiAdapter = null;
		emojiPager = null;
		imageGridAdapter = null;
		mediaPlayer = null;
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes the event, so touches do nothing while paused.
		return !canOperating ? true : super.dispatchTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {
		pressedBack();
	}

	/**
	 * Back and the title logo both ask for confirmation; confirming finishes without setting a
	 * result.
	 */
	private void pressedBack() {
		inputContainer.dismissToolbar();
		DialogUtility.showAlertDialog(NewMomentActivity.this, R.string.confrim_given_up_publish_dynamic, R.string.confirm_given_up, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the paths only when there are any; onCreate reads them back under "SaveImageList".
		if (imageFilePathList.size() > 0)
			outState.putStringArrayList("SaveImageList", imageFilePathList);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	class SentFile {
		/**
		 * A path to upload together with whether its upload has completed.
		 */
		public SentFile(String path, boolean isSent) {
			this.path = path;
			this.isSent = isSent;
		}

		public String path;
		public boolean isSent;
		public Guid id = Guid.newGuid();

		public byte[] getFileBytes() {
			byte[] buffer = StorageUtility.getFileBytes(path);

			// Files above 3145728 bytes are decoded at screen size and re-encoded as JPEG at
			// quality 100; if decoding returns null, the array returned is empty.
			if (buffer.length > 3145728) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Bitmap bitmap = ImageUtility.getImageWithFilePathAndSize(path, DensityUtils.getScreenWidth(NewMomentActivity.this),
					DensityUtils.getScreenHeight(NewMomentActivity.this));
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos); // 压缩成100%
					bitmap.recycle();
					System.gc();
				}
				buffer = baos.toByteArray();
			}

			return buffer;
		}

	}

	public void sendYammerMessage() {
		// Blank text skips the post and creates the moment directly. On success a 200 creates the
		// moment, and the loading view closes for non-cached results.
		if (editMessage != null) {
			if (!TextUtils.isEmpty(editMessage.getText())) {
				SendYammerMessage sendMessage = new SendYammerMessage(editMessage.getText().toString());
				HashMap<String, String> headers = new HashMap<String, String>();
				// Auth and content headers are set on the shared engine before every send.
				headers.put("Content-Type", "application/json;odata=verbose");
				headers.put("Authorization", "Bearer " + DirectoryConfiguration.getYammerAccessToken(mActivity));
				YammerApplication.sendYammerMessageEngine().setHeaders(headers);
				YammerApplication.sendYammerMessageEngine().invokeAsync(sendMessage, 3, true, new HttpEngineCallback() {
					public void handleSuccess(HttpInvokeItem item, boolean isCache) {
						if (item.getStatusCode() == 200) {
							createMoment();
						}
						if (!isCache) LoadingView.dismiss();
					}

					@Override
					public void handleFailure(HttpInvokeItem item, boolean isCache) {
						if (!isCache) {
							LoadingView.dismiss();
							// A 201 reported as a failure still creates the moment. A 501 opens
							// login the first time and retries on return, and after that it shows
							// a toast and creates the moment without sharing. Any other code shows
							// only a network toast.
							if (item.getStatusCode() == 201) {
								createMoment();
							} else if (item.getStatusCode() == 501) {
								if (failedCount < 1) {
									failedCount++;
									Intent intent = new Intent(NewMomentActivity.this, YammerWebLoginActivity.class);
									startActivityForResult(intent, SEND_YAMMER_MESSAGE);
								} else {
									Toast.makeText(
											mActivity,
											getResources().getString(R.string.send_yammer_failed),
											Toast.LENGTH_SHORT).show();
									createMoment();
								}
							} else {
								Toast.makeText(
										mActivity,
										getResources().getString(R.string.network_disable),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			} else {
				createMoment();
			}
		}

	}
}
