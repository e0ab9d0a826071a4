/*
 * Shows one user's moment history as a pull-to-refresh list under a profile header with name,
 * avatar, signature and cover image, and lets the signed-in user replace their own cover. onCreate
 * reads the target user id from the intent and decides whether this is the viewer's own page,
 * which adds a title-bar link to comments and is passed to the adapter. It then builds the header
 * and requests both the first page of moments and the user's details. Moments load in pages of 20
 * through loadData, which uses the adapter's current item count as the offset when loading more. A
 * cover change runs camera or gallery, then CropImageActivity, then onActivityResult, then
 * changeCover's upload, then updateUserDetail and updateUser to store the new cover id, then
 * initUserInfo to reload the header. The fields _user, srcPicFileUri and cropPicFileUri carry
 * state between these asynchronous callbacks.
 */
package mimeno.momentgarden.ui;

import android.app.Activity;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.ImageUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.momentgarden.invokeitems.moment.GetOwnerMoments;
import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.ui.adapter.HistoryAdapter;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.hubs.OnUploadStatusListener;
import collaboration.infrastructure.hubs.UploadFile;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.invokeitems.UpdateUserDetail;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.crop.cropimage.CropImageActivity;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.GetDataType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MomentsActivity extends BaseActivity {

    private PullToRefreshListView momentList;
    private HistoryAdapter adapter;
    private View headerView;
    private TextView name;
    private BitmapMemoryImageView avatar;
    private TextView signature;
    private BitmapMemoryImageView cover;
    /**
     * Whose moments are shown; read from the "userId" extra. A null or empty id, or one equal to
     * the signed-in user's id, marks the page as the viewer's own.
     */
    private Guid userId;
    /**
     * Page size sent as the count to GetOwnerMoments on every load.
     */
    private static final int ONE_PAGE_COUNT = 20;
    /**
     * Last user details fetched; set by initUserInfo and updateUserDetail. The cover click handler
     * checks it, so the cover cannot be edited until a fetch has succeeded.
     */
    private DirectoryUser _user;
    /**
     * Camera-or-gallery chooser; the dialog's own item listener dismisses it after a choice.
     */
    private Dialog dlg;
    /**
     * Set in onCreate for the viewer's own page and passed to the adapter with each full data set.
     */
    private boolean isSelfMoments = false;

    /**
     * Source image for cropping: the camera output URI or the picked gallery file. It is saved in
     * onSaveInstanceState so a camera result can still find it if the activity was recreated while
     * the camera was open.
     */
    private Uri srcPicFileUri;
    private Uri cropPicFileUri;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private final int ACTIVITY_RESULT_CAMERA_WITH_DATA = 1006;
    /**
     * Request code for CropImageActivity, matched in onActivityResult to read the cropped file.
     */
    private final int ACTIVITY_RESULT_CROPIMAGE_WITH_DATA = 1007;

    /**
     * Sets up the title bar, header and list, wires all click and refresh listeners, then starts
     * the first moment load and the profile fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the photo URIs before anything else, so a camera or crop result delivered to a
        // recreated activity still has its source file.
        if (savedInstanceState != null) {
            String strSrcPicFile = savedInstanceState.getString("srcPicFileUri");
            if (!TextUtils.isEmpty(strSrcPicFile)) {
                srcPicFileUri = Uri.parse(strSrcPicFile);
            }
            String strCropPicFile = savedInstanceState.getString("cropPicFileUri");
            if (!TextUtils.isEmpty(strCropPicFile)) {
                cropPicFileUri = Uri.parse(strCropPicFile);
            }
        }
        setAbContentView(R.layout.moment_history_view);

        userId = (Guid) getIntent().getSerializableExtra("userId");
        String nameS = getIntent().getStringExtra("name");

        AbTitleBar mAbTitleBar = this.getTitleBar();
        // The title gets the passed name plus a suffix only when a name was supplied; the own-page
        // branch below overwrites it anyway.
        if (!TextUtils.isEmpty(nameS)) {
            mAbTitleBar.setTitleText(nameS
                    + this.getResources().getString(R.string.comment_my_space_last));
        }
        mAbTitleBar.setLogo(R.drawable.btn_ispace_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources()
                .getDrawable(R.drawable.actionbar_ispace_bg));
        // The logo acts as a back button and returns RESULT_OK, the same as onBackPressed.
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MomentsActivity.this.setResult(Activity.RESULT_OK);
                MomentsActivity.this.finish();
            }
        });

        // Own-page case: no id given, or the id is the signed-in user's. The right side of the
        // title bar is replaced by an orange 18sp text link that opens CommentsActivity.
        if (Guid.isNullOrEmpty(userId)
                || DirectoryConfiguration.getUserId(this).equals(userId)) {
            mAbTitleBar.setTitleText(this.getResources().getString(R.string.comment_my_space));
            TextView message = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            message.setLayoutParams(params);
            message.setText(R.string.message);
            message.setTextColor(0xFFFF9517);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            message.setPadding(0, 0, DensityUtils.dp2px(18), 0);
            mAbTitleBar.clearRightView();
            mAbTitleBar.addRightView(message);
            message.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MomentsActivity.this, CommentsActivity.class));
                }
            });
            isSelfMoments = true;
        }
        momentList = (PullToRefreshListView) findViewById(R.id.moment_list);
        headerView = LayoutInflater.from(this).inflate(R.layout.moment_header, null);
        // The shared header layout also holds document and stars sections with divider lines; all
        // six views are hidden on this page.
        headerView.findViewById(R.id.rl_line_top_document).setVisibility(View.GONE);
        headerView.findViewById(R.id.ll_document).setVisibility(View.GONE);
        headerView.findViewById(R.id.rl_line_bottom_document).setVisibility(View.GONE);
        headerView.findViewById(R.id.rl_line_top_stars).setVisibility(View.GONE);
        headerView.findViewById(R.id.ll_stars).setVisibility(View.GONE);
        headerView.findViewById(R.id.rl_line_bottom_stars).setVisibility(View.GONE);
        name = (TextView) headerView.findViewById(R.id.name);
        avatar = (BitmapMemoryImageView) headerView.findViewById(R.id.avatar);
        // The avatar opens the user detail page only when an explicit userId was passed.
        avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Guid.isNullOrEmpty(MomentsActivity.this.userId))
                    startActivity(CollaborationIntentCenter.createUserDetailIntent(
                            MomentsActivity.this,
                            MomentsActivity.this.userId));
            }
        });
        signature = (TextView) headerView.findViewById(R.id.signature);
        cover = (BitmapMemoryImageView) headerView.findViewById(R.id.background);
        cover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the signed-in user's own loaded profile lets the cover open the chooser; on
                // other users' pages, or before _user is loaded, the tap does nothing.
                if (MomentsActivity.this._user != null
                        && MomentsActivity.this._user.id.equals(DirectoryConfiguration
                                .getUserId(MomentsActivity.this))) {
                    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
                            switch (position) {
                                case 0:
                                    // takePhoto returns the URI the camera will write to; it is
                                    // kept so the REQUEST_TAKE_PHOTO result can locate the image.
                                    srcPicFileUri = PhotoUtility
                                            .takePhoto(MomentsActivity.this);
                                    dlg.dismiss();
                                    break;
                                case 1:
                                    // The picked image comes back through REQUEST_PICK_IMAGE in
                                    // onActivityResult, which then sets srcPicFileUri itself.
                                    PhotoUtility.pickImage1(MomentsActivity.this,
                                            getString(R.string.pick_image));
                                    dlg.dismiss();
                                    break;
                            }
                        }
                    };
                    dlg = DialogUtility.showChooseDialog(MomentsActivity.this, new String[] {
                            MomentsActivity.this.getResources()
                                    .getString(R.string.take_photo),
                            MomentsActivity.this.getResources().getString(
                                    R.string.pick_image)
                    }, listener);
                }
            }
        });
        ListView lv = momentList.getRefreshableView();
        // The header is added to the inner ListView before setAdapter, which older ListView
        // versions require for header views.
        lv.addHeaderView(headerView);
        adapter = new HistoryAdapter(this);
        momentList.setAdapter(adapter);
        // BOTH enables pull-down to reload from the start and pull-up to load the next page.
        momentList.setMode(PullToRefreshBase.Mode.BOTH);
        momentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(MomentsActivity.this,
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Pull-down reloads the first page and refreshes the header; pull-up below only
                // appends moments.
                loadData(GetDataType.REGET);
                initUserInfo(userId);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(MomentsActivity.this,
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadData(GetDataType.LOAD_MORE);
            }

        });
        momentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Moment moment = (Moment) parent.getItemAtPosition(position);
                // position 1 is the profile header
                if (position == 1) {
                    return;
                }
                // Rows without a moment or moment id cannot open a detail page and are ignored.
                if (moment == null || Guid.isNullOrEmpty(moment.id)) {
                    return;
                }
                Intent intent = new Intent(MomentsActivity.this, MomentDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("momentId", moment.id);
                intent.putExtra("fromHistory", true);
                intent.putExtras(bundle);
                // Detail opens with this request code so onActivityResult can redraw the list on
                // return. A deleted moment instead comes back as RESULT_CODE_DELETE_MOMENT.
                startActivityForResult(intent, MomentFragment.MOMENT_DETAIL_PAGE_CHANGED);
            }
        });
        loadData(GetDataType.FIRST_GET);
        initUserInfo(userId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Views and adapter are nulled so late network callbacks find them null and bail out: loadData
     * checks adapter and momentList, initUserInfo checks name and cover, and changeCover checks
     * cover. The layout is then swapped for an empty one before the base teardown.
     */
    @Override
    protected void onDestroy() {
        momentList = null;
        headerView = null;
        name = null;
        avatar = null;
        signature = null;
        cover = null;
        dlg = null;
        adapter = null;
        setContentView(R.layout.view_null);
        super.onDestroy();
    }

    /**
     * Computes the offset and invoke type, then requests one page. For example, with 40 items in
     * the adapter, LOAD_MORE asks for start 40 and count 20 with type 3. REGET asks for start 0
     * with type 3, and FIRST_GET asks for start 0 with type 0.
     */
    public void loadData(final GetDataType getDataType) {
        int start = adapter.getCount();
        int invokeType = 3;
        if (getDataType == GetDataType.FIRST_GET) {
            start = 0;
            invokeType = 0;
        }
        if (getDataType == GetDataType.REGET) {
            start = 0;
        }
        GetOwnerMoments getOwnerMoments = new GetOwnerMoments(userId, start, ONE_PAGE_COUNT);
        MomentApplication.getMomentHttpEngine().invokeAsync(getOwnerMoments,
                invokeType, true,
                new HttpEngineCallback() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        // Skips results arriving after onDestroy or while the activity is
                        // finishing.
                        if (adapter == null || momentList == null
                                || MomentsActivity.this.isFinishing()) {
                            return;
                        }
                        LoadingView.dismiss();
                        ArrayList<Moment> momentListData = ((GetOwnerMoments) item).getOutput();
                        // FIRST_GET and REGET replace the whole list. REGET and LOAD_MORE also
                        // stop the refresh animation, which FIRST_GET never started.
                        if (getDataType == GetDataType.FIRST_GET) {
                            adapter.setData(momentListData, isSelfMoments);
                        } else if (getDataType == GetDataType.REGET) {
                            adapter.setData(momentListData, isSelfMoments);
                            momentList.onRefreshComplete();
                        } else if (getDataType == GetDataType.LOAD_MORE) {
                            // An empty next page shows a no-more-data toast; addData is still
                            // called with the empty list.
                            if (momentListData.isEmpty()) {
                                Toast.makeText(MomentsActivity.this, R.string.no_more_data,
                                        Toast.LENGTH_SHORT).show();
                            }
                            adapter.addData(momentListData);
                            momentList.onRefreshComplete();
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                        // A failure from the cache shows the loading view while the network answer
                        // is pending. A network failure hides it, stops any refresh animation and
                        // shows a network toast.
                        if (isCache) {
                            LoadingView.show(MomentsActivity.this, MomentsActivity.this);
                        } else if (!isCache) {
                            LoadingView.dismiss();
                            if (momentList != null) {
                                momentList.onRefreshComplete();
                            }
                            Toast.makeText(MomentsActivity.this, R.string.network_disable,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Only non-null URIs are written; onCreate reads both keys back and skips empty ones.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (srcPicFileUri != null) {
            outState.putString("srcPicFileUri", srcPicFileUri.getPath());
        }
        if (cropPicFileUri != null) {
            outState.putString("cropPicFileUri", cropPicFileUri.getPath());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The delete result code is checked first, whatever the request code. Every other branch runs
     * only for RESULT_OK and is chosen by request code.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == MomentFragment.RESULT_CODE_DELETE_MOMENT) {
            if (data == null || adapter == null) {
                return;
            }
            // The detail page returns the deleted moment's id under "MomentId"; the adapter
            // removes that single entry without reloading.
            Guid momentId = (Guid) data.getSerializableExtra("MomentId");
            if (momentId != null) {
                adapter.deleteMoment(momentId);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO) {
                String filePath;
                try {
                    // The camera path resolves the file from srcPicFileUri and rotates it. The
                    // file is then registered with the media scanner, and the crop step reads
                    // srcPicFileUri again.
                    filePath = PhotoUtility.onPhotoTaken(this, srcPicFileUri);
                    filePath = PhotoUtility.rotateImage(this, filePath);
                    if (!TextUtils.isEmpty(filePath)) {
                        File takePhotoFile = new File(filePath);
                        if (takePhotoFile != null && takePhotoFile.exists()) {
                            ImageUtils.scanPhotos(takePhotoFile, this);
                        }
                        cropImageUriByTakePhoto();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == PhotoUtility.REQUEST_PICK_IMAGE) {
                // The gallery path converts the picked image to a rotated local file and points
                // srcPicFileUri at it, so the shared crop step reads the right file. An empty path
                // stops with a toast.
                String filePath = PhotoUtility.onImagePicked(data, this);
                filePath = PhotoUtility.rotateImage(this, filePath);
                if (TextUtils.isEmpty(filePath)) {
                    Toast.makeText(this, R.string.get_cover_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                srcPicFileUri = Uri.fromFile(new File(filePath));
                try {
                    cropImageUriByTakePhoto();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == ACTIVITY_RESULT_CROPIMAGE_WITH_DATA) {
                try {
                    // The crop screen returns the cropped file's path under "image-path". A
                    // missing file ends silently, without a toast.
                    String path = data.getStringExtra("image-path");
                    if (!TextUtils.isEmpty(path)) {
                        cropPicFileUri = Uri.parse(path);
                        File cropFile = new File(cropPicFileUri.getPath());
                        if (!cropFile.exists()) {
                            return;
                        }

                        // The crop is decoded at screen width by 200dp, the same size initUserInfo
                        // requests for the cover URL. It is then JPEG-encoded at quality 100 and
                        // the bytes are uploaded.
                        Bitmap cropBmp = ImageUtility.getImageWithFilePathAndSize(
                                cropPicFileUri.getPath(),
                                DensityUtils.getScreenWidth(this),
                                DensityUtils.dp2px(200));
                        if (cropBmp != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            cropBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            changeCover(byteArray);
                        } else {
                            Toast.makeText(this, R.string.get_cover_failed, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // The temporary crop file is deleted whether or not decoding succeeded.
                        cropFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.get_cover_failed, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 1016) {
                // This request code delivers ready image bytes under "bitmap", which are uploaded
                // directly without cropping.
                byte[] byteArray = data.getExtras().getByteArray("bitmap");
                changeCover(byteArray);
            } else if (requestCode == MomentFragment.NEW_MOMENT_REQUEST_CODE) {
                // After a new moment is posted, the list reloads from offset 0.
                loadData(GetDataType.REGET);
            } else if (requestCode == MomentFragment.MOMENT_DETAIL_PAGE_CHANGED) {
                if (adapter != null) {
                    // Returning from a detail page only redraws the rows; nothing is refetched.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shared crop step for both the camera and gallery paths. It sends the srcPicFileUri path with
     * a 3:3 (square) aspect and scaling on, and the result returns under
     * ACTIVITY_RESULT_CROPIMAGE_WITH_DATA.
     */
    private void cropImageUriByTakePhoto() {
        Intent intent = new Intent(this, CropImageActivity.class);
        String filePath = srcPicFileUri.getPath();
        intent.putExtra("image-path", filePath);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);
        startActivityForResult(intent, ACTIVITY_RESULT_CROPIMAGE_WITH_DATA);
    }

    /**
     * Makes sure a user object exists before writing the cover id. With none loaded, it first
     * fetches the signed-in user, stores the result in _user and continues to updateUser. A
     * failure from the cache is ignored, while a network failure or a null user shows a toast.
     */
    private void updateUserDetail(DirectoryUser userInfo, final Guid coverId) {
        if (userInfo == null) {
            GetUserDetail getUserDetail = new GetUserDetail(DirectoryConfiguration
                    .getUserId(this));
            CollaborationHeart.getDirectoryEngineInstance().invokeAsync(
                    getUserDetail, 3, true,
                    new HttpEngineCallback() {
                        @Override
                        public void handleFailure(HttpInvokeItem item, boolean isCache) {
                            if (isCache || MomentsActivity.this == null) {
                                return;
                            }
                            Toast.makeText(MomentsActivity.this, R.string.network_disable,
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                            DirectoryUser user = ((GetUserDetail) item).getOutput();
                            if (user != null) {
                                _user = user;
                                updateUser(_user, coverId);
                            } else {
                                Toast.makeText(
                                        MomentsActivity.this,
                                        getString(R.string.failed_to_update_cover),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            // The only caller passes _user, so this branch sends the same object that was checked
            // above.
            updateUser(_user, coverId);
        }
    }

    /**
     * Uploads the cover bytes as a directory image; progress updates are ignored. On completion it
     * moves to the UI thread because later steps touch views.
     */
    public void changeCover(final byte[] imageBytes) {
        new UploadFile(UploadFile.UploadFileType.IMAGE, UploadFile.UploadArea.DIRECTORY, imageBytes,
                0,
                new OnUploadStatusListener() {

                    @Override
                    public void uploadProgress(int progress) {
                    }

                    @Override
                    public void uploadCompleted(final boolean isSucceeded, final Guid fileId) {
                        if (MomentsActivity.this == null) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a successful upload with the header still alive goes
                                // further. The new cover is shown at once from the local bytes,
                                // and then the returned file id is saved to the profile.
                                if (cover != null && isSucceeded) {
                                    cover.setImageBitmap(BitmapFactory.decodeByteArray(
                                            imageBytes, 0, imageBytes.length));
                                    updateUserDetail(_user, fileId);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Writes the new cover id into the user's profile and reloads the header on success.
     */
    private void updateUser(DirectoryUser userInfo, Guid coverId) {
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        // Produces a JSON object with the single key "CoverId", which initUserInfo reads back to
        // build the cover URL.
        jsonWriter.name("CoverId").value(coverId);
        jsonWriter.endObject();

        // The whole emotionImagesJson string is replaced by this one-key object.
        userInfo.emotionImagesJson = jsonWriter.close();
        LoadingView.show(this, this);
        MomentApplication.getDirectoryEngine().invokeAsync(
                new UpdateUserDetail(userInfo),
                3, true,
                new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        Toast.makeText(
                                MomentsActivity.this,
                                MomentsActivity.this.getResources().getString(
                                        R.string.update_cover_succeed),
                                Toast.LENGTH_SHORT).show();
                        LoadingView.dismiss();
                        // The header is reloaded for the signed-in user, whose profile was just
                        // changed.
                        initUserInfo(DirectoryConfiguration.getUserId(MomentsActivity.this));
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                        LoadingView.dismiss();
                        Toast.makeText(
                                MomentsActivity.this,
                                MomentsActivity.this.getResources().getString(
                                        R.string.network_disable),
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Fetches a user's details with invoke type 4 and fills the header; failures are ignored, so
     * the header keeps its previous content.
     */
    private void initUserInfo(Guid userId) {
        GetUserDetail item = new GetUserDetail(userId);
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(item,
                4, true,
                new HttpEngineCallback() {

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {

                    }

                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        DirectoryUser user = ((GetUserDetail) item).getOutput();
                        // Nothing is applied once onDestroy has nulled the header views; otherwise
                        // _user is replaced with the fresh details.
                        if (user != null && name != null && cover != null) {
                            _user = user;
                            name.setText(user.name);
                            // The portrait URL requests a square png at the medium portrait size.
                            String portraitUrl = CollaborationHeart
                                    .getDirectoryImageHub()
                                    .getImageUrl(
                                            user.portraitId,
                                            7,
                                            Constants.portraitSizeM,
                                            Constants.portraitSizeM,
                                            "png"); //$NON-NLS-1$
                            BOImageLoader.getInstance().DisplayImage(portraitUrl, avatar);
                            signature.setText(TextUtils.isEmpty(user.emotionSignature) ? "" : user.emotionSignature);//$NON-NLS-1$
                            // An empty signature is hidden rather than shown as a blank line.
                            signature.setVisibility(TextUtils.isEmpty(user.emotionSignature) ?
                                    View.GONE : View.VISIBLE);
                            // The cover changes only when emotionImagesJson holds a non-empty
                            // "CoverId"; otherwise the current cover image stays.
                            if (!TextUtils.isEmpty(user.emotionImagesJson)) {
                                JSONObject jsonObject = JsonUtility
                                        .parseJsonObject(user.emotionImagesJson);
                                if (jsonObject != null
                                        && jsonObject.has("CoverId")) {
                                    Guid coverId = JsonUtility.optGuid(jsonObject,
                                            "CoverId");
                                    if (!Guid.isNullOrEmpty(coverId)) {
                                        String coverUrl = CollaborationHeart
                                                .getDirectoryImageHub()
                                                .getImageUrl(
                                                        coverId,
                                                        3,
                                                        DensityUtils.getScreenWidth(MomentsActivity.this),
                                                        DensityUtils.dp2px(200),
                                                        "jpg"); //$NON-NLS-1$
                                        BOImageLoader.getInstance().DisplayImage(coverUrl, cover);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Back returns RESULT_OK, matching the logo button.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

}
