/*
 * Collects attachments for a wish, shows them in a swipeable list, and hands the list back to the
 * caller. The caller passes a wish id and an optional starting list in the intent, and initAdapter
 * binds that list to the adapter. The camera, gallery and file-chooser buttons start other
 * screens, and onActivityResult turns each result into a FileEntity that is appended to filesList.
 * Tapping a row opens an image, or opens or downloads a file, and swiping a row left deletes it.
 * The title-bar text button returns filesList with RESULT_OK, asking for confirmation first if the
 * adapter reports an upload still in progress.
 */
package mimeno.wishingwell.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.MD5;
import android.common.StorageUtility;
import android.common.log.Logger;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.wishingwell.entity.FileEntity;
import mimeno.wishingwell.entity.FileEntityType;
import mimeno.wishingwell.ui.adapter.AddFileAdapter;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.common.view.ui.ChooseFileActivity;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.albumutils.ImageItem;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.OfficeUtil;
import collaboration.infrastructure.ui.util.PhotoUtility;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class WWAddFilesActivity extends BaseActivity {

    public static final int REQUEST_CODE_OPENFILE_FROM_OTHERAPP = 99;

    private Activity mActivity;

    private LinearLayout takePhoto;
    private LinearLayout photos;
    private LinearLayout files;
    private LinearLayout link;
    private LinearLayout swift;
    /**
     * Holds the camera output Uri from the moment switchActivity starts the camera until
     * addPathFromTakePhoto reads it. It is saved and restored through the instance state under the
     * key "ImageUri".
     */
    private static   Uri imageUri ;

    private AddFileAdapter adapter;
    private Guid wishId;
    /**
     * Paths of images added in this session. A swipe-delete removes an entry by its path, and
     * reGetPath rebuilds the whole list.
     */
    private ArrayList<String> imageListFilePath = new ArrayList<String>();
    /**
     * Maps the absolute path of each temp copy made in addPathFromPictures to the ImageItem it was
     * copied from, so reGetPath can rebuild selectedImageItem from paths alone.
     */
    private HashMap<String,ImageItem> itemMap = new HashMap<String,ImageItem>();
    private  ArrayList<String> filePathList = new ArrayList<String>();
    private SwipeMenuListView fileList;
    private LinearLayout nodata;
    private int itemLayout = R.layout.card_item_simple;
    /**
     * The list the adapter displays and the one returned to the caller. initAdapter replaces this
     * initial empty list with the intent extra, or with a new empty list when there is none.
     */
    private  ArrayList<FileEntity> filesList = new  ArrayList<FileEntity>();
    /**
     * Set from the gallery picker's result. reGetPath only rebuilds it when it is non-null, that
     * is after at least one gallery pick.
     */
    private ArrayList<ImageItem> selectedImageItem;
    private TextView titleTextBtn;
    /**
     * Created in onCreate; the file dialog uses it to queue a download when the file is not on
     * disk.
     */
    private DownloadPool downloadPool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        // The wish id must be read before initAdapter, which passes it to the adapter.
        getData();
        // Restoring the Uri lets a camera result that arrives after the activity was recreated
        // still locate the captured photo.
        if (savedInstanceState!=null&&savedInstanceState.containsKey("ImageUri")){
            imageUri = (Uri)savedInstanceState.getParcelable("ImageUri");
        }

        downloadPool = new DownloadPool(mActivity,128);
        // Order matters here. initActionBarView sets the content view, so it must come before
        // setupView's findViewById calls, and the list view and title button must exist before the
        // swipe menu and listeners are attached.
        initActionBarView();
        this.setupView();
        initSwipeMenuListview();
        this.setListener();
        initAdapter();
    }

    private void getData(){
        wishId = (Guid) getIntent().getSerializableExtra("WishId");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // switchActivity disables the tapped button while its screen is open, so all five are
        // re-enabled whenever this activity comes back to the front.
        takePhoto.setEnabled(true);
        photos.setEnabled(true);
        files.setEnabled(true);
        link.setEnabled(true);
        swift.setEnabled(true);
    }

    private void initActionBarView() {
        // Inflates the layout that setupView later searches for its views.
        setAbContentView(R.layout.ww_add_files_activity);
        mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText(getResources().getString(R.string.add_files_title_string));
        mAbTitleBar.setLogo(R.drawable.menu_ww_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_setting_bg));

        // A text button on the right of the title bar acts as the "done" action; its click handler
        // is set in setListener.
        titleTextBtn = new TextView(this);
        titleTextBtn.setTextColor(getResources().getColor(R.color.new_apply_comfirm_color));
        titleTextBtn.setGravity(Gravity.CENTER_VERTICAL);
        titleTextBtn.setBackgroundDrawable(null);
        titleTextBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTextBtn.setPadding(0, 0, DensityUtils.dp2px(18), 0);
        titleTextBtn.setText(getResources().getString(R.string.select_shenpi_people_finished));
        titleTextBtn.setSingleLine();
        mAbTitleBar.addRightView(titleTextBtn);
    }

    private void setupView() {
        nodata = (LinearLayout) findViewById(R.id.no_data_view);
        takePhoto = (LinearLayout) findViewById(R.id.take_photo_btn);
        photos = (LinearLayout) findViewById(R.id.photos);
        files = (LinearLayout) findViewById(R.id.files);
        link = (LinearLayout) findViewById(R.id.four_btn);
        swift = (LinearLayout) findViewById(R.id.swift);
        fileList = (SwipeMenuListView)findViewById(R.id.files_list);

    }

    private void initSwipeMenuListview(){
        fileList.setCloseInterpolator(new BounceInterpolator());
        // creator builds a single delete item for every row.
        fileList.setMenuCreator(creator);
        fileList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the delete item, the only one creator adds. The path is removed from
                // imageListFilePath (first match only) before the row is dropped from filesList by
                // position. Returning false lets the library close the swipe menu.
                switch (index) {
                    case 0:
                        String _path =  filesList.get(position).getPath();
                        imageListFilePath.remove(_path);
                        filesList.remove(position);
                        adapter.notifyDataSetChanged();
                        return false;
                    default:
                        return true ;
                }
            }
        });
    }

    private void initAdapter(){
        // showNoDataView runs before the null check, and it treats a null list as empty, so the
        // empty view shows when no list was passed in.
        filesList = (ArrayList<FileEntity>) getIntent().getSerializableExtra(WWConstDef.MATERIAL_DELIVERY_KEY);
        showNoDataView();
        adapter = new AddFileAdapter(this);
        adapter.setWishId(wishId);
        // A missing extra becomes an empty list so that the later add calls in the result handlers
        // never hit null.
        if (null==filesList){
            filesList = new  ArrayList<FileEntity>();
        }
        adapter.setAdapterData(filesList);
        fileList.setAdapter(adapter);
    }

    private void setListener(){
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler ignores a tap that Utils.isFastDoubleClick reports as a rapid
                // repeat, so one tap cannot launch the same screen twice.
                if (!Utils.isFastDoubleClick()) {
                    switchActivity(takePhoto);
                }
            }
        });
        photos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    switchActivity(photos);
                }
            }
        });
        files.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    switchActivity(files);
                }
            }
        });
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    switchActivity(link);
                }
            }
        });

        swift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    switchActivity(swift);
                }
            }
        });

        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!Utils.isFastDoubleClick()) {
                    // Guards the get(position) below against an empty or missing list.
                    if (null == filesList || filesList.isEmpty()) {
                        return;
                    } else {
                        FileEntity fileEntity = filesList.get(position);
                        if (fileEntity != null) {
                            // Only Image and File entries react to a tap; any other type is
                            // ignored.
                            switch (fileEntity.getType()) {
                                case Image:
                                    openImage(fileEntity);
                                    break;
                                case File:
                                    openFile(fileEntity);
                                    break;
                                default:
                                    break;
                            }

                        }
                    }
                }

            }
        });

        titleTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    // With no upload running, the current filesList goes back to the caller under
                    // MATERIAL_DELIVERY_KEY.
                    if (adapter.isHaveFileUploading()) {
                        showAddFilesNotFinishDialog();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra(WWConstDef.MATERIAL_DELIVERY_KEY, filesList);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });
    }

    private void showAddFilesNotFinishDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.dialog_title);
        alertDialog.setMessage(getString(R.string.have_files_uploading_wait));
        // Choosing the positive button returns the list and finishes exactly as if no upload were
        // running. The negative button only closes the dialog and leaves the user on this screen.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_give_up), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.putExtra(WWConstDef.MATERIAL_DELIVERY_KEY, filesList);
                    setResult(RESULT_OK, intent);
                    finish();
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!Utils.isFastDoubleClick()) {
                            alertDialog.dismiss();
                        }
                    }
                });
        alertDialog.show();
    }



    /**
     * Builds an Attachment only to get the entity's id for the remote URL. The image screen
     * receives both that URL and the local path; newly added entries carry Guid.empty as their id.
     */
    public void openImage(FileEntity fileEntity){
        Attachment attachment = initAttachment(fileEntity);
        Intent intent =  CollaborationIntentCenter.createImageDetailIntent(mActivity,
                                WishingWellApplication.getAttachmentUrl(fileEntity.getWishId(),attachment.id), fileEntity.getPath());
        mActivity.startActivity(intent);
    }

    /**
     * Whether the local file exists decides the menu: an existing file can be opened, while a
     * missing one is offered for download to that same path.
     */
    public void openFile(FileEntity fileEntity){
        File file = new File(fileEntity.getPath());
        Attachment attachment = initAttachment(fileEntity);
        showIsDownLoadedOrOpenedActionDialog(file.exists(),fileEntity.getPath(),
                WishingWellApplication.getAttachmentUrl(fileEntity.getWishId(),attachment.id),attachment);
    }

    /**
     * The size comes from the local file, and java.io.File.length() gives 0 when the file does not
     * exist. The MIME type is looked up from the file name, not from the file contents.
     */
    private  Attachment initAttachment(FileEntity fileEntity){
        File _file =  new File(fileEntity.getPath());
        Attachment _attachment = new Attachment();
        _attachment.name = fileEntity.getFileName();   //设定文件名
        _attachment.id = fileEntity.getId();  //设定ID
        _attachment.mimeType = AttachmentExtension.getMimeType(_attachment.name);  //设定文件类型
        _attachment.size = _file.length();  //设定文件大小
        _attachment.duration = 0;  //设定文件持续时间
        return _attachment;
    }

    /**
     *  显示文件下载到本地或者打开文件的Dialog
     */
    private void showIsDownLoadedOrOpenedActionDialog(final boolean isOpened, final String path, final String filePathUrl, final Attachment _attachment) {
        // The dialog has two entries, and their order fixes the menu indexes: entry 0 is open (or
        // download) and entry 1 is cancel.
        final Dialog dlg = new Dialog(mActivity);
        LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.list_dialog, null,
                false);
        ListView menus = (ListView) view.findViewById(R.id.list_menu);

        if (isOpened)
            menus.setAdapter(new ArrayAdapter<String>(mActivity,
                    android.R.layout.simple_list_item_1, new String[] {
                    mActivity
                            .getResources()
                            .getString(
                                    R.string.dialog_menu_open_file),
                    mActivity
                            .getResources()
                            .getString(
                                    R.string.dialog_menu_cancel), }));
        else
            menus.setAdapter(new ArrayAdapter<String>(mActivity,
                    android.R.layout.simple_list_item_1, new String[] {
                    mActivity
                            .getResources()
                            .getString(
                                    R.string.dialog_menu_downloaded_to_the_local),
                    mActivity
                            .getResources()
                            .getString(
                                    R.string.dialog_menu_cancel), }));


        menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int menuIndex, long id) {
                if (!Utils.isFastDoubleClick()) {
                    switch (menuIndex) {
                        // When the file exists it opens from the local path through OfficeUtil.
                        // Otherwise the attachment is queued on downloadPool to fetch filePathUrl
                        // into path.
                        case 0:
                            // 打开文件或下载到本地
                            if (isOpened)
                                OfficeUtil.openAppFile(WWAddFilesActivity.this,
                                        path,
                                        _attachment,
                                        false,
                                        null,
                                        null,
                                        null);
                            else
                                downloadPool
                                        .addTask(_attachment,
                                                filePathUrl,
                                                path);
                            break;
                        case 1:
                            // 取消
                            dlg.dismiss();
                            break;
                        default:
                            break;
                    }
                    // Closes the dialog after every accepted tap, whichever entry was picked.
                    dlg.dismiss();
                }
            }

        });

        dlg.setContentView(view);
        // 设置对话框标题
        dlg.setTitle(R.string.action_dialog_title);
        dlg.show();
    }

    /**
     * Disables the tapped button and enables the other four. Of the five, only takePhoto, photos
     * and files start another screen; onResume later re-enables them all.
     */
    private void  switchActivity(LinearLayout view){
        if (view==takePhoto){
            takePhoto.setEnabled(false);
            photos.setEnabled(true);
            files.setEnabled(true);
            link.setEnabled(true);
            swift.setEnabled(true);
            // The returned Uri is stored so the REQUEST_TAKE_PHOTO result can find the photo.
            imageUri = PhotoUtility.takePhoto(this);
        }else if (view==photos){
            photos.setEnabled(false);
            takePhoto.setEnabled(true);
            files.setEnabled(true);
            link.setEnabled(true);
            swift.setEnabled(true);
            PhotoUtility.pickImage(this,0, false);
        }else if (view==files){
            files.setEnabled(false);
            takePhoto.setEnabled(true);
            photos.setEnabled(true);
            link.setEnabled(true);
            swift.setEnabled(true);
            pickFileActivity();
        }
        else if (view==link){
            link.setEnabled(false);
            takePhoto.setEnabled(true);
            photos.setEnabled(true);
            files.setEnabled(true);
            swift.setEnabled(true);
        }
        else if (view==swift){
            swift.setEnabled(false);
            takePhoto.setEnabled(true);
            link.setEnabled(true);
            photos.setEnabled(true);
            files.setEnabled(true);
        }
    }

    private void pickFileActivity() {
        Intent intent = new Intent(this, ChooseFileActivity.class);
        // The size limit is passed only when the module application instance exists; otherwise
        // ChooseFileActivity gets no limit extra.
        if (WishingWellApplication.moduleApplicationInstance!=null)
            intent.putExtra("allowedMaxFileSize", WishingWellApplication.moduleApplicationInstance.attachementMaxSize);
        // Tells ChooseFileActivity not to switch to an upload screen, so it just returns the
        // chosen file's path and name here.
        intent.putExtra(WWConstDef.IS_SWITCH_TO_UPLOAD_ACTIVITY, false);
        startActivityForResult(intent, WWConstDef.PICK_FILE_REQUEST_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled pick leaves the list unchanged. Each handled
        // branch scrolls the list to its last row afterwards.
        if (resultCode == RESULT_OK) {
            // 1000: 拍照返回
            if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO) {
                addPathFromTakePhoto();
                moveScrollToLastMessage();
            // 1003: 从相册选择图片返回
            } else if (requestCode == PhotoUtility.REQUEST_SELECT_PHOTOS && null != data) {
                addPathFromPictures(data);
                moveScrollToLastMessage();
            }else if (requestCode == WWConstDef.WATCH_RESULT && data != null){
                reGetPath(data);
                moveScrollToLastMessage();
            } else if (requestCode == WWConstDef.PICK_FILE_REQUEST_CODE && null != data) {
                addFileEntityToList(data);
                moveScrollToLastMessage();
            }
        }

    }


    /**
     * Reads the "filePath" and "fileName" extras returned by ChooseFileActivity. A null or empty
     * wishId is stored as Guid.empty, and the MD5 is computed from the file on disk at this point.
     */
    private void addFileEntityToList(Intent data){
        FileEntity  _fileEntity = new FileEntity();
        _fileEntity.setWishId(Guid.isNullOrEmpty(wishId)? Guid.empty:wishId);
        _fileEntity.setId(Guid.empty);
        _fileEntity.setMd5(MD5.getMd5ByFile(new File(data.getStringExtra("filePath"))));
        _fileEntity.setType(FileEntityType.File);
        _fileEntity.setPath(data.getStringExtra("filePath"));
        _fileEntity.setFileName(data.getStringExtra("fileName"));
        _fileEntity.setUploadTime(0L);
        _fileEntity.setUploadState(FileEntity.UploadState.NOT_UPLOAD);
        filesList.add(_fileEntity);
        adapter.notifyDataSetChanged();
        showNoDataView();
    }

    /**
     * Replaces both selectedImageItem and imageListFilePath with the returned paths, and does
     * nothing when either list is null.
     */
    private void reGetPath(Intent data){
        ArrayList<String> _imageListFilePath = (ArrayList<String>) data.getSerializableExtra("imagePathList");

        if (selectedImageItem!=null&&_imageListFilePath!=null){
            selectedImageItem.clear();
            imageListFilePath.clear();
            for (String path:_imageListFilePath){
                selectedImageItem.add(itemMap.get(path.startsWith("file://")?path.substring("file://".length()):path));
                imageListFilePath.add(path.startsWith("file://")?path.substring("file://".length()):path);
            }
        }
    }




    //onActivityResult 获取返回的图片
    private void addPathFromPictures(Intent intent){
        if (null != intent) {
             // Each picked image is copied into the user's internal temp folder, and the copy's
             // path is used from here on; a copy whose name is already taken in the folder gets
             // a numbered prefix, while the entry keeps the picked file's name.
             selectedImageItem = (ArrayList<ImageItem>) intent.getSerializableExtra("selectedImageItem");
            // Items that are null or have an empty path are skipped silently. A path whose file no
            // longer exists shows a toast and is skipped.
            for (ImageItem imageItem:selectedImageItem){
                if (imageItem != null && !TextUtils.isEmpty(imageItem.imagePath)) {
                    File originFile = new File(imageItem.imagePath);
                    if (!originFile.exists()){
                        Toast.makeText(this, R.string.cannot_find_image_file, Toast.LENGTH_SHORT).show();
                        continue;
                    }

                    // The temp folder is created on demand before the first copy into it.
                    File tempFolder = new File(CollaborationHeart.getUserStorage().getInternalTempPath());
                    if (!tempFolder.exists()) {
                        tempFolder.mkdirs();
                    }

                    File file = new File(tempFolder, originFile.getName());
                    // Example: if "a.jpg" exists, the loop tries "1_a.jpg", then "2_a.jpg", and so
                    // on until it finds a free name.
                    int copyIndex = 1;
                    while (file.exists()) {
                        file = new File(tempFolder, copyIndex++ + "_" + originFile.getName());
                    }
                    // A failed copy is only logged. The entry is still added below with the copy's
                    // path and an MD5 read from that path.
                    try {
                        StorageUtility.copyFile(originFile, file);
                    } catch (Exception e) {
                        Logger.error("WWAddFilesActivity", "Failed to copy file.", e);
                    }
                    imageListFilePath.add(file.getAbsolutePath());
                    // Keyed by the copy's absolute path, which is the same string stored in
                    // imageListFilePath and in the entity's path.
                    itemMap.put(file.getAbsolutePath(),imageItem);
                    FileEntity  _fileEntity = new FileEntity();
                    _fileEntity.setWishId(Guid.isNullOrEmpty(wishId)? Guid.empty:wishId);
                    _fileEntity.setId(Guid.empty);
                    _fileEntity.setMd5(MD5.getMd5ByFile(file));
                    _fileEntity.setType(FileEntityType.Image);
                    _fileEntity.setPath(file.getAbsolutePath());
                    _fileEntity.setFileName(originFile.getName());
                    _fileEntity.setUploadState(FileEntity.UploadState.NOT_UPLOAD);
                    filesList.add(_fileEntity);
                }
            }
            // The adapter and empty view are refreshed once after the loop rather than once per
            // image.
            adapter.notifyDataSetChanged();
            showNoDataView();
        }


    }

    /**
     * Shows the empty view when the list is null or has no items, and shows the list otherwise.
     */
    private void showNoDataView(){
        if (filesList!=null&&filesList.size()>0){
            nodata.setVisibility(View.INVISIBLE);
            fileList.setVisibility(View.VISIBLE);
        }else {
            nodata.setVisibility(View.VISIBLE);
            fileList.setVisibility(View.INVISIBLE);
        }
    }



    private void moveScrollToLastMessage() {

        if (this.fileList != null && this.adapter != null) {
            // Selects the last row with a large negative top offset, which pushes the list to its
            // bottom. The same call is posted again so it runs after the list has laid out the
            // rows just added.
            this.fileList.setSelectionFromTop(this.adapter.getCount() - 1, -100000 - this.fileList.getPaddingTop());
            this.fileList.post(new Runnable() {

                @Override
                public void run() {
                    WWAddFilesActivity.this.fileList.setSelectionFromTop(WWAddFilesActivity.this.adapter.getCount() - 1,
                            -100000 - WWAddFilesActivity.this.fileList.getPaddingTop());
                }
            });
        }

    }

    private void addPathFromTakePhoto() {

        // Converts the camera Uri to a file path, then passes it through rotateImage. An empty
        // result means the photo could not be recovered, and only a toast is shown.
        String tempFilePath = PhotoUtility.onPhotoTaken(this,imageUri);
        tempFilePath = PhotoUtility.rotateImage(this,tempFilePath);
        if (!TextUtils.isEmpty(tempFilePath)) {
            File takePhotoFile = new File(tempFilePath);
            // The media scan runs only when the file exists, but the entry is added whether or not
            // it exists.
            if (null != takePhotoFile && takePhotoFile.exists()) {
                ImageUtils.scanPhotos(takePhotoFile, this);
            }
            imageListFilePath.add(tempFilePath);

            FileEntity  _fileEntity = new FileEntity();
            _fileEntity.setWishId(Guid.isNullOrEmpty(wishId)? Guid.empty:wishId);
            _fileEntity.setId(Guid.empty);
            _fileEntity.setMd5(MD5.getMd5ByFile(takePhotoFile));
            _fileEntity.setType(FileEntityType.Image);
            _fileEntity.setFileName(null==takePhotoFile?"":takePhotoFile.getName());
            _fileEntity.setPath(tempFilePath);
            _fileEntity.setUploadTime(0L);
            _fileEntity.setUploadState(FileEntity.UploadState.NOT_UPLOAD);
            filesList.add(_fileEntity);
            adapter.notifyDataSetChanged();
            showNoDataView();
        } else
            Toast.makeText(this, R.string.image_process_gettakenimage_failed, Toast.LENGTH_SHORT).show();

    }

    /**
     * Each row gets one 60dp-wide delete item, which the menu listener above handles as index 0.
     */
    private SwipeMenuCreator creator = new SwipeMenuCreator() {
        @Override
        public void create(SwipeMenu menu) {

            SwipeMenuItem deleteItem = new SwipeMenuItem(WWAddFilesActivity.this);
            deleteItem.setBackground(R.drawable.material_delete_drawable);
            deleteItem.setWidth(DensityUtils.dp2px(60));
            deleteItem.setTitle(getString(R.string.material_delete));
            deleteItem.setTitleSize(18);
            deleteItem.setTitleColor(Color.WHITE);
            menu.addMenuItem(deleteItem);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pending camera Uri so onCreate can restore it after the process is recreated.
        outState.putParcelable("ImageUri", imageUri);
        super.onSaveInstanceState(outState);
    }
}
