/*
 * Shows one image full-screen in a pinch-zoom view and picks its source from intent extras: a full
 * local file at the given path, a local "_preview" file as a placeholder, a preview URL that is
 * then cached at that path, the shared image loader, or a background HTTP download sent with an
 * access token. onCreate finds the views before listeners attach and reads the extras before
 * initImage uses them. A single tap closes the screen. The save button saves the image, and a
 * long-press menu, when the extras enable it, either saves it or returns the message id as the
 * activity result. The origin button downloads the full image over the cached file when that file
 * is more than 100 KB smaller than the declared original size.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.log.Logger;
import android.common.threads.BOAsyncTask;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 查看大图
 *
 */
public class ImageDetailActivity extends Activity implements View.OnClickListener,View.OnLongClickListener{

    /**
     * Zoom view that shows every image here; a single tap finishes the activity and a long press
     * may open the operation menu.
     */
    private ImageViewTouch gestureImageView;
    /**
     * Made visible whenever an image is shown through the loader or DisplayLocalImage.
     */
    private View gestureGroup;
    private ImageView saveBtn;
    private TextView originBtn;

    /**
     * Preview URL used only by displayBigPic; this field and the eight after it are filled from
     * intent extras in initIntent.
     */
    private String _previewUrl;
    private String _imageUrl;
    /**
     * Local cache path; downloads and saved preview bitmaps are written here, and the "_preview"
     * and "_tmp" suffixes name sibling files derived from it.
     */
    private String _imagePath;
    /**
     * Declared byte size of the original; it defaults to 0, so without the extra the origin button
     * stays hidden because 0 minus a file length is never above 100 KB.
     */
    private int _originSize;
    /**
     * Picks the image loader over the download task when the preview URL, image URL and path are
     * not all supplied.
     */
    private boolean _useImageLoader;
    /**
     * Together with a non-empty messageId, enables the long-press menu.
     */
    private boolean isShowOperationMenu;
    private Guid messageId;
    private Guid talkId;
    private String attachmentsJson;

