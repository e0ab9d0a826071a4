/*
 * Shows one task attachment's icon, name and size, and lets the user download it into a local
 * cache path or open the cached copy in another app. onCreate sets up the title bar and reads the
 * task id and SimpleAttachment from the intent. It then derives the remote URL, the local path and
 * a "_tmp" staging path, and showData chooses the button labels by whether the local file exists.
 * Tapping the main button starts DownloadAsyncTask when the file is missing; the task streams into
 * the staging file, copies it to the final path on success and refreshes the view. The UI thread
 * and the background task share isDownloading and isCancel, which decide how back navigation and
 * cancellation behave.
 */
package mimeno.taskforce.ui;

import android.common.Guid;
import android.common.StorageUtility;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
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

public class TaskOpenFileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the Guid of the task that owns the attachment; initUrlAndPath uses it
     * to build both the URL and the local path.
     */
    public static final String TASK_ID = "task_id";

    /**
     * Intent extra key for the SimpleAttachment; initUrlAndPath reads attachment.id without a null
     * check, so the launching intent must carry this extra.
     */
    public static final String ATTACHMENT = "attachment";

    private ImageView icon;
    private TextView fileName;
    private TextView fileSize;
    private Button recommendStyle;
    private Button otherStyle;
    private NumberProgressBar numberProgressBar;

    private Guid taskId;
    private SimpleAttachment attachment;
    private String attachmentUrl;
    private String filePath;
    /**
     * The download writes into this staging file so that a partial stream never appears at
     * filePath, which is the only path showData and the open actions look at.
     */
    private String tmpDownloadFilePath;
    /**
     * Set when download() starts the task and cleared in onPostExecute on Success or Faile;
     * onCallback uses it to ask before leaving.
     */
    private boolean isDownloading = false;
    /**
     * Set from the confirm dialog on the UI thread and read by the download loop before each
     * chunk; once it is set the task ends with Cancel, which closes the activity.
     */
    private boolean isCancel = false;

    private AbTitleBar abTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The call order matters: initUrlAndPath needs taskId and attachment from getIntentData,
        // and showData needs the views from initView as well as filePath.
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.task_open_file_activity);
        initActionBar();
        getIntentData();
        initView();
        setListener();
        initUrlAndPath();
        showData();
    }

    private void initActionBar() {
        abTitleBar = this.getTitleBar();
        abTitleBar.setLogo(R.drawable.office_close_selector);
        abTitleBar.setTitleText(R.string.file);
        abTitleBar.getTitleTextButton().setTextColor(Color.BLACK);
        abTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        abTitleBar.getTitleTextLayout().setPadding(0, 0, 0, 0);
        abTitleBar.setTextTitleCenter();
        abTitleBar.setLogoLine(R.drawable.actionbar_line);
        abTitleBar.setBackgroundColor(getResources().getColor(R.color.white));
        abTitleBar.getLogoView().setOnClickListener(this);

        // With the right side cleared, the logo is the only control on the bar, and onClick treats
        // it as the close button.
        abTitleBar.clearRightView();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        taskId = (Guid) intent.getSerializableExtra(TASK_ID);
        attachment = (SimpleAttachment) intent.getSerializableExtra(ATTACHMENT);
    }

    private void initView() {
        icon = (ImageView) findViewById(R.id.icon);
        fileName = (TextView) findViewById(R.id.file_name);
        fileSize = (TextView) findViewById(R.id.file_size);
        recommendStyle = (Button) findViewById(R.id.open_with_recommend);
        otherStyle = (Button) findViewById(R.id.other_apps);
        numberProgressBar = (NumberProgressBar) findViewById(R.id.number_progress_bar);
    }

    private void setListener() {
        recommendStyle.setOnClickListener(this);
        otherStyle.setOnClickListener(this);
    }

    private void initUrlAndPath() {
        attachmentUrl = TaskForceApplication.getAttachmentUrl(taskId, attachment.id);
        filePath = AttachmentDirectory.getTaskForceAttachmentPath(taskId, attachment.id.toString());
        // For example, a filePath ending in "/abc" gives a staging path ending in "/abc_tmp".
        tmpDownloadFilePath = filePath + "_tmp";
    }

    private void showData() {
        // Whether a file exists at filePath is the only download state this view uses; without it
        // the main button reads as not downloaded and the second button is hidden.
        File file = new File(filePath);
        boolean existFile = file.exists();
        int iconResourceId = AttachmentExtension.getTypeIconResourceId(attachment.mimeType, true);
        icon.setBackgroundResource(iconResourceId);
        fileName.setText(attachment.name);
        if (!existFile) {
            recommendStyle.setText(getString(R.string.attachment_notdownload));
            recommendStyle.setBackgroundColor(getResources().getColor(R.color.prompt_hint_color));
            otherStyle.setVisibility(View.GONE);
        } else {
            fileSize.setText(computeFileSize(file.length()));
            recommendStyle.setBackgroundResource(R.drawable.office_word_button_selector);
            // Word-processing, spreadsheet and presentation types get a matching label and show
            // the second button for other apps; any other type gets a generic label and no second
            // button, because the main button already routes those files to other apps.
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
     * Up to 1024 bytes the size is shown as whole bytes, above that in KB, and above 1024 KB in
     * MB, with at most two decimals. For example, 1536 gives 1.5 KB and 3,145,728 gives 3 MB,
     * while 1024 stays "1024 B" because the test is strict.
     */
    private String computeFileSize(long size) {
        String fileSize;
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);
        if (size > 1024) {
            float kbSize = size / 1024.0F;
            if (kbSize > 1024) {
                float mbSize = kbSize / 1024;
                fileSize = formatter.format(mbSize) + " MB";
            } else {
                fileSize = formatter.format(kbSize) + " KB";
            }
        } else {
            fileSize = String.valueOf(size) + " B";
        }
        return fileSize;
    }

    /**
     * Shared by the title-bar logo and the back key: during a download it asks for confirmation,
     * otherwise it closes with the slide-down animation.
     */
    private void onCallback() {
        if (isDownloading) {
            showDialog();
        } else {
            finish();
            overridePendingTransition(R.anim.bottom_no_animation_show,
                    R.anim.bottom_sheet_hide);
        }
    }

    private void showDialog() {
        DialogUtility.showAlertDialog(this, getString(R.string.cancel_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checked again because the download may have finished while the dialog was open,
                // in which case the activity just closes. If the download is still running, only
                // isCancel is set, and the activity closes later when onPostExecute receives
                // Cancel.
                if (isDownloading) {
                    isCancel = true;
                } else {
                    finish();
                    overridePendingTransition(R.anim.bottom_no_animation_show, R.anim.bottom_sheet_hide);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.open_with_recommend) {
            responseToOpenWithOfficeButton();
        } else if (v.getId() == R.id.other_apps) {
            responseToOpenWithOtherAppsButton();
        } else if (v.getId() == R.id.logoView) {
            onCallback();
        }
    }


    private void responseToOpenWithOfficeButton() {
        // Existence is checked at click time rather than taken from showData, since a download may
        // have completed in between.
        boolean existFile = new File(filePath).exists();
        if (existFile) {
            openFile();
        } else {
            download();
        }
    }

    private void download() {
        // Keeps a second task from starting if the button is tapped again while a download runs.
        if (!isDownloading) {
            boolean existFile = new File(filePath).exists();
            if (!existFile) {
                numberProgressBar.setVisibility(View.VISIBLE);
                numberProgressBar.setProgress(0);
                recommendStyle.setVisibility(View.GONE);
                isDownloading = true;
                new DownloadAsyncTask().execute();
            } else {
                // If the file appeared in the meantime, the labels are refreshed instead of
                // downloading again.
                showData();
            }
        }
    }

    private void openFile() {
        // Mounted external storage is required because copyFile puts the copy in the app's
        // external temp folder.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            OfficeUtil.OfficeFileType fileTypeCustom = OfficeUtil.getFileOfficeFileType(attachment.name);
            // Types with no office mapping take the generic viewer path instead.
            if (fileTypeCustom != OfficeUtil.OfficeFileType.none) {
                openWithOffice(fileTypeCustom);
            } else {
                responseToOpenWithOtherAppsButton();
            }
        }else{
            Toast.makeText(this, R.string.no_external_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps each office type to an app package, a MIME type and a store page. If that package is
     * installed, the cached file is copied and opened through OfficeUtil; otherwise the store page
     * is opened with ACTION_VIEW so the user can install the app.
     */
    private void openWithOffice(OfficeUtil.OfficeFileType fileTypeCustom) {
        String packageName = null;
        String fileType = null;
        // This default page is used only when the type matches none of the cases below.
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
        }
        boolean exists = OfficeUtil.judgeIsExist(this, packageName);
        if (exists) {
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
     * If filePath already lies under the external temp folder, it is returned as is. Otherwise the
     * file is copied into that folder under its own name, and the copy is what gets handed to
     * other apps.
     */
    private File copyFile() throws IOException {
        File tempFile;
        File tempFolder = new File(CollaborationHeart.getAppStorage().getExternalTempPath());
        // A plain substring test on the path string, not a resolved-path comparison.
        if (filePath.contains(tempFolder.getAbsolutePath())) {
            tempFile = new File(filePath);
        } else {
            File openFile = new File(filePath);
            if (!tempFolder.exists()) {
                tempFolder.mkdirs();
            }
            tempFile = new File(tempFolder, openFile.getName());
            StorageUtility.copyFile(openFile, tempFile);
        }
        return tempFile;
    }

    private void responseToOpenWithOtherAppsButton() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File tempFile = copyFile();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority must match a FileProvider declared in the manifest; the content
                // URI together with the read-grant flag lets the receiving app read the temp copy.
                Uri uri = FileProvider.getUriForFile(this, "mimeno.app.fileprovider", tempFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, attachment.mimeType);
                // Also passes the URI path as an extra for receivers that look for it.
                intent.putExtra("customOpenFile", uri.getPath());
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, R.string.no_app_for_this_file, Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, R.string.no_external_storage , Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed by returning true, so the default finish never runs and onCallback
        // decides; other keys go to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onCallback();

                break;
            default:
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * Runs the HTTP fetch off the UI thread, reports whole-number percentages through
     * publishProgress, and returns a DownloadResult that onPostExecute turns into view changes on
     * the UI thread.
     */
    class DownloadAsyncTask extends AsyncTask<Void, Integer, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Starts as Faile so that an early return or a caught IOException reports failure.
            DownloadResult downloadResult = DownloadResult.Faile;
            HttpURLConnection httpURLConnection = null;
            InputStream input = null;
            OutputStream output = null;

            try {
                URL url = new URL(attachmentUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();


                // The access token authenticates the request; the identity encoding asks for an
                // uncompressed body, so the Content-Length matches the bytes read and the
                // percentage comes out right.
                httpURLConnection.addRequestProperty("AccessToken", DirectoryConfiguration.getAccessToken(TaskOpenFileActivity.this));
                httpURLConnection.addRequestProperty("Accept-Encoding", "identity");
                httpURLConnection.setConnectTimeout(20000);

                int httpResp = httpURLConnection.getResponseCode();
                // A status other than 200 marks the attachment HTTPERROR and returns Faile before
                // any file is touched.
                if (httpResp != HttpURLConnection.HTTP_OK) {
                    attachment.attachmentStatus = AttachmentStatus.HTTPERROR;
                    return downloadResult;
                }

                File tmpFile = new File(tmpDownloadFilePath);
                File destFile = new File(filePath);
                // Clears a staging file left over from an earlier run before the new stream
                // starts.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }

                long fileLength = httpURLConnection.getContentLength();
                input = new BufferedInputStream(httpURLConnection.getInputStream());
                output = new FileOutputStream(tmpDownloadFilePath);

                byte buffer[] = new byte[1024];
                int count;
                long total = 0;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before each write, so after a cancel only the chunk already read is
                    // dropped.
                    if (isCancel) {
                        break;
                    }

                    total += count;
                    // Percent is bytes so far over Content-Length; for example, 512,000 of
                    // 2,048,000 bytes publishes 25. It is published before the chunk is written.
                    publishProgress((int) (total * 100 / fileLength));
                    output.write(buffer, 0, count);
                }

                // The streams are closed and nulled here so that the catch block does not close
                // them a second time.
                output.flush();
                output.close();
                output = null;
                input.close();
                input = null;

                // On cancel, any file at the destination is removed; otherwise the staging file is
                // copied to filePath. In both cases the staging file is deleted afterwards.
                if (isCancel) {
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    downloadResult = DownloadResult.Cancel;
                } else {
                    StorageUtility.copyFile(tmpFile, destFile);
                    downloadResult = DownloadResult.Success;
                }

                tmpFile.delete();
                attachment.attachmentStatus = AttachmentStatus.HTTPSUCCESS;
                attachment.status = DownloadStatus.DOWNLOADED;
            } catch (IOException e) {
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
                // In the finally block, so the connection is released on every path, including the
                // early return for a bad status.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return downloadResult;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (o != null) {
                DownloadResult downloadResult = (DownloadResult) o;
                // Success and Faile bring the button back and clear isDownloading, and Success
                // reruns showData so the labels switch to the open options. Cancel resets nothing
                // because the activity is closing.
                switch (downloadResult) {
                    case Success:
                        numberProgressBar.setVisibility(View.GONE);
                        recommendStyle.setVisibility(View.VISIBLE);
                        isDownloading = false;
                        showData();
                        break;
                    case Faile:
                        numberProgressBar.setVisibility(View.GONE);
                        recommendStyle.setVisibility(View.VISIBLE);
                        isDownloading = false;
                        attachment.status = DownloadStatus.NOTDOWNLOAD;

                        // Only EXCEPTION gets the network message; every other status, HTTPERROR
                        // included, gets the generic download failure text.
                        if (attachment.attachmentStatus == AttachmentStatus.EXCEPTION) {
                            Toast.makeText(TaskOpenFileActivity.this, getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(TaskOpenFileActivity.this, getString(R.string.task_down_disable), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case Cancel:
                        finish();
                        overridePendingTransition(R.anim.bottom_no_animation_show,
                                R.anim.bottom_sheet_hide);
                        break;

                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Each publishProgress call passes a single percentage, so only the first value is
            // read.
            int progress = values[0];
            numberProgressBar.setProgress(progress);
        }

    }
    /**
     * Outcome that doInBackground returns; Faile is its default until a branch succeeds or
     * cancels.
     */
    enum DownloadResult {
        Success,
        Faile,
        Cancel
    }


    /**
     * 任务附件
     */
    public static class SimpleAttachment implements Serializable {
        /**
         * Keys both the download URL and the local cache path, together with the task id.
         */
        public Guid id;
        public String name;
        public String mimeType;
        public long size;
        /**
         * Set to DOWNLOADED by the task after a completed run and to NOTDOWNLOAD by onPostExecute
         * on Faile.
         */
        public DownloadStatus status;
        /**
         * Set to HTTPERROR on a status other than 200; onPostExecute reads it to choose the
         * failure message.
         */
        public AttachmentStatus attachmentStatus;
    }
}
