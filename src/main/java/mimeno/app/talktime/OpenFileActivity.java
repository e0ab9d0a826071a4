/*
 * Shows one chat attachment handed over in the launching intent, downloads it on demand and passes
 * it to another app to open. onCreate reads the talk id and SimpleAttachment, derives the server
 * URL and local paths, then showData labels the buttons by whether the local file exists and by
 * its office type. The main button either starts DownloadAsyncTask, which streams into a temporary
 * file and copies it to the final path, or copies the file into the external temp folder and
 * launches a viewer. The isDownloading and isCancel flags are shared between UI handlers and the
 * background task, and a recall broadcast for the attachment's message closes the screen.
 */
package mimeno.app.talktime;

import android.app.AlertDialog;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.log.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.attachment.models.AttachmentStatus;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.OfficeUtil;
import collaboration.infrastructure.ui.view.NumberProgressBar;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * 查看附件(打开)界面
 */

public class OpenFileActivity extends BaseActivity implements View.OnClickListener{

	//region Key
	public static final String TALK_ID = "talk_id";
	/**
	 * Extra key for the SimpleAttachment; TALK_ID above keys the talk's Guid, and getIntentData
	 * reads both as Serializable.
	 */
	public static final String ATTACHMENT = "attachment";
	//endregion

	private AbTitleBar abTitleBar;

	/**
	 * Registered in initRefreshBroadcastReceiver and unregistered in onDestroy.
	 */
	private RefreshBroadcastReceiver broadcastReceiver;
	/**
	 * Kept as a single instance so repeated recall broadcasts reuse one dialog instead of stacking
	 * new ones.
	 */
	private AlertDialog closeDialog;

	private Guid talkId;
	private SimpleAttachment attachment;
	private String attachmentUrl;
	private String filePath;
	/**
	 * Download target: bytes land here first and are copied to filePath only after a full,
	 * uncancelled download, so the existence of filePath alone marks the attachment as downloaded.
	 */
	private String tmpDownloadFilePath;
	/**
	 * True from download start until onPostExecute handles Success or Faile; onCallback reads it
	 * to ask before leaving.
	 */
	private boolean isDownloading = false;
	/**
	 * Set from the cancel dialog on the UI thread and polled by the background read loop after
	 * each chunk.
	 */
	private boolean isCancel = false;

	private ImageView icon;
	private TextView fileName;
	private TextView fileSize;
	private Button recommendStyle;
	private Button otherStyle;

