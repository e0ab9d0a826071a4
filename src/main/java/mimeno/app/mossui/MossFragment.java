/*
 * Shows a user's remote file store as a browsable list: the root or a chosen folder is fetched
 * through an HttpEngine, further pages are appended on scroll, and a breadcrumb bar tracks the
 * path. Each listing request is stamped with the current folderPath, and its callback drops the
 * response when the user has moved on. Folders are placed before files, and file items are checked
 * against a local MossFileDB copy to flag remote changes. A long press switches into a selection
 * mode whose bar offers attributes and sharing, while a plain tap opens folders or drives the
 * download, open and preview dialogs. Uploads and folder creation reload the current view when
 * they succeed.
 */
package mimeno.app.mossui;

import android.app.Activity;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.app.mossui.adapter.FileDirectoryAdapter;
import mimeno.app.mossui.dialog.FileAttrDialog;
import mimeno.app.mossui.dialog.FileDownContinueDialog;
import mimeno.app.mossui.dialog.FileDownDialog;
import mimeno.app.mossui.dialog.FolderCreateDialog;
import mimeno.app.mossui.dialog.MossDialog;
import mimeno.app.talktime.PickTalkActivity;
import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.momentgarden.ui.UploadDocumentActivity;
import mimeno.taskforce.ui.PickTaskActivity;

import collaboration.common.view.ui.ChooseFileActivity;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.GuidePageActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.OfficeUtil;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.moss.MossAttachmentExtension;
import com.garmedor.moss.invokeitems.CreateFolders;
import com.garmedor.moss.invokeitems.FilesApiListChildren;
import com.garmedor.moss.invokeitems.GraphApiListChildren;
import com.garmedor.moss.listener.FileUploadStatusListenenr;
import com.garmedor.moss.module.FileType;
import com.garmedor.moss.module.MossFile;
import com.garmedor.moss.mossfiledb.MossFileDB;
import com.garmedor.moss.uploadtask.MossFileUploadTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click target for the file dialogs and as the download listener, forwarding download
 * actions to the list adapter.
 */
public class MossFragment extends BOFragment implements MossDialog.FileOnClickListener, DownLoadListener {