    /**
     * Screen size in pixels, passed to DisplayLocalLargeFile to bound how large local files are
     * decoded.
     */
    private int width;
    private int height;
    /**
     * Kept as a field so the menu's item listener can dismiss the dialog it belongs to.
     */
    private Dialog dialog;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_image_detail);
        initView();
        // Screen size must be known before initImage decodes a local file.
        initWidthAndHeight();
        setListener();
        initIntent();
        initImage();
	}
    /**
     * 初始化View
     */
	private void initView()
    {
        gestureImageView = (ImageViewTouch)findViewById(R.id.image);
        gestureImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        gestureImageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener()
        {
            @Override
            public void onSingleTapConfirmed() {
                finish();
            }
        });
        gestureGroup = findViewById(R.id.gesture_group);
        saveBtn = (ImageView)findViewById(R.id.gesture_image_down);
        originBtn = (TextView)findViewById(R.id.gesture_image_is_origin);
    }

    private void initWidthAndHeight()
    {
        width = DensityUtils.getScreenWidth(this);
        height = DensityUtils.getScreenHeight(this);
    }

    private void setListener()
    {
        saveBtn.setOnClickListener(this);
        originBtn.setOnClickListener(this);
        gestureImageView.setOnLongClickListener(this);
    }

    /**
     * 获取大图预览地址
     */
    private void initIntent()
    {
        final Intent intent = this.getIntent();
        _previewUrl = intent.getStringExtra("previewUrl");
        _imageUrl = intent.getStringExtra("imageUrl");
        _imagePath = intent.getStringExtra("imagePath");
        _originSize = intent.getIntExtra("originSize",0);
        _useImageLoader = intent.getBooleanExtra("useImageLoader", false);
        isShowOperationMenu = intent.getBooleanExtra("isShowOperationMenu",false);
        messageId = (Guid)intent.getSerializableExtra("messageId");
        talkId = (Guid)intent.getSerializableExtra("talkId");
        attachmentsJson= intent.getStringExtra("attachmentsJson");
    }

	private void initImage()
	{
        // An existing full file at _imagePath wins over every network path.
        if(!TextUtils.isEmpty(_imagePath)){

            File imageFile = new File(_imagePath);

            if(imageFile.exists()){
                //加载原图
                BOImageLoader.getInstance().DisplayLocalLargeFile(_imagePath, gestureImageView,width,height);
                // Example: with an original of 500 KB and a local file of 300 KB the gap is 200
                // KB, above 100 KB, so the origin button shows; a 450 KB file leaves a 50 KB gap
                // and hides it.
                long size = imageFile.length();

                //判断是否是原图，如果_originSize- size>100k，则不是原图
                if((_originSize - size)>100*1024)
                {
                    originBtn.setVisibility(View.VISIBLE);
                }
                else
                {
                    originBtn.setVisibility(View.GONE);
                }
                saveBtn.setVisibility(View.VISIBLE);
                showProgressBar(false);
                // Returning here skips all network loading.
                return;
            }else{
                File preImageFile = new File(_imagePath + "_preview");
                //如果有预览图，则加载预览图
                if(preImageFile.exists()){

                    // The preview is only a placeholder; execution falls through to a network load
                    // below.
                    BOImageLoader.getInstance().DisplayLocalFile(_imagePath + "_preview",gestureImageView);
                }
            }
        }

        // All three are needed because displayBigPic loads the preview URL and writes the result
        // to _imagePath.
        if(!TextUtils.isEmpty(_previewUrl) && !TextUtils.isEmpty(_imageUrl) && !TextUtils.isEmpty(_imagePath))
        {
            displayBigPic();
        }
        else if(_useImageLoader)
        {
            loadImageByImageLoader(_imageUrl);
        }
        else
        {
            // Also taken when no extras select another route; the task reuses the existing file at
            // _imagePath if there is one.
            loadImageByTask();
        }
	}


    @Override
    public boolean onLongClick(View v) {
        // Returning false lets the view handle the long press normally when the menu is disabled.
        boolean handled = false;
        if(isShowOperationMenu && !Guid.isNullOrEmpty(messageId)) {
            displayResendMessageDialog();
            handled = true;
        }
        return handled;
    }

    private void displayResendMessageDialog() {
        ArrayList<String> text = new ArrayList<String>();
        Resources resources = getResources();
        // Forward is offered only when attachment JSON is present and is not the empty object
        // "{}".
        if (!TextUtils.isEmpty(attachmentsJson) && !"{}".equals(attachmentsJson)) {
            text.add(resources.getString(R.string.forward));
        }

        // Save is always the last entry, so with forward present the labels are [forward, save].
        text.add(resources.getString(R.string.crop_save));

        String[] texts = new String[text.size()];
        texts = text.toArray(texts);

        dialog = DialogUtility.showNewDialog(this, texts, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String[] texts = (String[]) parent.getTag();
                // The item is passed as a 1-based position and chosen in setAction by comparing
                // label text rather than index.
                setAction(position + 1, texts,messageId);
                dialog.dismiss();
            }
        });
    }

    private void setAction(int position, String[] texts, Guid messageId) {
        // Bounds check for the 1-based position: position 2 with two labels reads texts[1].
        if(texts.length >= position)
        {
            String text = texts[position - 1];
            // Matching uses the localized resource strings, so the labels must equal those
            // resources exactly.
            if (text.equals(getResources().getString(R.string.resend))) {
                Intent result = new Intent();
                result.putExtra("messageId", messageId);
                result.putExtra("IsForwardOperation", false);
                // The caller receives messageId plus IsForwardOperation, which tells it which
                // action was picked.
                setResult(RESULT_OK, result);
                finish();
            } else if (text.equals(getResources().getString(R.string.forward))) {
                Intent result = new Intent();
                result.putExtra("messageId", messageId);
                result.putExtra("IsForwardOperation", true);
                setResult(RESULT_OK, result);
                finish();
            }else if(text.equals(getResources().getString(R.string.crop_save))){
               saveImage();
            }
        }
    }

    /**
	 * 按钮点击事件
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
        // Clicks that Utils flags as fast double clicks are ignored.
        if (!Utils.isFastDoubleClick()) {
            if(v.getId() == R.id.gesture_image_down) {

                saveImage();

            }else if(v.getId() == R.id.gesture_image_is_origin){

                showProgressBar(true);

                // refresh=true forces a download even when _imagePath already exists, so the full
                // image overwrites the cached copy.
                AsyncDownloadTask task = new AsyncDownloadTask(ImageDetailActivity.this, DirectoryConfiguration.getAccessToken(this), true, new AsyncDownloadTaskListner()
                {
                    @Override
                    public void completed() {
                        showProgressBar(false);
                        // Redisplays from the path the task has just written.
                        DisplayLocalImage(_imagePath);
                        originBtn.setVisibility(View.GONE);

                    }

                    @Override
                    public void failed() {
                        showProgressBar(false);
                        Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.network_image_loading_failed), Toast.LENGTH_SHORT).show();
                    }

                });
                task.execute();
            }
        }
	}

    private void saveImage(){
        try {
            // Saving is attempted only while external storage is mounted; any exception becomes a
            // logged error and a failure toast.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                //保存图片(会检查本地图片是否存在)
                ImageUtils.downImageToLocation(this,_imageUrl,_imagePath,gestureImageView);
            }
            else {
                Toast.makeText(this, R.string.no_external_storage_cannot_save, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.error("ImageDetailActivity","failed to save picture." + e.getMessage());
            Toast.makeText(this, R.string.save_picture_failure, Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * 显示大图
	 */
	private void displayBigPic(){

		showProgressBar(true);
		
		// The preview URL goes through the loader; on success the bitmap is also written to
		// _imagePath so a later opening takes the local-file branch.
		BOImageLoader.getInstance().DisplayImage(_previewUrl,gestureImageView,new OnLoadImageCompleted() {
			
			@Override
			public void OnLoadImageCompleted(View view, Bitmap bitmap) {
				showProgressBar(false);
				gestureImageView.setImageBitmap(bitmap);
				saveBtn.setVisibility(View.VISIBLE);
				//保存大图到本地
                saveImage(bitmap);
                //保存成功后显示原图按钮
                File imageFile = new File(_imagePath);

                // The length checked is that of the JPEG just re-encoded by saveImage(bitmap),
                // under the same 100 KB rule as initImage.
                if(imageFile.exists()){

                    //判断是否是原图，如果_originSize- size>100k，则不是原图
                    if((_originSize - imageFile.length())>100*1024)
                    {
                        originBtn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        originBtn.setVisibility(View.GONE);
                    }
                }
			}
			
			@Override
			public void OnLoadImageFailed() {
				showProgressBar(false);
				saveBtn.setVisibility(View.GONE);
                // On failure the save button is hidden, so there is nothing to save.
                gestureImageView.setImageResource(R.drawable.image_load_fail);
			}
		});
	}

	/**
	 * 显示大图
     * @param url 图片地址
	 */
	private void loadImageByImageLoader(String url){
		showProgressBar(true);

        // Unlike displayBigPic, this route does not write the bitmap to _imagePath.
        gestureGroup.setVisibility(View.VISIBLE);

		BOImageLoader.getInstance().DisplayImage(url,gestureImageView,new OnLoadImageCompleted() {
			
			@Override
			public void OnLoadImageCompleted(View view, Bitmap bitmap) {
				showProgressBar(false);
				gestureImageView.setImageBitmap(bitmap);
                saveBtn.setVisibility(View.VISIBLE);

            }
			
			@Override
			public void OnLoadImageFailed() {
				showProgressBar(false);
                gestureImageView.setImageResource(R.drawable.image_load_fail);
				saveBtn.setVisibility(View.GONE);
			}
		});
	}

    /**
     * Downloads _imageUrl to _imagePath unless that file already exists, then decodes it from
     * disk.
     */
    private void loadImageByTask(){

        showProgressBar(true);

        AsyncDownloadTask task = new AsyncDownloadTask(ImageDetailActivity.this, DirectoryConfiguration.getAccessToken(ImageDetailActivity.this), false, new AsyncDownloadTaskListner() {
            @Override
            public void completed() {

                showProgressBar(false);

                // Showing from disk rather than from a bitmap lets DisplayLocalLargeFile limit the
                // decode to screen size.
                DisplayLocalImage(_imagePath);

                saveBtn.setVisibility(View.VISIBLE);

            }

            @Override
            public void failed() {

                showProgressBar(false);

                Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.network_image_loading_failed), Toast.LENGTH_SHORT).show();

                gestureImageView.setImageResource(R.drawable.image_load_fail);

                saveBtn.setVisibility(View.GONE);

            }
        });

        task.execute();
    }

    /**
     * 将图片以JPEG格式保存到本地路径
     */
    private void saveImage(Bitmap bitmap) {
        // Overwrites _imagePath with a quality-100 JPEG; if the file can't be opened, the error is
        // only printed and the caller carries on.
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(_imagePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 异步下载图片
     * 下载原图，如果下载失败显示错误提示，如果下载成功则显示原图
     *
     */
    public class AsyncDownloadTask extends BOAsyncTask<Object, Integer, Void> {

        /**
         * The task copies the URL and path from this activity when it is constructed, so later
         * changes to the fields do not affect a running task.
         */
        private ImageDetailActivity _activity;
        // 图片地址
        private String _imageUrl;
        // 存储路径
        private String _imagePath;
        // 是否下载成功
        private boolean _success;
        private String _accessToken;
        /**
         * When false, an existing file at _imagePath counts as success without any network
         * request.
         */
        private boolean _refresh;

        AsyncDownloadTaskListner _listener;

        public AsyncDownloadTask(ImageDetailActivity activity, String accessToken, boolean refresh, AsyncDownloadTaskListner listener) {
            super();
            this._activity = activity;
            this._imageUrl = this._activity._imageUrl;
            this._imagePath = _activity._imagePath;
            this._accessToken = accessToken;
            this._listener = listener;
            // Stays false unless a file is found or a download completes, so every other outcome
            // ends in failed().
            this._success = false;
            this._refresh = refresh;
        }

        @Override
        protected Void doInBackground(Object... objects) {

            try {

                if (!_refresh) {
                    //1、如果原图已存在则不再下载
                    File srcFile = new File(this._imagePath);

                    if (srcFile.exists()) {
                        this._success = true;
                        return null;
                    }
                }
                //2、下载原图到临时文件
                String tmpDownloadFilePath = this._imagePath + "_tmp";
                File tmpFile = new File(tmpDownloadFilePath);

                //临时文件存在，则删除
                if (tmpFile.exists()) {
                    tmpFile.delete();

                }

                downloadByHttpGet(_imageUrl, tmpDownloadFilePath, _accessToken);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The listener gets exactly one of completed() or failed(), chosen from _success.
            if (this._success) {
                if (_listener != null) {
                    _listener.completed();
                }
            } else {
                if (_listener != null) {
                    _listener.failed();
                }
            }
        }

        /**
         * 通过HttpGet获取下载内容
         * @param url
         * @throws IOException
         */
        private void downloadByHttpGet(String url, String savedPath, String accessToken) throws IOException {

            InputStream inputStream = null;
            OutputStream fout = null;
            HttpURLConnection conn = null;
            // An empty URL makes no request, leaving _success false.
            if (!TextUtils.isEmpty(url)) {
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // add authentication header
                    conn.addRequestProperty("AccessToken", accessToken);
                    // prevent server from compress response
                    conn.addRequestProperty("Accept-Encoding", "identity");
                    // Only the connect phase is bounded, to 20 seconds.
                    conn.setConnectTimeout(20000);
                    // Any status other than 200 leaves _success false, so the listener's failed()
                    // runs.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        inputStream = new BufferedInputStream(conn
                                .getInputStream());
                        fout = new FileOutputStream(savedPath);
                        // Copies the body in 1 KB chunks until read returns -1.
                        byte[] data = new byte[1024];
                        int c;
                        while ((c = inputStream.read(data)) != -1) {
                            fout.write(data, 0, c);
                        }
                        fout.flush();


                        File tmpFile = new File(savedPath);
                        File destFile = new File(_imagePath);
                        // The destination is filled from the finished temp file, which is then
                        // deleted; success is marked only after the copy returns.
                        StorageUtility.copyFile(tmpFile, destFile);
                        // delete temp file
                        tmpFile.delete();
                        this._success = true;
                    }

                } catch (Exception e) {
                    // 下载失败时 _success 保持为 false
                } finally {
                    // Streams and connection are closed in this order whether or not the copy
                    // succeeded; an IOException from close propagates to doInBackground.
                    if (fout != null) {
                        fout.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

        }
    }

    /**
     * Callback pair for AsyncDownloadTask, used by both the origin button and loadImageByTask.
     */
    public interface AsyncDownloadTaskListner {
        public void completed();

        public void failed();
    }

    /**
     * 通过ImageLoader进行加载
     */
    private void DisplayLocalImage(String fileName) {
        // Null checks keep a late download callback from failing if views were never bound.
        if(gestureGroup!=null ) {
            gestureGroup.setVisibility(View.VISIBLE);
        }
        if (gestureImageView != null) {
            BOImageLoader.getInstance().DisplayLocalLargeFile(fileName, gestureImageView,width,height);
        }
    }

    private void showProgressBar(boolean visible) {
        if (visible) {
            // The loading overlay is shown from the loader and task paths and dismissed in their
            // callbacks.
            LoadingView.showEmpty(this, this);
        } else {
            LoadingView.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Replaces the content with an empty layout so the zoom view leaves the window before the
        // activity is destroyed.
        setContentView(R.layout.view_null);
        super.onDestroy();
    }
}