	private NumberProgressBar numberProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getIntentData must run before initUrlAndPath, which reads talkId and attachment.id, and
		// initView before showData, which fills the views.
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.open_file_activity);

		initActionBar();

		getIntentData();
		initRefreshBroadcastReceiver();
		initView();
		setListener();
		initUrlAndPath();
		showData();
	}

	@SuppressWarnings("deprecation")
	private void initActionBar(){
		abTitleBar = getTitleBar();
		abTitleBar.setLogo(R.drawable.office_close_selector);
		abTitleBar.setTitleText(R.string.file);
		abTitleBar.getTitleTextButton().setTextColor(Color.BLACK);
		abTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		abTitleBar.getTitleTextLayout().setPadding(0,0,0,0);
		abTitleBar.setTextTitleCenter();
		abTitleBar.setLogoLine(R.drawable.actionbar_line);
		abTitleBar.setBackgroundColor(getResources().getColor(R.color.white));
		// A logo click reaches onClick's logoView branch and leaves through onCallback.
		abTitleBar.getLogoView().setOnClickListener(this);
		abTitleBar.clearRightView();
	}

	private void getIntentData(){
		Intent intent = getIntent();
		talkId = (Guid)intent.getSerializableExtra(TALK_ID);
		attachment = (SimpleAttachment)intent.getSerializableExtra(ATTACHMENT);
	}

	private void initView() {
		icon = (ImageView)findViewById(R.id.icon);
		fileName = (TextView)findViewById(R.id.file_name);
		fileSize = (TextView)findViewById(R.id.file_size);
		recommendStyle = (Button)findViewById(R.id.open_with_recommend);
		otherStyle = (Button)findViewById(R.id.other_apps);

		numberProgressBar = (NumberProgressBar)findViewById(R.id.number_progress_bar);
	}

	@SuppressWarnings("deprecation")
	private void setListener(){
		recommendStyle.setOnClickListener(this);
		otherStyle.setOnClickListener(this);
	}

	private void initUrlAndPath(){
		attachmentUrl = TalkTimeApplication.getAttachmentUrl(talkId, attachment.id);
		filePath = AttachmentDirectory.getTalkTimeAttachmentPath(talkId, attachment.id.toString());
		// Sibling file of the target, e.g. a filePath ending in /abc downloads into /abc_tmp.
		tmpDownloadFilePath = filePath + "_tmp";
	}

	@SuppressWarnings("deprecation")
	private void showData() {
		File file = new File(filePath);
		boolean existFile = file.exists();
		int iconResourceId = AttachmentExtension.getTypeIconResourceId(attachment.mimeType, true);
		icon.setBackgroundResource(iconResourceId);
		fileName.setText(attachment.name);
		// Not downloaded yet: the main button becomes the download trigger and the other-apps
		// button is hidden.
		if(!existFile){
			recommendStyle.setText(getString(R.string.attachment_notdownload));
			recommendStyle.setBackgroundColor(getResources().getColor(R.color.prompt_hint_color));
			otherStyle.setVisibility(View.GONE);
		} else {
			fileSize.setText(computeFileSize(file.length()));
			recommendStyle.setBackgroundResource(R.drawable.office_word_button_selector);
			// Office types get a dedicated label and keep the other-apps button; every other type
			// gets one generic open button.
			OfficeUtil.OfficeFileType fileTypeCustom = OfficeUtil.getFileOfficeFileType(attachment.name);
			switch (fileTypeCustom) {
				case doc:
				case docx:
					recommendStyle.setText(getString(R.string.open_by_microsoft_word));
					otherStyle.setVisibility(View.VISIBLE);
					break;
				case xls:
				case xlsx:
					recommendStyle.setText(getString(R.string.open_by_microsoft_excel));
					otherStyle.setVisibility(View.VISIBLE);
					break;
				case ppt:
				case pptx:
					recommendStyle.setText(getString(R.string.open_by_microsoft_ppt));
					otherStyle.setVisibility(View.VISIBLE);
					break;
				default:
					recommendStyle.setText(getString(R.string.open_other_app));
					otherStyle.setVisibility(View.GONE);
					break;
			}
		}
	}

	/**
	 * Uses 1024 steps and at most two decimals, e.g. 1536 gives "1.5 KB" and 3145728 gives "3 MB".
	 */
	private String computeFileSize(long size) {
		DecimalFormat formatter = new DecimalFormat();
		formatter.setMaximumFractionDigits(2);
		String s;
		// The comparison is strict, so exactly 1024 bytes prints "1024 B".
		if (size > 1024) {
			float kbSize = size / 1024f;
			if (kbSize > 1024) {
				float mbSize = kbSize / 1024f;
				s = formatter.format(mbSize) + " MB";
			} else
				s = formatter.format(kbSize) + " KB";
		} else
			s = String.valueOf(size) + " B";
		return s;
	}

	/**
	 * Shared exit path for the logo, the back key and the recall dialog: asks before leaving while
	 * a download runs.
	 */
	private void onCallback(){
		if (isDownloading) {
			showDialog();
		}else{
			finish();
			overridePendingTransition(R.anim.bottom_no_animation_show, R.anim.bottom_sheet_hide);
		}
	}

	private void showDialog() {
		DialogUtility.showAlertDialog(OpenFileActivity.this, getString(R.string.cancel_download),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Re-checked because the download may have ended while the dialog was
						// open; then the activity finishes directly.
						if (isDownloading) {
							isCancel = true;
						} else {
							finish();
							overridePendingTransition(R.anim.bottom_no_animation_show, R.anim.bottom_sheet_hide);
						}
					}
				}
		);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id among the two buttons and the title bar logo.
		if(v.getId() == R.id.open_with_recommend) {
			responseToOpenWithOfficeButton();
		}else if(v.getId() == R.id.other_apps){
			responseToOpenWithOtherAppsButton();
		}else if(v.getId() == R.id.logoView){
			onCallback();
		}
	}

	/**
	 * The main button opens the file when it exists at filePath and downloads it otherwise.
	 */
	private void responseToOpenWithOfficeButton() {
		File file = new File(filePath);
		boolean existFile = file.exists();
		if (existFile) {
			openFile();
		}else {
			download();
		}
	}


	private void download(){
		// The flag keeps a second task from starting; the existence re-check only refreshes the
		// labels if the file is already there.
		if(!isDownloading) {
			File file = new File(filePath);
			boolean existFile = file.exists();
			if (existFile) {
				showData();
			}else {
				// Hiding the main button keeps it from being pressed again while the progress bar
				// runs from 0.
				numberProgressBar.setVisibility(View.VISIBLE);
				numberProgressBar.setProgress(0);
				recommendStyle.setVisibility(View.GONE);
				isDownloading = true;
				new DownloadAsyncTask().execute();
			}
		}
	}

	private void openFile() {
		// Checked because copyFile writes into the external temp folder.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			OfficeUtil.OfficeFileType fileTypeCustom = OfficeUtil.getFileOfficeFileType(attachment.name);
			// Types outside the office set go to the generic viewer chooser instead.
			if(fileTypeCustom != OfficeUtil.OfficeFileType.none){
				openWithOffice(fileTypeCustom);
			}else{
				responseToOpenWithOtherAppsButton();
			}
		}else{
			Toast.makeText(this, R.string.no_external_storage, Toast.LENGTH_SHORT).show();
		}
	}

	private void openWithOffice(OfficeUtil.OfficeFileType fileTypeCustom){
		String packageName = null;
	    String fileType = null;
		// This initial page address is kept only when no case below matches.
		String downLoadPath = "http://www.microsoft.com/china/o365consumer/products/officeandroid.html";
		switch (fileTypeCustom) {
			case doc:
				packageName = "com.microsoft.office.word";
				fileType = "application/msword";
				downLoadPath = "http://android.myapp.com/myapp/detail.htm?apkName=com.microsoft.office.word";
				break;
			case docx:
				packageName = "com.microsoft.office.word";
				fileType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
				downLoadPath = "http://android.myapp.com/myapp/detail.htm?apkName=com.microsoft.office.word";
				break;
			case xls:
				packageName = "com.microsoft.office.excel";
				fileType = "application/vnd.ms-excel";
				downLoadPath = "http://android.myapp.com/myapp/detail.htm?apkName=com.microsoft.office.excel";
				break;
			case xlsx:
				packageName = "com.microsoft.office.excel";
				fileType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
				downLoadPath = "http://android.myapp.com/myapp/detail.htm?apkName=com.microsoft.office.excel";
				break;
			case ppt:
				packageName = "com.microsoft.office.powerpoint";
				fileType = "application/vnd.ms-powerpoint";
				downLoadPath = "http://android.myapp.com/myapp/detail.htm?apkName=com.microsoft.office.powerpoint";
				break;
			case pptx:
				packageName = "com.microsoft.office.powerpoint";
				fileType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
				downLoadPath = "http://android.myapp.com/myapp/detail.htm?apkName=com.microsoft.office.powerpoint";
				break;
			default:
				break;
		}

		// When the package is installed, the file is copied and opened in it; otherwise the
		// matching download page opens in a browser through ACTION_VIEW.
		if (OfficeUtil.judgeIsExist(this, packageName)) {
			try {
				File tempFile = copyFile();

				Intent intent = OfficeUtil.openFileWithOffice(this, packageName, tempFile.getAbsolutePath(), fileType);
				startActivity(intent);
			} catch (IOException e) {
				Toast.makeText(this, R.string.no_app_for_this_file, Toast.LENGTH_SHORT).show();
			}
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(downLoadPath));
			startActivity(intent);
		}
	}

	/**
	 * Returns a file inside the external temp folder, copying it there first when filePath lies
	 * elsewhere.
	 */
	private File copyFile() throws IOException {
		File tempFile;
		File tempFolder = new File(CollaborationHeart.getAppStorage().getExternalTempPath());
		// A path already under the temp folder is reused as is, with no copy.
		if (filePath.contains(tempFolder.getAbsolutePath())) {
			tempFile = new File(filePath);
		} else {
			File openFile = new File(filePath);
			if (!tempFolder.exists())
				tempFolder.mkdirs();
			// The copy keeps the last path segment of filePath as its name.
			tempFile = new File(tempFolder, openFile.getName());
			StorageUtility.copyFile(openFile, tempFile);
		}
		return tempFile;
	}

	private void responseToOpenWithOtherAppsButton(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File tempFile = copyFile();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Shares a content URI instead of a raw path; the authority string must match a
				// FileProvider declared in the manifest.
				Uri uri = FileProvider.getUriForFile(this, "mimeno.app.fileprovider", tempFile);
				// Lets the receiving app read the content URI without storage permission of its
				// own.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(uri, attachment.mimeType);
				intent.putExtra("customOpenFile", uri.getPath());
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, R.string.no_app_for_this_file, Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, R.string.no_external_storage, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onCallback();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}


	/**
	 * Returns a DownloadResult as Object; onPostExecute casts it back.
	 */
	class DownloadAsyncTask extends AsyncTask<Void, Integer, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			HttpURLConnection httpURLConnection = null;
			InputStream input = null;
			OutputStream output = null;
			// Starting at Faile means every early return or IOException reports failure.
			DownloadResult downloadResult = DownloadResult.Faile;
			try {
				URL url = new URL(attachmentUrl);
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.addRequestProperty("AccessToken", DirectoryConfiguration.getAccessToken(OpenFileActivity.this));
				// Asking for an uncompressed body keeps the bytes read in line with the
				// Content-Length used for progress.
				httpURLConnection.addRequestProperty("Accept-Encoding", "identity");
				httpURLConnection.setConnectTimeout(20 * 1000);

				int httpResp = httpURLConnection.getResponseCode();
				// A non-200 response marks HTTPERROR and returns before any file is touched.
				if (httpResp != HttpURLConnection.HTTP_OK) {
					attachment.attachmentStatus = AttachmentStatus.HTTPERROR;
					return downloadResult;
				}

				final File tmpFile = new File(tmpDownloadFilePath);
				final File destFile = new File(filePath);
				// Drops leftovers of an earlier interrupted download so the new bytes start from
				// an empty file.
				if(tmpFile.exists()){
					tmpFile.delete();
				}
				// Taken from the Content-Length header and used as the 100 % mark.
				long fileLength = httpURLConnection.getContentLength();

				input = new BufferedInputStream(httpURLConnection.getInputStream());
				output = new FileOutputStream(tmpDownloadFilePath);

				byte[] data = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// Checked after each read, so the chunk just read is dropped and the loop
					// ends.
					if (isCancel) {
						break;
					}
					total += count;
					// Percent of bytes received, e.g. 512 of 2048 bytes gives 512 * 100 / 2048 =
					// 25.
					int currentProgress = (int) (total * 100 / fileLength);
					publishProgress(currentProgress);
					output.write(data, 0, count);
				}

				// Streams are nulled after closing so the catch block doesn't close them a second
				// time.
				output.flush();
				output.close();
				output = null;

				input.close();
				input = null;

				if (isCancel) {
					// On cancel, any earlier file at filePath is removed so the screen doesn't
					// treat the attachment as downloaded.
					if (destFile.exists()) {
						destFile.delete();
					}
					downloadResult = DownloadResult.Cancel;
				} else {
					StorageUtility.copyFile(tmpFile, destFile);
					downloadResult = DownloadResult.Success;
				}
				// The temporary file is removed whether the download finished or was cancelled.
				tmpFile.delete();
				attachment.attachmentStatus = AttachmentStatus.HTTPSUCCESS;
				attachment.status = DownloadStatus.DOWNLOADED;
			} catch (IOException e) {
				// On an I/O error the streams are closed here and the result stays Faile.
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (Exception ex) {
					Logger.error("WorkerThread", "Failed to close streams", ex);
				}
				Logger.error("WorkerThread", "Download io error", e);
			} finally {
				// The connection is released on every path, including the early HTTP error return.
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}
			return downloadResult;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// doInBackground always returns a DownloadResult, so result is never null here.
			if (result != null) {
				DownloadResult downloadResult = (DownloadResult) result;
				switch (downloadResult) {
					case Success:
						// Restores the main button and clears the flag; showData then relabels it
						// because the file now exists.
						numberProgressBar.setVisibility(View.GONE);
						recommendStyle.setVisibility(View.VISIBLE);
						isDownloading = false;
						showData();
						break;
					case Faile:
						numberProgressBar.setVisibility(View.GONE);
						recommendStyle.setVisibility(View.VISIBLE);
						isDownloading = false;
						// Resets the download status and picks the toast text from
						// attachmentStatus.
						attachment.status = DownloadStatus.NOTDOWNLOAD;
						if (attachment.attachmentStatus == AttachmentStatus.EXCEPTION){
							Toast.makeText(OpenFileActivity.this, getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(OpenFileActivity.this, getString(R.string.task_down_disable), Toast.LENGTH_SHORT).show();
						}
						break;
					case Cancel:
						// The user already confirmed leaving in showDialog, so the activity
						// finishes without resetting the flags.
						finish();
						overridePendingTransition(R.anim.bottom_no_animation_show, R.anim.bottom_sheet_hide);
						break;
					default:
						break;
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Each publishProgress call carries one percentage value.
			int progress = values[0];
			numberProgressBar.setProgress(progress);
		}
	}

	/**
	 * Outcome of one download, handed from doInBackground to onPostExecute.
	 */
	enum DownloadResult {
		Success,
		Faile,
		Cancel
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in initRefreshBroadcastReceiver.
		if (broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
	}

	private void initRefreshBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		// Only recall broadcasts reach the receiver; their payload is checked in onReceive.
		filter.addAction("TalkMessageRecall");

		broadcastReceiver = new RefreshBroadcastReceiver();
		registerReceiver(broadcastReceiver, filter);

		closeDialog = new AlertDialog.Builder(this).create();
	}

	private void showCloseDialog() {
		if (closeDialog == null)
			closeDialog = new AlertDialog.Builder(OpenFileActivity.this).create();

		// While the dialog is showing, further recall broadcasts don't reconfigure or reshow it.
		if (!closeDialog.isShowing()) {
			closeDialog.setTitle(R.string.dialog_title);
			closeDialog.setMessage(getString(R.string.dialog_message_recall));

			closeDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// Dismissing, including by the confirm button, goes through onCallback, which leaves
			// or first asks to cancel a running download.
			closeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onCallback();
				}
			});
			closeDialog.show();
		}
	}

	private class RefreshBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without the message id, and attachments without one, are ignored.
			if (!intent.hasExtra("recallMessageId"))
				return;

			if (Guid.isNullOrEmpty(attachment.messageId))
				return;

			Guid recallMessageId = (Guid) intent.getSerializableExtra("recallMessageId");
			// Only a recall of the message this attachment belongs to closes the screen.
			if (recallMessageId.equals(attachment.messageId))
				showCloseDialog();
		}
	}

	/**
	 * Serializable so it can travel as an intent extra; the download task writes status and
	 * attachmentStatus on the instance held here.
	 */
	public static class SimpleAttachment implements Serializable{
		public Guid id;
		public DownloadStatus status;
		public Guid messageId;
		public String name;
		public String mimeType;
		public long size;
		public AttachmentStatus attachmentStatus;
	}
}