    private static final int REQUEST_CODE_OPENFILE_FROM_OTHERAPP = 1000;
    /**
     * Request code under which the file chooser's result reaches onActivityResult and starts an
     * upload.
     */
    private static final int PICK_FILE_REQUEST_CODE = 1001;
    /**
     * Request code for the share pickers; onActivityResult does not act on it.
     */
    private final int CHOOSE_FORWARD_MESSAGE_CODE = 113;
    protected Dialog dialog;
    protected ArrayList<Button> navigationButtons;
    /**
     * Item highlighted in selection mode; its row view is reset to white when another item is
     * selected or the mode ends.
     */
    protected MossFile selectItem;
    protected Activity _hostActivity;
    protected View rootView;
    protected PullToRefreshListView mossList;
    protected FileDirectoryAdapter fileAdapter;
    /**
     * True while the list is in long-press selection mode, where a tap selects an item instead of
     * opening it.
     */
    protected boolean isLongClick;
    protected TextView folderAdd;
    protected TextView fileUpload;
    protected TextView fileShare;
    protected LinearLayout navbarGroup;
    protected AbTitleBar abTitleBar;
    private LinearLayout emptyLayout;
    protected LinearLayout navigationBar;
    protected HttpEngine _httpEngine;
    /**
     * Listing currently shown after folder-first ordering; listing loads clear it, and
     * initMossFile uses it to decide whether an error message should appear.
     */
    protected List<MossFile> mMossFile;
    protected TextView fileAtt;
    /**
     * Name and id of the folder being shown; both are empty at the root, and an empty fileId
     * selects root-level URLs in UploadFile.
     */
    protected String fileName = "";
    protected String fileId = "";
    /**
     * Listener of the open attributes dialog, set in setOnListener and fed by refreshView.
     */
    protected DownLoadListener downLoadListener;
    protected HorizontalScrollView scrollView;
    /**
     * Buffer for one appended page from autoLoadData; it is cleared before each paging request.
     */
    protected List<MossFile> autoMossFile;
    private  TextView cancelTv;
    /**
     * Slash-terminated path built from the breadcrumb texts, empty at the root; every listing
     * response must carry the same value or its callback discards it.
     */
    private String folderPath = "";
    /**
     * True selects GraphApiListChildren requests and the graph upload URL, and false selects
     * FilesApiListChildren and the files upload URL; onAttach reads it from
     * DirectoryConfiguration.
     */
    private boolean isGraphOrFiles = true;
    /**
     * False when the host intent carries an "email" extra, in which case listings are requested
     * for that address through a separate engine.
     */
    private boolean isMeMoss = true;
    private String email;
    /**
     * Upload size limit in graph mode: 4 * 1024 * 1024 = 4,194,304 bytes, and a file of this size
     * or more is refused.
     */
    private int fourMbSize = 4 * 1024 * 1024;
    /**
     * Link to the next page of the current listing, replaced by every listing response; when it is
     * empty, autoLoadData does nothing.
     */
    private String nextLink;
    /**
     * Guards against a second paging request while one is running, and is reset at the start of
     * both paging callbacks.
     */
    private boolean isAutoLoadData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views must exist before the steps below: loadData writes into navigationBar, and
        // initActionBarView uses _hostActivity, which onAttach has already set.
        rootView = inflater.inflate
                (R.layout.layout_moss_fragment, container, false);
        navigationButtons = new ArrayList<Button>();
        mMossFile = new ArrayList<MossFile>();
        initActionBarView();
        initView(rootView);
        setOnListener();
        setNavigationBarParam();
        // The first load uses type 4, so loadData does not show the loading overlay.
        loadData(4);
        // Opens the guide screen once, while the "userGuideMoss" preference is still false; the
        // preference map is fetched twice, and both fetches must succeed.
        if (CollaborationHeart.getUserPreferencesMap(_hostActivity) != null && !CollaborationHeart.getUserPreferencesMap(_hostActivity).getBoolean("userGuideMoss")){
            Intent newIntent = new Intent(_hostActivity, GuidePageActivity.class);
            newIntent.putExtra("GuideType", "userGuideMoss");
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this._hostActivity = activity;

        // This flag is read first because montageUrl, which is called below for another user's
        // view, branches on it.
        isGraphOrFiles = DirectoryConfiguration.getO365IsGraphOrFiles(_hostActivity);
        // Without an "email" extra the signed-in user's own store is shown through the default
        // engine, and the default service is also recorded as the other-user service.
        if (!activity.getIntent().hasExtra("email")) {
            isMeMoss = true;
            _httpEngine = MossApplication.getMossEngine();
            DirectoryConfiguration.setOtherMossService(_hostActivity, DirectoryConfiguration.getDefaultMossService(_hostActivity));
        } else {
            email = _hostActivity.getIntent().getStringExtra("email");
            isMeMoss = false;
            // For another user, the engine is built on montageUrl; in files mode the recorded
            // service is the per-user root from montageRootUrl.
            _httpEngine = MossApplication.getOtherMossEngine(montageUrl());
            if (isGraphOrFiles){
                DirectoryConfiguration.setOtherMossService(_hostActivity,DirectoryConfiguration.getDefaultMossService(_hostActivity));
            }else{
                DirectoryConfiguration.setOtherMossService(_hostActivity,montageRootUrl());
            }

        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private child manager field by reflection, so a later
            // attach cannot reuse a manager tied to the old host; a missing field or denied access
            // becomes a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Lists the root of the store; only type 3 shows the loading overlay here, and the breadcrumb
     * state is reset to a single root button before the request goes out.
     */
    public void loadData(int httpInvokeType) {

        if (3 == httpInvokeType && (!LoadingView.isShow())) {
            LoadingView.show(_hostActivity, _hostActivity);
        }
        if (mMossFile != null) {
            mMossFile.clear();
        }
        // The root button is only added to the list, never to the bar, whose views are removed;
        // the bar therefore stays empty at the root until a folder is entered.
        navigationButtons.clear();
        navigationBar.removeAllViews();
        Button button = new Button(_hostActivity);
        button.setText(getString(R.string.text_moss_folder_root));
        // An empty baseId marks the root crumb, and the breadcrumb click handler uses this to call
        // loadData instead of loadFolderData.
        button.setTag(new FileInfo("", fileName));
        navigationButtons.add(button);

        if (isGraphOrFiles) {
            if (isMeMoss) {
                GraphApiListChildren graphApiListChildren = new GraphApiListChildren(LoginConfiguration.getAccountName(_hostActivity));
                graphApiListChildren.folderPath = folderPath;
                // The request keeps the folderPath that was current when it was sent, so
                // getListChildrenCallBack can tell whether it is still relevant.
                _httpEngine.invokeAsync(graphApiListChildren, httpInvokeType, true, getListChildrenCallBack);
            } else {
                GraphApiListChildren graphApiListChildren = new GraphApiListChildren(email);
                graphApiListChildren.folderPath = folderPath;
                _httpEngine.invokeAsync(graphApiListChildren, httpInvokeType, true, getListChildrenCallBack);
            }
        } else {
            if (isMeMoss) {
                FilesApiListChildren filesApiListChildren = new FilesApiListChildren();
                filesApiListChildren.folderPath = folderPath;
                _httpEngine.invokeAsync(filesApiListChildren, httpInvokeType, true, getListChildrenCallBack);
            } else {
                FilesApiListChildren filesApiListChildren = new FilesApiListChildren(email, 0);
                filesApiListChildren.folderPath = folderPath;
                _httpEngine.invokeAsync(filesApiListChildren, httpInvokeType, true, getListChildrenCallBack);
            }
        }
    }

    /**
     *
     * auto load data when ListView scroll to the bottom
     *
     */
    public void autoLoadData(){
        // Runs only when another page exists and no paging request is in flight; the flag is set
        // before sending so repeated idle scroll events do not fetch the same page twice.
        if (!TextUtils.isEmpty(nextLink) && !isAutoLoadData){
            Log.e("","autoLoadData");
            if(autoMossFile != null){
                autoMossFile.clear();
            }
            isAutoLoadData = true;
            String mossRootUrl = DirectoryConfiguration.getDefaultMossService(_hostActivity);
            // Turns the absolute next-page link into a path relative to the service root: with
            // root R and link R + "/a/b?p", the replace leaves "/a/b?p" and the substring drops
            // the first character, giving "a/b?p".
            String relativeUrl = nextLink.replace(mossRootUrl,"");
            relativeUrl = relativeUrl.substring(1,relativeUrl.length());
            if(isGraphOrFiles){
                if(isMeMoss){
                    GraphApiListChildren graphApiListChildren = new GraphApiListChildren(relativeUrl,true);
                    graphApiListChildren.folderPath = folderPath;
                    // Paging always uses type 3, and its result goes to
                    // autoGetListChildrenCallBack, which appends instead of replacing.
                    _httpEngine.invokeAsync(graphApiListChildren, 3, true, autoGetListChildrenCallBack);
                }else{
                    GraphApiListChildren graphApiListChildren = new GraphApiListChildren(relativeUrl,true);
                    graphApiListChildren.folderPath = folderPath;
                    _httpEngine.invokeAsync(graphApiListChildren, 3, true, autoGetListChildrenCallBack);
                }
            }else{
                if (isMeMoss){
                    FilesApiListChildren filesApiListChildren = new FilesApiListChildren(relativeUrl,true);
                    filesApiListChildren.folderPath = folderPath;
                    _httpEngine.invokeAsync(filesApiListChildren, 3, true, autoGetListChildrenCallBack);
                }else{
                    FilesApiListChildren filesApiListChildren = new FilesApiListChildren(relativeUrl,true);
                    filesApiListChildren.folderPath = folderPath;
                    _httpEngine.invokeAsync(filesApiListChildren, 3, true, autoGetListChildrenCallBack);
                }
            }
        }
    }

    /**
     * Handles root listings; the shown list goes through getMossFiles, so only entries directly
     * under a Documents folder appear.
     */
    HttpEngineCallback getListChildrenCallBack = new HttpEngineCallback() {
        @Override
        public void handleSuccess(HttpInvokeItem item, boolean isCache) {

            String resultFolderPath;
            if (isGraphOrFiles) {
                resultFolderPath = ((GraphApiListChildren) item).folderPath;
            } else {
                resultFolderPath = ((FilesApiListChildren) item).folderPath;
            }

            // A response for a folder other than the one now shown, for example after the user
            // tapped into a subfolder, changes nothing, but the overlay and refresh spinner below
            // are still stopped.
            if (resultFolderPath.equals(folderPath)) {
                if (isGraphOrFiles) {
                    GraphApiListChildren.Result result = ((GraphApiListChildren) item).getOutput();
                    // Stores the next-page link so that scrolling near the bottom can fetch more.
                    nextLink = result.nextLink;
                    mMossFile = orderByList(result.value);
                } else {
                    FilesApiListChildren.Result result = ((FilesApiListChildren) item).getOutput();
                    nextLink = result.nextLink;
                    mMossFile = orderByList(result.value);
                }

                if (mMossFile == null) {
                    mMossFile = new ArrayList<MossFile>();
                }
                // The empty message depends on the ordered list before getMossFiles filters it.
                if (mMossFile.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                if (fileAdapter != null) {
                    fileAdapter.setMossFiles(getMossFiles(mMossFile));
                }
            }
            // Runs for stale responses too, so the overlay never outlives its request.
            LoadingView.dismiss();
            if(isAdded()){
                mossList.onRefreshComplete();
            }
        }

        @Override
        public void handleFailure(HttpInvokeItem item, boolean isCache) {
            // A cache failure keeps or shows the overlay, because the network attempt is still
            // pending.
            if (isCache) {
                if (!LoadingView.isShow()) {
                    LoadingView.show(_hostActivity, _hostActivity);
                }
            } else {
                LoadingView.dismiss();
                if (isAdded()){
                    if(mossList!=null)
                        mossList.onRefreshComplete();
                    // Errors are reported only when nothing is listed; a 401 shows the
                    // unauthorized message, and any other status also shows the empty layout.
                    if (initMossFile()) {
                        if (item.getStatusCode() == (401)) {
                            Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.text_unauthorized), Toast.LENGTH_SHORT).show();
                        } else {
                            emptyLayout.setVisibility(View.VISIBLE);
                            Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }

    };

    /**
     * Appends the next page of the current listing; unlike the other listing callbacks it does not
     * stop the loading overlay on success.
     */
    HttpEngineCallback autoGetListChildrenCallBack = new HttpEngineCallback() {
        @Override
        public void handleSuccess(HttpInvokeItem item, boolean isCache) {

            // Reset before anything else, so a stale or failed page still lets the next scroll try
            // again.
            isAutoLoadData = false;
            String resultFolderPath;
            if (isGraphOrFiles) {
                resultFolderPath = ((GraphApiListChildren) item).folderPath;
            } else {
                resultFolderPath = ((FilesApiListChildren) item).folderPath;
            }
            // A page from a folder the user has left is ignored, since appending it would mix two
            // folders.
            if (resultFolderPath.equals(folderPath)) {
                if (isGraphOrFiles) {
                    GraphApiListChildren.Result result = ((GraphApiListChildren) item).getOutput();
                    nextLink = result.nextLink;
                    autoMossFile = orderByList(result.value);

                } else {
                    FilesApiListChildren.Result result = ((FilesApiListChildren) item).getOutput();
                    nextLink = result.nextLink;
                    autoMossFile = orderByList(result.value);

                }
                if (autoMossFile == null) {
                    autoMossFile = new ArrayList<MossFile>();
                }

                if (fileAdapter != null) {
                    // Pages are filtered with getMossFiles before they are added, the same way as
                    // root listings.
                    fileAdapter.addMossFile(getMossFiles(autoMossFile));
                }
            }

        }

        @Override
        public void handleFailure(HttpInvokeItem item, boolean isCache) {

            isAutoLoadData = false;
            if (isAdded()) {
                if (mossList != null)
                    mossList.onRefreshComplete();
                if (initMossFile()) {
                    if (item.getStatusCode() == (401)) {
                        Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.text_unauthorized), Toast.LENGTH_SHORT).show();
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                        Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    };

    /**
     * Order by folder and File
     *
     * @param list
     * @return
     */
    public List<MossFile> orderByList(List<MossFile> list) {
        // Puts folders first and files after, each group keeping the order it arrived in: [f1, A,
        // f2, B], where A and B are folders, becomes [A, B, f1, f2]. Each folder is inserted at
        // index count, which sits just past the folders already placed.
        List<MossFile> objs = new ArrayList<MossFile>();
        int count = 0;
        // A null or empty input gives an empty list, which is still passed to compareETag.
        if (list != null && list.size() > 0) {
            for (MossFile obj : list) {
                if (obj.fileType == FileType.Folder) {
                    objs.add(count, obj);
                    count++;
                } else {
                    objs.add(obj);
                }
            }
        }
        // Runs the database check on the ordered list, so the isToUpdate flags it sets are already
        // on the items the caller displays.
        compareETag(objs);
        return objs;
    }

    /**
     * Flags file items whose stored copy is out of date and records them in MossFileDB; folders
     * are skipped in both branches.
     */
    private void compareETag(List<MossFile> objs){
        List<MossFile> dbMossFiles = MossFileDB.getMossfiles(_hostActivity);
        // With stored rows, each row is compared with every new file, and items whose baseId is
        // not in the database are not inserted in this branch.
        if (dbMossFiles.size() > 0 ){
            for (MossFile dbMossFile : dbMossFiles){
                for (MossFile newMossFile : objs){
                    if (newMossFile.fileType != FileType.Folder){
                        // compare the ETag content
                        if (dbMossFile.baseId.equals(newMossFile.baseId)  && (dbMossFile.isToUpdate == 1 || dbMossFile.eTag < newMossFile.eTag)){
                                newMossFile.isToUpdate = 1;
                                MossFileDB.updateMossfile(_hostActivity , newMossFile);

                        }
                    }
                }
            }
        }else {
            // An empty database is seeded with every non-folder item as the baseline for later
            // comparisons.
            for (MossFile newMossFile : objs){
                if (newMossFile.fileType != FileType.Folder){
                    MossFileDB.insertMossfile(_hostActivity,newMossFile);
                }
            }
        }
    }

    /**
     * init FileListView
     *
     * @return
     */
    public boolean initMossFile() {
        // Returns true when nothing is listed, which callers take as the cue to show an error; an
        // empty list is also pushed to the adapter so stale rows disappear.
        boolean isNull = false;
        if (mMossFile == null) {
            mMossFile = new ArrayList<MossFile>();
            isNull = true;
        }
        if (mMossFile.size() == 0) {
            fileAdapter.setMossFiles(mMossFile);
            isNull = true;
        }
        return isNull;
    }

    /**
     * Lists the children of the folder in fileId and fileName; setNavigationButtons runs before
     * the request because it recomputes folderPath, which is stamped onto the request.
     */
    private void loadFolderData(int httpInvokeType) {
        if (3 == httpInvokeType && (!LoadingView.isShow())) {
            LoadingView.show(_hostActivity, _hostActivity);
        }
        if (mMossFile != null) {
            mMossFile.clear();
        }
        if (fileAdapter != null) {
            // The adapter is cleared at once, so the previous folder's rows are gone while the new
            // listing loads.
            fileAdapter.resetData();
        }
        // When the last crumb already has this fileId, as on pull-to-refresh, the breadcrumbs and
        // folderPath stay as they are.
        setNavigationButtons();
        if (isGraphOrFiles) {
            if (isMeMoss) {
                GraphApiListChildren graphApiListChildren = new GraphApiListChildren(LoginConfiguration.getAccountName(_hostActivity), fileId);
                graphApiListChildren.folderPath = folderPath;
                _httpEngine.invokeAsync(graphApiListChildren, httpInvokeType, true, folderChildCallback);
            } else {
                GraphApiListChildren graphApiListChildren = new GraphApiListChildren(email, fileId);
                graphApiListChildren.folderPath = folderPath;
                _httpEngine.invokeAsync(graphApiListChildren, httpInvokeType, true, folderChildCallback);
            }
        } else {
            if (isMeMoss) {
                FilesApiListChildren filesApiListChildren = new FilesApiListChildren(fileId);
                filesApiListChildren.folderPath = folderPath;
                _httpEngine.invokeAsync(filesApiListChildren, httpInvokeType, true, folderChildCallback);
            } else {
                FilesApiListChildren filesApiListChildren = new FilesApiListChildren(email, fileId);
                filesApiListChildren.folderPath = folderPath;
                _httpEngine.invokeAsync(filesApiListChildren, httpInvokeType, true, folderChildCallback);
            }
        }
    }

    /**
     * Handles a folder listing. Unlike the root callback, it hands the adapter the unfiltered
     * list.
     */
    HttpEngineCallback folderChildCallback = new HttpEngineCallback() {
        @Override
        public void handleSuccess(HttpInvokeItem item, boolean isCache) {
            String resultFolderPath;
            if (isGraphOrFiles) {
                resultFolderPath = ((GraphApiListChildren) item).folderPath;
            } else {
                resultFolderPath = ((FilesApiListChildren) item).folderPath;
            }
            if (resultFolderPath.equals(folderPath)) {
                if (isGraphOrFiles) {
                    GraphApiListChildren.Result result = ((GraphApiListChildren) item).getOutput();
                    nextLink = result.nextLink;
                    mMossFile = orderByList(result.value);
                } else {
                    FilesApiListChildren.Result result = ((FilesApiListChildren) item).getOutput();
                    nextLink = result.nextLink;
                    mMossFile = orderByList(result.value);
                }
                if (mMossFile == null) {
                    mMossFile = new ArrayList<MossFile>();
                }
                if (mMossFile.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);

                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                if (fileAdapter != null) {
                    fileAdapter.setMossFiles(mMossFile);
                }
            }
            LoadingView.dismiss();
            if(isAdded())
              mossList.onRefreshComplete();
        }

        @Override
        public void handleFailure(HttpInvokeItem item, boolean isCache) {
            // A cache failure only keeps the overlay showing while the network request goes on.
            if (isCache) {
                if (!LoadingView.isShow()) {
                    LoadingView.show(_hostActivity, _hostActivity);
                }
            } else if (isAdded()) {
                LoadingView.dismiss();
                if (mossList != null)
                    mossList.onRefreshComplete();
                // Unlike the root callback, a 401 gets the generic network message here.
                if (initMossFile()) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                }
            }
        }

    };

    @Override
    public void initActionBarView() {
        // The host must be a BaseActivity, whose title bar this fragment takes over.
        abTitleBar = ((BaseActivity) _hostActivity).getTitleBar();
        abTitleBar.setVisibility(View.VISIBLE);
        setActionBarFromApplication(abTitleBar);

        abTitleBar.setTitleText(getString(R.string.text_moss_name));
        abTitleBar.clearTitleView();
        abTitleBar.clearRightView();

        // The title bar's logo text serves as the Cancel control of selection mode; its size is
        // 20sp for a Chinese system language and 14sp otherwise.
        cancelTv = (TextView) abTitleBar.getLogoText();

        if (AppProfileUtils.systemLanguageIsCn()){
            cancelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }else {
            cancelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        // Changes only the pressed colour: returning false lets the view go on to run the click
        // listener below.
        cancelTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    cancelTv.setTextColor(getResources().getColor(R.color.moss_navbar_text_color));
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelTv.setTextColor(getResources().getColor(R.color.moss_cancel_pressed));

                }
                return false;
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });
    }

    /**
     * Applies the module's title, background and logo from MossApplication; if a resource is
     * missing, the exception is printed and the remaining settings are skipped.
     */
    private void setActionBarFromApplication(AbTitleBar abTitleBar) {
        try {
            ModuleMainFragmentTitleParams moduleApplication = MossApplication.getApplicationInstance(_hostActivity);
            if (moduleApplication != null) {
                String title = moduleApplication.title;
                abTitleBar.setTitleText(title);
                abTitleBar.setBackgroundDrawable(getResources().getDrawable(moduleApplication.actionBarBackgroundResourceId));

                int iconResource = moduleApplication.actionBarIconResourceId;
                int iconActionBarResource = moduleApplication.actionBarResourceId;
                // A logo is set only when actionBarIconResourceId is nonzero, and the resource
                // passed is actionBarResourceId.
                if (iconResource != 0) {
                    abTitleBar.setLogo(iconActionBarResource);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves selection mode: restores the bar colour, hides Cancel, shows the upload and
     * new-folder actions again, and clears the highlight through setSelectBackColor(null, -1).
     */
    private void doCancel() {
        navbarGroup.setBackgroundColor(_hostActivity.getResources().getColor(R.color.moss_fragment_navbar_nomal));
        cancelTv.setVisibility(View.GONE);
        setLogoCancel();
        setSelectBackColor(null, -1);
        isLongClick = false;
    }

    protected void initView(View rootView) {
        navbarGroup = (LinearLayout) rootView.findViewById(R.id.navbar_group);
        fileUpload = (TextView) rootView.findViewById(R.id.moss_file_upload);
        fileAtt = (TextView) rootView.findViewById(R.id.moss_file_att);
        fileShare = (TextView) rootView.findViewById(R.id.moss_file_share);
        folderAdd = (TextView) rootView.findViewById(R.id.moss_folder_add);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_message);
        mossList = (PullToRefreshListView) rootView.findViewById(R.id.moss_list);
        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.navigation_scroll_view);
        // Pull is turned off while the adapter and listeners are set up, and turned on again
        // further down.
        mossList.setMode(PullToRefreshBase.Mode.DISABLED);
        fileAdapter = new FileDirectoryAdapter(_hostActivity, this, fileShare);
        // For another user's view the adapter receives the email; this reads the field that
        // onAttach has already set.
        if (_hostActivity.getIntent().hasExtra("email")) {
            fileAdapter.setOtherEmail(email);
        }
        mossList.setAdapter(fileAdapter);
        ListView lv = mossList.getRefreshableView();
        lv.setDivider(getResources().getDrawable(R.color.moss_list_divider));
        lv.setDividerHeight(1);
        navigationBar = (LinearLayout) rootView.findViewById(R.id.navigation_bar);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list holds a header row at position 0, so adapter index is
                // position minus one.
                MossFile mossFile = (MossFile) fileAdapter.getItem(position - 1);
                // In selection mode a tap moves the selection; otherwise any selection is dropped
                // before the item is opened.
                if (isLongClick) {
                    setSelectBackColor(mossFile, position);
                    setLongClickVisible(mossFile);
                } else {
                    doCancel();
                    setOnItemClick(mossFile);
                }

            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MossFile mossFile = (MossFile) fileAdapter.getItem(position - 1);
                setSelectBackColor(mossFile, position);
                setLongClickVisible(mossFile);
                isLongClick = true;
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        mossList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mossList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(_hostActivity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Refreshes the folder in view, or the root when folderPath is blank; type 3 shows
                // the overlay.
                if (folderPath != null && folderPath.trim().length() > 0) {
                    loadFolderData(3);
                } else
                    loadData(3);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });

        mossList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    Log.e("","onScrollStateChangedonScrollStateChangedonScrollStateChangedonScrollStateChangedonScrollStateChangedonScrollStateChanged");
                    // Fetches the next page when the list stops within three rows of its end: with
                    // a count of 23, a last visible position of 20 or more triggers autoLoadData.
                    if(view.getLastVisiblePosition() >= view.getCount()-3){
                        autoLoadData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Only one row is highlighted at a time: the previous row view goes back to white before the
     * new one is coloured, and the adapter receives the matching index, so doCancel's -1 reaches
     * it as -2.
     */
    public void setSelectBackColor(MossFile mossFile, int position) {
        if (selectItem != null) {
            selectItem.fileItem.setBackgroundColor(getResources().getColor(R.color.white));
        }
        selectItem = mossFile;
        fileAdapter.setSelectItem(position - 1);
        if (mossFile != null) {
            mossFile.fileItem.setBackgroundColor(getResources().getColor(R.color.moss_item_onlong_color));
        }
    }

    /**
     * Item clicked.
     *
     * @param mossFile
     */
    private void setOnItemClick(MossFile mossFile) {
        // A folder becomes the current folder and is listed with type 4, so no overlay is shown.
        if (mossFile.fileType == FileType.Folder) {
            fileId = mossFile.baseId;
            fileName = mossFile.name;
            loadFolderData(4);
        } else {
            // filePath is the local copy's location; the branches below choose by whether that
            // file exists and by the item's download status.
            File file = new File(mossFile.filePath);
            if (file.exists()) {
                // A flagged local copy, set by compareETag, leads to the download dialog so the
                // newer version can be fetched.
                if (mossFile.isToUpdate == 1){//if the remote file has been updated
                    fileDownDialog(mossFile, getString(R.string.text_moss_file_upload_title));
                }else if (mossFile.status == DownloadStatus.DOWNLOADED) {
                    // image
                    if (MossAttachmentExtension.isImage(mossFile.name)) {
                        Intent intent = CollaborationIntentCenter.createImageDetailIntent(_hostActivity, mossFile.downUrl, mossFile.filePath);
                        startActivity(intent);
                    } else {
                        boolean isOffice = false;
                        if (OfficeUtil.isOfficeFile(mossFile.filePath) || OfficeUtil.isOfficeFile(mossFile.name)) {
                            isOffice = true;
                        } else {
                            isOffice = false;
                        }
                        showOperationDialog(true, isOffice, _hostActivity, mossFile);
                    }
                } else if (mossFile.status == DownloadStatus.DOWNLOADING || mossFile.status == DownloadStatus.DOWNWAIT) {
                    continueDownDialog(mossFile);
                }
            } else if (mossFile.status == DownloadStatus.DOWNLOADING || mossFile.status == DownloadStatus.DOWNWAIT) {
                continueDownDialog(mossFile);
            } else {
                boolean isOffice = false;
                if (OfficeUtil.isOfficeFile(mossFile.filePath) || OfficeUtil.isOfficeFile(mossFile.name)) {
                    isOffice = true;
                } else {
                    isOffice = false;
                }
                showOperationDialog(false, isOffice, _hostActivity, mossFile);
            }
        }
    }

    /**
     * Shows one of four menus chosen by isOpen and isOffice, and maps the tapped index back to an
     * action with the same two flags.
     */
    private void showOperationDialog(final boolean isOpen, final boolean isOffice, final Activity activity, final MossFile mossFile) {
        final Dialog dlg = new Dialog(activity);
        View view = View.inflate(activity, R.layout.list_dialog, null);
        ListView menus = (ListView) view.findViewById(R.id.list_menu);
        String[] selectArrays;
        if (!isOpen) {

            if (isOffice) {

                selectArrays = getResources().getStringArray(R.array.dialog_arrays_3);
            } else {
                selectArrays = getResources().getStringArray(R.array.dialog_arrays_4);
            }
        } else {
            if (isOffice) {
                selectArrays = getResources().getStringArray(R.array.dialog_arrays_1);
            } else {
                selectArrays = getResources().getStringArray(R.array.dialog_arrays_2);
            }
        }
        menus.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, selectArrays));
        menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int menuIndex, long id) {
                // Office files offer online preview at index 0, followed by open or download at
                // index 1; other files have only open or download at index 0. Any other index just
                // closes the menu.
                if (isOpen) {
                    if (isOffice) {
                        if (menuIndex == 0) {
                            startOnlinePreview(activity, mossFile);
                        } else if (menuIndex == 1) {
                            openFile(activity, mossFile);
                        }

                    } else {

                        if (menuIndex == 0) {
                            openFile(activity, mossFile);
                        }
                    }

                } else {
                    if (isOffice) {
                        if (menuIndex == 0) {
                            startOnlinePreview(activity, mossFile);
                        } else if (menuIndex == 1) {
                            fileDownDialog(mossFile, getString(R.string.text_moss_file_down_title));
                        }

                    } else {
                        if (menuIndex == 0) {
                            fileDownDialog(mossFile, getString(R.string.text_moss_file_down_title));
                        }
                    }
                }
                dlg.dismiss();
            }
        });
        dlg.setContentView(view);
        dlg.setTitle(R.string.action_dialog_title);
        dlg.show();
    }

    /**
     * Opens the downloaded copy in another app, using a MIME type derived from the file name.
     */
    private void openFile(Activity activity, MossFile mossFile) {
        OfficeUtil.openFile(activity, mossFile.filePath, mossFile.name, mossFile.name,
                MossAttachmentExtension.getSystemMimeType(mossFile.name), false, null, null, null);
    }

    private void startOnlinePreview(Activity activity, MossFile mossFile) {
        // Spreadsheets, detected by local path or by name, are refused with a toast instead of
        // being previewed.
        if (OfficeUtil.isOfficeXls(mossFile.filePath) || OfficeUtil.isOfficeXls(mossFile.name)) {
            Toast.makeText(activity, R.string.not_support_online_preview, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(activity, OnlinePreviewActivity.class);
            // The preview screen receives the eTag key, the name, and whether the store is the
            // user's own, together with the other user's email.
            intent.putExtra("e_tag_key", mossFile.eTagKey);
            intent.putExtra("fileName", mossFile.name);
            intent.putExtra("isMeMoss", isMeMoss);
            intent.putExtra("other_email", email);
            startActivity(intent);
        }

    }

    /**
     * The dialog reports back through this fragment's FileOnClickListener methods, such as
     * fileDown and fileDownCancel.
     */
    public void continueDownDialog(MossFile mossFile) {
        final FileDownContinueDialog dialog = new FileDownContinueDialog(_hostActivity, R.style.Dialog);
        dialog.setView(R.layout.dialog_file_down_continue);
        dialog.setFileOnClickListener(this);
        dialog.showDialog(mossFile);
    }

    public void setOnListener() {
        fileAtt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item comes from the view's tag, which setLongClickVisible sets on selection.
                MossFile mossFile = (MossFile) v.getTag();
                final FileAttrDialog mossDialog = new FileAttrDialog(_hostActivity, R.style.Dialog);
                mossDialog.setView(R.layout.dialog_file_att);
                mossDialog.setFileOnClickListener(MossFragment.this);
                // Keeps the dialog's listener so that later refreshView calls update this dialog.
                downLoadListener = mossDialog.getListener();
                mossDialog.showDialog(mossFile);
            }
        });

        fileUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_hostActivity, ChooseFileActivity.class);
                // The chooser receives the names already listed here, together with the module's
                // size limit when one is configured.
                intent.putStringArrayListExtra("fileNames", getFileNames());
                if (MossApplication.moduleApplicationInstance != null) {
                    intent.putExtra("allowedMaxFileSize", MossApplication.moduleApplicationInstance.attachementMaxSize);
                }

                startActivityForResult(intent, PICK_FILE_REQUEST_CODE);

            }
        });

        fileShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MossFile mossFile = (MossFile) fileShare.getTag();
                fileShareDialog(mossFile);
            }
        });

        folderAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FolderCreateDialog mossDialog = new FolderCreateDialog(_hostActivity, R.style.Dialog);
                mossDialog.setView(R.layout.dialog_file_create);

                final EditText folderName = (EditText) mossDialog.findViewById(R.id.create_folder_name);
                mossDialog.findViewById(R.id.create_folder_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mossDialog.dismiss();
                        // In graph mode only the name is sent; in files mode it is prefixed with
                        // the current path, so folderPath "A/B/" and name "New" give "A/B/New".
                        if (isGraphOrFiles) {
                            String folder = folderName.getText().toString().trim();
                            CreateFolder(folder);
                        } else {
                            String folder = folderPath + folderName.getText().toString().trim();
                            CreateFolder(folder);
                        }
                    }
                });
                mossDialog.show();
            }
        });
    }

    /**
     * Only a downloaded file gets the share menu, whose items 0, 1 and 2 hand the local file to
     * the task picker, the talk picker or the document upload screen. A file not yet downloaded
     * gets the download dialog, and any other status does nothing.
     */
    public void fileShareDialog(final MossFile mossFile) {
        if (mossFile.status == DownloadStatus.DOWNLOADED) {
            // The dialog is kept in the field so that the item listener can dismiss it after
            // acting.
            dialog = DialogUtility.showNewDialog(_hostActivity, getResources().getStringArray(R.array.moss_share_file), new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (id == 0) {
                        Intent intent = new Intent(_hostActivity, PickTaskActivity.class);
                        intent.putExtra("filePath", mossFile.filePath);
                        intent.putExtra("fileName", mossFile.name);
                        intent.putExtra("ShareTitle", _hostActivity.getResources().getString(R.string.text_share_itask));
                        startActivityForResult(intent, CHOOSE_FORWARD_MESSAGE_CODE);
                        doCancel();
                    } else if (id == 1) {
                        Intent intent = new Intent(_hostActivity, PickTalkActivity.class);
                        intent.putExtra("filePath", mossFile.filePath);
                        intent.putExtra("sharePoint", true);
                        intent.putExtra("fileName", mossFile.name);
                        intent.putExtra("ShareTitle", _hostActivity.getResources().getString(R.string.text_share_ichat));
                        startActivityForResult(intent, CHOOSE_FORWARD_MESSAGE_CODE);
                        doCancel();
                    } else if (id == 2) {
                        Intent intent = new Intent(_hostActivity, UploadDocumentActivity.class);
                        intent.putExtra("filePath", mossFile.filePath);
                        intent.putExtra("Moss", true);
                        intent.putExtra("fileName", mossFile.name);
                        startActivity(intent);
                        doCancel();
                    }
                    dialog.dismiss();
                }
            });
        } else if (mossFile.status == DownloadStatus.NOTDOWNLOAD) {
            fileDownDialog(mossFile, getString(R.string.text_moss_file_down_title));
        }

    }

    /**
     * Shared by the download and update paths, which differ only in the title text.
     */
    public void fileDownDialog(MossFile mossFile, String titleText) {
        final FileDownDialog dialog = new FileDownDialog(_hostActivity, R.style.Dialog);
        dialog.setView(R.layout.dialog_file_down);
        TextView title = (TextView) dialog.findViewById(R.id.down_file_title);
        title.setText(titleText);
        dialog.setFileOnClickListener(this);
        dialog.showDialog(mossFile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful file pick triggers an upload; the presence of an "isOverWrite" extra
        // sets overwrite mode, whatever value it holds.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_FILE_REQUEST_CODE) {
                String filePath = data.getStringExtra("filePath");
                boolean isOverWrite = false;
                if(data.hasExtra("isOverWrite")){
                    isOverWrite = true;
                }
                File file = new File(filePath);
                try {
                    UploadFile(file, isOverWrite);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads a local file under the current folder, with the loading overlay shown until the task
     * reports back; its completion updates MossFileDB and reloads the listing.
     */
    public void UploadFile(File file,final boolean isOverWrite) throws UnsupportedEncodingException {
        LoadingView.show(_hostActivity, _hostActivity, R.string.text_moss_file_uploading);

        final MossFile mossFile = new MossFile();
        String url = null;
        mossFile.size = file.length();
        mossFile.name = file.getName();
        if (isGraphOrFiles) {
            // Graph mode refuses files of fourMbSize bytes or more before any network call and
            // removes the overlay.
            if (file.length() >= fourMbSize) {
                Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.text_moss_prompt_file_less_than_four_mb), Toast.LENGTH_SHORT).show();
                LoadingView.dismiss();
                return;
            }
            // URLEncoder encodes spaces as "+", so they are swapped for "%20": "my file.txt"
            // becomes "my%20file.txt".
            String encodeFileName = URLEncoder.encode(mossFile.name, "UTF-8").replace("+", "%20");
            String relativeUrl;
            // With no current folder the upload goes to the drive root by path; otherwise it goes
            // under the folder's item id.
            if (TextUtils.isEmpty(fileId)) {
                relativeUrl = "/drive/root://" + encodeFileName + ":/content";
            } else {
                relativeUrl = "/drive/items/" + fileId + "/children/" + encodeFileName + "/content";
            }
            // The base URL always uses the signed-in account, even when another user's store is
            // being viewed.
            String rootUrl = DirectoryConfiguration.getDefaultMossService(_hostActivity) + "/users/" + LoginConfiguration.getAccountName(CollaborationHeart.getAppContext());

            url = rootUrl + relativeUrl;
        } else {
            // Path and name are encoded together, so slashes become %2F: folderPath "A/" and name
            // "b c.txt" give "A%2Fb%20c.txt".
            String encodeFileName = URLEncoder.encode((TextUtils.isEmpty(folderPath) ? "" : folderPath) + mossFile.name, "UTF-8").replace("+", "%20");
            url = DirectoryConfiguration.getDefaultMossService(_hostActivity) + "/files/Add(name='" + encodeFileName + "',overwrite='true')";
        }

        new MossFileUploadTask(mossFile, url, file, DirectoryConfiguration.getO365AccessToken(_hostActivity), new FileUploadStatusListenenr() {

            @Override
            public void onPublishProgress(int progress, MossFile mossFile) {
                Logger.error("TAG", progress + "------>");
            }

            @Override
            public void completed(MossFile mossFile, boolean result, int statusCode) {
                Logger.error("TAG", result + "------>");
                LoadingView.dismiss();
                if (result) {
                    Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.text_moss_upload_file_success), Toast.LENGTH_SHORT).show();
                    // An overwrite clears the stored update flag, and a new upload adds a row;
                    // either way the current view then reloads with the overlay.
                    if (isOverWrite){
                        updateETag(mossFile);
                    }else{
                        MossFileDB.insertMossfile(_hostActivity,mossFile);
                    }
                    if (TextUtils.isEmpty(folderPath)) {
                        loadData(3);
                    } else {
                        loadFolderData(3);
                    }
                } else {
                    // A 413 status gets its own message, and any other failure gets the network
                    // message.
                    if (statusCode == 413) {
                        Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.text_moss_upload_file_large_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).execute();
    }

    /**
     * Sets isToUpdate to 0 and writes mossFile once for every DB row with the same baseId. Nothing is
     * written if there is no match.
     */
    private void updateETag(MossFile mossFile){
        List<MossFile> dbMossFiles = MossFileDB.getMossfiles(_hostActivity);
        if (dbMossFiles.size() > 0 ){
            for (MossFile dbMossFile : dbMossFiles){
                if (dbMossFile.baseId.equals(mossFile.baseId)){
                    mossFile.isToUpdate = 0;
                    MossFileDB.updateMossfile(_hostActivity , mossFile);                }

            }
        }
    }

    /**
     * Creates a folder under fileId, or under the root when fileId is empty, and reloads the
     * current view once it is created.
     */
    public void CreateFolder(String folder) {
        if (TextUtils.isEmpty(folder)) {
            Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.prompt_empty_folder), Toast.LENGTH_SHORT).show();
        } else {
            LoadingView.show(_hostActivity, _hostActivity, R.string.text_moss_folder_uploading);
            CreateFolders createFolder = new CreateFolders(folder, fileId);
            HashMap<String, String> headers = new HashMap<>();
            // The headers follow the current mode, and both carry the stored access token as a
            // bearer token.
            if (DirectoryConfiguration.getO365IsGraphOrFiles(_hostActivity)) {
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer " + DirectoryConfiguration.getO365AccessToken(_hostActivity));
            } else {
                headers.put("Content-Type", "application/json;odata=verbose");
                headers.put("Authorization", "Bearer " + DirectoryConfiguration.getO365AccessToken(_hostActivity));
                headers.put("accept", "application/json");
            }

            // Headers are set on the shared default engine, which sends this request even when
            // another user's store is shown.
            MossApplication.getMossEngine().setHeaders(headers);
            MossApplication.getMossEngine().invokeAsync(createFolder, 3, true, new HttpEngineCallback() {

                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    CreateFolders.Result result = ((CreateFolders) item).getOutput();
                    // A result code of 200 or an HTTP status of 201 counts as created; the
                    // reload's callback then removes the overlay.
                    if (result.code == 200) {
                        Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.text_moss_folder_upload_sucess), Toast.LENGTH_SHORT).show();
                        if (folderPath.length() > 0) {
                            loadFolderData(3);
                        } else {
                            loadData(3);
                        }
                    } else {
                        if (item.getStatusCode() == 201) {
                            Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.text_moss_folder_upload_sucess), Toast.LENGTH_SHORT).show();
                            if (folderPath.length() > 0) {
                                loadFolderData(3);
                            } else {
                                loadData(3);
                            }
                        }
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    if (!isCache) {
                        // A 201 can also arrive through the failure path and is handled there as a
                        // success.
                        if (item.getStatusCode() == 201) {
                            Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.text_moss_folder_upload_sucess), Toast.LENGTH_SHORT).show();
                            if (folderPath.length() > 0) {
                                loadFolderData(3);
                            } else {
                                loadData(3);
                            }
                        } else {
                            LoadingView.dismiss();
                            // The network message is shown only when the list is empty.
                            if (initMossFile()) {
                                Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps only entries directly inside a Documents folder: the URL is cut after the first
     * "Documents", plus "/", and the rest must contain no further slash. For
     * ".../Documents/report.docx" the rest is "report.docx" and is kept, and "sub/a.txt" is
     * dropped.
     */
    public List<MossFile> getMossFiles(List<MossFile> mossFiles) {
        List<MossFile> files = new ArrayList<MossFile>();
        for (MossFile mossFile : mossFiles) {
            // Entries whose URL lacks "Documents/" are dropped.
            if (mossFile.urlString.contains("Documents/")) {
                String documentsBefore = mossFile.urlString.split("Documents")[0] + "Documents/";
                if (mossFile.urlString.substring(documentsBefore.length(), mossFile.urlString.length()).split("/").length == 1) {
                    files.add(mossFile);
                }
            }
        }
        return files;
    }

    /**
     * Switches the bar to selection mode for one item: attributes are always offered, share only
     * for files, and share is enabled only when the file is downloaded.
     */
    public void setLongClickVisible(MossFile mossFile) {
        navbarGroup.setVisibility(View.VISIBLE);
        navbarGroup.setBackgroundColor(_hostActivity.getResources().getColor(R.color.moss_fragment_navbar_pressed));
        fileAtt.setTag(mossFile);
        fileShare.setTag(mossFile);
        if (mossFile.fileType == FileType.File) {
            if (mossFile.status != DownloadStatus.DOWNLOADED) {
                fileShare.setTextColor(getResources().getColor(R.color.moss_fragment_text_enable));
                fileShare.setEnabled(false);
            } else {
                fileShare.setEnabled(true);
                fileShare.setTextColor(getResources().getColor(R.color.white));
            }
            fileShare.setVisibility(View.VISIBLE);
        } else {
            fileShare.setVisibility(View.GONE);
        }
        fileAtt.setVisibility(View.VISIBLE);
        folderAdd.setVisibility(View.GONE);
        fileUpload.setVisibility(View.GONE);
        // The logo text becomes the Cancel control while the icon is hidden, and the title shows
        // the selected name.
        abTitleBar.getLogoText().setVisibility(View.VISIBLE);
        abTitleBar.getLogoView().setVisibility(View.INVISIBLE);
        abTitleBar.setTitleText(mossFile.name);
    }

    /**
     * Restores the normal bar; when the intent carries "userId", the action group is shown only if
     * that id equals the current user's.
     */
    public void setLogoCancel() {
        if (_hostActivity.getIntent().hasExtra("userId")) {
            if (DirectoryConfiguration.getUserId(_hostActivity).equals(_hostActivity.getIntent().getSerializableExtra("userId"))) {
                navbarGroup.setVisibility(View.VISIBLE);
            } else {
                navbarGroup.setVisibility(View.GONE);
            }
        }
        abTitleBar.setTitleText(getString(R.string.text_moss_name));
        abTitleBar.getLogoView().setVisibility(View.VISIBLE);
        fileAtt.setVisibility(View.GONE);
        fileShare.setVisibility(View.GONE);
        folderAdd.setVisibility(View.VISIBLE);
        fileUpload.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the breadcrumb views from navigationButtons and recomputes folderPath from their
     * texts: for [Root, A, B] it becomes "A/B/", and the root's text is never included.
     */
    private void setNavigationBar() {
        navigationBar.removeAllViews();
        folderPath = "";
        boolean flag = false;
        for (int i = 0; i < navigationButtons.size(); i++) {
            Button button = navigationButtons.get(i);

            button.setTextColor(getResources().getColor(R.color.moss_navbar_text_color));
            // An arrow image goes before every button except the first.
            if (flag) {
                ImageView imageView = new ImageView(_hostActivity);
                imageView.setImageResource(R.drawable.navigation_arror);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.leftMargin = 10;
                imageView.setLayoutParams(layoutParams);
                navigationBar.addView(imageView);
            } else {
                flag = true;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.topMargin = 10;
            layoutParams.bottomMargin = 10;
            button.setLayoutParams(layoutParams);
            button.setBackgroundResource(R.drawable.btn_moss_navbar_bg);
            button.setPadding(10, 0, 10, 0);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCancel();
                    FileInfo fileInfo = (FileInfo) v.getTag();
                    // Tapping the crumb of the folder already shown does nothing.
                    if (fileInfo.baseId.equals(fileId)) {

                    } else {
                        if (!TextUtils.isEmpty(fileInfo.baseId)) {
                            fileName = fileInfo.fileName;
                            fileId = fileInfo.baseId;
                            // Keeps the buttons before the tapped one and drops it and everything
                            // after; FileInfo has no equals, so tags match by identity.
                            // loadFolderData then adds a fresh crumb for the tapped folder: [Root,
                            // A, B, C] with B tapped becomes [Root, A] and then [Root, A, B].
                            ArrayList<Button> buttons = new ArrayList<Button>();
                            for (Button navigationButton : navigationButtons) {
                                if (navigationButton.getTag().equals(v.getTag())) {
                                    break;
                                } else
                                    buttons.add(navigationButton);
                            }
                            navigationButtons = buttons;
                            loadFolderData(4);
                        } else {
                            // The root crumb has an empty baseId and goes back to loadData, which
                            // resets the crumbs to the root alone.
                            folderPath = "";
                            fileName = fileInfo.fileName;
                            fileId = fileInfo.baseId;
                            loadData(4);
                        }
                    }
                }
            });
            if (i == 0) {
                folderPath = "";
            } else {
                folderPath += button.getText().toString().trim() + "/";
            }
            navigationBar.addView(button);
        }
    }

    /**
     * Adds a crumb for the current folder unless the last crumb already has its id, and then
     * rebuilds the bar and scrolls to its end.
     */
    private void setNavigationButtons() {
        if (!navigationButtons.isEmpty()) {
            int count = navigationButtons.size();
            Button button = navigationButtons.get(count - 1);
            FileInfo info = (FileInfo) button.getTag();
            if (info != null && info.baseId.equals(fileId)) {
                return;
            }
        }
        Button button = new Button(_hostActivity);
        // Without a folder name the new button is never added, so the crumbs and folderPath stay
        // unchanged.
        if (TextUtils.isEmpty(fileName)) {
            button.setText(R.string.text_moss_folder_name);
        } else {
            button.setText(fileName);
            button.setTag(new FileInfo(fileId, fileName));
            navigationButtons.add(button);
            Logger.info("add button", "navigationButtons" + navigationButtons.size());
            setNavigationBar();
            scrollHeaderBar();
        }
    }

    private void scrollHeaderBar() {
        // Measures with unspecified size to get the bar's full width; for a bar of 1500 px on a
        // 1080 px screen, the view scrolls to 420 after 500 ms so the newest crumb shows.
        navigationBar.measure(0, 0);
        final int offset = navigationBar.getMeasuredWidth() - DensityUtils.getScreenWidth(_hostActivity);
        if (offset > 0) {
            navigationBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(offset, 0);
                }
            }, 500);
        }
    }

    /**
     * Download actions from the dialogs are carried out by the adapter.
     */
    @Override
    public void fileDown(MossFile mossFile) {
        fileAdapter.downLoadMagazine(mossFile);
    }

    @Override
    public void fileDownCancel(MossFile mossFile) {
        fileAdapter.setCancel(mossFile);
    }

    @Override
    public void fileShare(MossFile mossFile) {
        fileShareDialog(mossFile);
    }

    @Override
    public void refreshView(MossFile mossFile) {
        // Forwards download progress to the open attributes dialog, if one has been opened.
        if (downLoadListener != null) {
            downLoadListener.refreshView(mossFile);
        }
    }

    public ArrayList<String> getFileNames() {
        ArrayList<String> fileNames = new ArrayList<String>();
        List<MossFile> mossFiles = fileAdapter.getMossFiles();
        for (MossFile mossFile : mossFiles) {
            fileNames.add(mossFile.name);
        }
        return fileNames;
    }

    /**
     * Makes the action group as tall as the action bar and as wide as the screen.
     */
    public void setNavigationBarParam() {
        ViewGroup.LayoutParams layoutParams = navbarGroup.getLayoutParams();
        int actionBarHeight = DensityUtils.getActionBarHeight(_hostActivity);
        layoutParams.height = actionBarHeight;
        layoutParams.width = DensityUtils.getScreenWidth(_hostActivity);
        navbarGroup.setLayoutParams(layoutParams);
    }

    /**
     * Tag of a breadcrumb button, holding the folder's id and display name; the root crumb has an
     * empty id.
     */
    class FileInfo {
        String baseId;
        String fileName;

        public FileInfo(String baseId, String fileName) {
            this.baseId = baseId;
            this.fileName = fileName;
        }
    }

    /**
     * Gives the service base URL for another user: in graph mode the default service, otherwise
     * the HTTP root without its last two path segments, keeping the slash before them. For
     * "x/y/a/b" the length 7 minus 1, 1 and 1 leaves "x/y/".
     */
    private String montageUrl(){
        String defaultMossService;
        if(isGraphOrFiles){
            defaultMossService = DirectoryConfiguration.getDefaultMossService(_hostActivity);
        }else{
            String httpRootUrl = MossApplication.getHttpRootUrl();
            int length = httpRootUrl.length();
            String[] array = httpRootUrl.split("/");
            defaultMossService = httpRootUrl.substring(0,(length - array[array.length - 1].length() -array[array.length - 2].length() - 1));
        }
        return defaultMossService;
    }

    private String montageRootUrl(){
        String escapedEmail = email.replace(".","_").replace("@","_");
        String url = escapedEmail + "/_api";
        return montageUrl() + url ;
    }
}
