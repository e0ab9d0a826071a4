/*
 * Runs a keyword search against a cloud file service and lists the matching files, with a share
 * mode that jumps straight to a share query screen. The keyword, mode and a name keyword come from
 * intent extras read in onCreate, and loadData sends a SearchFile request whose callback orders
 * the results, syncs them with the local MossFileDB table and hands only files to the adapter.
 * Tapping a folder switches to loadFolderData, which lists that folder's children and pushes a
 * breadcrumb button; the breadcrumb row rebuilds folderPath, and every response is dropped unless
 * its folderPath still matches the current one. Scrolling near the end follows nextLink to append
 * further pages, and dialogs report back through the listener methods at the end of the class.
 */
package mimeno.app.mossui;

import android.app.Activity;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.FormatValidation;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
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
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.SearchUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.DirectoryApplication;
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
import com.garmedor.moss.invokeitems.SearchFile;
import com.garmedor.moss.listener.FileUploadStatusListenenr;
import com.garmedor.moss.module.FileType;
import com.garmedor.moss.module.MossFile;
import com.garmedor.moss.mossfiledb.MossFileDB;
import com.garmedor.moss.uploadtask.MossFileUploadTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Download, share and attribute dialogs call back into this activity through the
 * FileOnClickListener methods, and refreshView forwards download progress to whichever attribute
 * dialog was opened last.
 */
public class MossSearchFileResult extends BaseActivity implements MossDialog.FileOnClickListener,DownLoadListener {
	/**
	 * Ordered result of the latest search or folder listing, folders first, including folders even
	 * when the adapter shows only files; each successful response replaces it, and loadData and
	 * loadFolderData clear it before requesting.
	 */
	protected List<MossFile> mMossFile;
	protected FileDirectoryAdapter fileAdapter;
	/**
	 * Holds one page fetched through nextLink; it is cleared before each paging request and its
	 * files are appended to the adapter rather than replacing the list.
	 */
	protected List<MossFile> autoMossFile;
	protected Activity _hostActivity;
	private final static int REQUEST_CODE_OPENFILE_FROM_OTHERAPP = 1000;

	protected PullToRefreshListView mossList;
	private LinearLayout emptyLayout;

	protected LinearLayout navbarGroup;
	protected TextView fileUpload;
	protected TextView fileAtt;
	protected TextView fileShare;
	protected TextView folderAdd;
	/**
	 * Row highlighted in long-click mode; setSelectBackColor paints the previous one white before
	 * storing the new one.
	 */
	protected MossFile selectItem;

	private final static int PICK_FILE_REQUEST_CODE = 1001;
	protected LinearLayout navigationBar;
	protected HorizontalScrollView scrollView;
	protected ArrayList<Button> navigationButtons;
	/**
	 * When true, row taps select and show the action bar instead of opening; doCancel sets it back
	 * to false.
	 */
	protected boolean isLongClick;
	protected AbTitleBar abTitleBar;

	private final int CHOOSE_FORWARD_MESSAGE_CODE = 113;

	/**
	 * Search text from the "KeyWord" extra; when empty, loadData shows the empty layout and sends
	 * no request.
	 */
	private String keyWord;

	private TextView cancelTv;
	/**
	 * Name and id of the folder being shown; an empty fileId means the drive root, which changes
	 * the upload URL and is also passed as the parent to CreateFolders.
	 */
	protected String fileName = "";
	protected String fileId = "";

	/**
	 * Slash-terminated path of the breadcrumb folders below the root, rebuilt by setNavigationBar;
	 * each request carries a copy so its callback can tell whether the user has moved elsewhere
	 * since.
	 */
	private String folderPath = "";
	/**
	 * Chooses between the Graph style and Files style APIs; only the Graph style branch sends a
	 * search, while the other shows the empty layout.
	 */
	private boolean isGraphOrFiles = true;

	private boolean isMeMoss = true;
	private String email;

	/**
	 * 4 * 1024 * 1024 = 4194304 bytes; a Graph style upload of that size or larger is refused with
	 * a toast before any request is made.
	 */
	private int fourMbSize = 4 * 1024 * 1024;

	/**
	 * Raw "Intent" extra; the value "wd.moss.sharefile" switches the title and the result handling
	 * to the share flow.
	 */
	private String intent;
	/**
	 * Continuation link from the last search response; empty or null stops autoLoadData from
	 * paging.
	 */
	private String nextLink;
	/**
	 * Keeps at most one paging request in flight; set before the request and reset at the start of
	 * both paging callbacks.
	 */
	private boolean isAutoLoadData = false;
	/**
	 * Listener taken from the last attribute dialog, so progress reported to refreshView reaches
	 * that dialog while it is open.
	 */
	protected DownLoadListener downLoadListener;
	protected Dialog dialog;
	protected HttpEngine _httpEngine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps run in a fixed order: intent extras are read before initActionBarView picks
		// the title from them, and initView must create emptyLayout and mossList before loadData
		// touches them.
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.layout_moss_fragment);
		getIntentData();
		_hostActivity = this;
		isGraphOrFiles = DirectoryConfiguration.getO365IsGraphOrFiles(_hostActivity);
		isMeMoss = true;
		_httpEngine = MossApplication.getMossEngine();
		// Copies the default service address into the "other" service setting, so later screens
		// start from the user's own service.
		DirectoryConfiguration.setOtherMossService(_hostActivity, DirectoryConfiguration.getDefaultMossService(_hostActivity));
		navigationButtons = new ArrayList<Button>();
		mMossFile = new ArrayList<MossFile>();
		initActionBarView();
		initView();
		setOnListener();
		setNavigationBarParam();
		// Type 3 is the only type for which loadData raises the loading view itself.
		loadData(3);

		// The guide page opens only while the "userGuideMoss" preference is false and a preference
		// map exists; it is started as a new task on top of this screen.
		if (CollaborationHeart.getUserPreferencesMap(_hostActivity) != null &&
                !CollaborationHeart.getUserPreferencesMap(_hostActivity).getBoolean("userGuideMoss")) {
            Intent newIntent = new Intent(_hostActivity, GuidePageActivity.class);
            newIntent.putExtra("GuideType", "userGuideMoss");
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void getIntentData() {
		keyWord = getIntent().getStringExtra("KeyWord");
		intent = getIntent().getStringExtra("Intent");
		// nameKeyWord is "[all]" for sharing with every user, otherwise a name that searchUser
		// looks up in the directory.
		nameKeyWord = getIntent().getStringExtra("NameKeyWord");
	}

	/**
	 * Restarts the search from the root: clears the list and resets the breadcrumbs to a single
	 * root button tagged FileInfo("", fileName), which is kept in navigationButtons but not added
	 * to the bar view until setNavigationBar runs.
	 */
	public void loadData(int httpInvokeType) {
		if (TextUtils.isEmpty(keyWord)){
			emptyLayout.setVisibility(View.VISIBLE);
			mossList.setVisibility(View.GONE);
		}else {
			if (3 == httpInvokeType && !LoadingView.isShow()) {
				LoadingView.show(_hostActivity, _hostActivity);
			}
			if (mMossFile != null) {
				mMossFile.clear();
			}
			navigationButtons.clear();
			navigationBar.removeAllViews();
			Button button = new Button(_hostActivity);
			button.setText(getString(R.string.text_moss_folder_root));
			button.setTag(new FileInfo("", fileName));
			navigationButtons.add(button);

			if (this.isGraphOrFiles) {
				// The request is stamped with the current folderPath so getListChildrenCallBack
				// can ignore it if the user has since opened another folder.
				SearchFile searchFile = new SearchFile(LoginConfiguration.getAccountName(_hostActivity), keyWord);
				searchFile.folderPath = this.folderPath;
				_httpEngine.invokeAsync(searchFile, httpInvokeType, true, getListChildrenCallBack);
			}else {
				emptyLayout.setVisibility(View.VISIBLE);
				mossList.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Follows nextLink to fetch the next page. The link is absolute, so the default service root
	 * is cut out and the leading slash dropped; for a root R and a link "R/page?x" the relative
	 * URL becomes "page?x".
	 */
	public void autoLoadData() {
		if(!TextUtils.isEmpty(nextLink) && !isAutoLoadData){
			Log.e("","autoLoadData");
			if(autoMossFile != null){
				autoMossFile.clear();
			}
			// Set before the request so repeated idle scroll events near the end do not start a
			// second paging call.
			isAutoLoadData = true;
			String mossRootUrl = DirectoryConfiguration.getDefaultMossService(_hostActivity);
			String relativeUrl = nextLink.replace(mossRootUrl, "");
			relativeUrl = relativeUrl.substring(1, relativeUrl.length());
			if (this.isGraphOrFiles){
				SearchFile searchFile = new SearchFile(relativeUrl);
				searchFile.folderPath = this.folderPath;
				_httpEngine.invokeAsync(searchFile, 3, true, autoGetListChildrenCallBack);
			}else {
				emptyLayout.setVisibility(View.VISIBLE);
				mossList.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles a full search response, or any response after a pull-down refresh; stale responses,
	 * whose folderPath differs from the current one, only end the pull-to-refresh animation.
	 */
	HttpEngineCallback getListChildrenCallBack = new HttpEngineCallback() {
		@Override
		public void handleSuccess(HttpInvokeItem item, boolean isCache) {
			SearchFile.Result result = ((SearchFile) item).getOutput();
			String resultFolderPath = ((SearchFile) item).folderPath;
			if (resultFolderPath.equals(folderPath)) {
				if (isGraphOrFiles) {
					// Replaces the paging link, so a last page with no link stops autoLoadData.
					nextLink = result.nextLink;
					mMossFile = orderByList(result.value);
				}
				if (mMossFile == null)
					mMossFile = new ArrayList<MossFile>();
				// The empty layout is decided from all entries including folders, so a result
				// holding only folders hides it while the list stays blank.
				if (mMossFile.size() > 0){
					emptyLayout.setVisibility(View.GONE);
				}else {
					emptyLayout.setVisibility(View.VISIBLE);
				}

				// Only entries of type File reach the adapter, so folders in the search results
				// are never listed, even though orderByList sorted them first.
				List<MossFile> mossFilesResultList = getMossFiles(mMossFile);
				if (fileAdapter != null) {
					fileAdapter.setMossFiles(mossFilesResultList);
				}
				// In share mode with "[all]", a single match opens ShareQueryActivity for all
				// users and finishes this screen, while two or more leave the list for the user to
				// pick. With a named user, searchUser runs with goQuery true only for exactly one
				// file, and the loading view stays up until its callback dismisses it.
				if (mossFilesResultList.size() > 0){
					playSound(R.raw.search_complete);
					if ("wd.moss.sharefile".equals(intent)){
						if ("[all]".equals(nameKeyWord)){
							if (mossFilesResultList.size() > 1){
								LoadingView.dismiss();
							}else{
								MossFile mossFile = mossFilesResultList.get(0);
								Intent intentQuery = new Intent(MossSearchFileResult.this,ShareQueryActivity.class);
								intentQuery.putExtra("IsAllUser", true);
								intentQuery.putExtra("FileName",mossFile.name);
								intentQuery.putExtra("FileId",mossFile.baseId);
								startActivity(intentQuery);
								finish();
							}
						}else{
							if (mossFilesResultList.size() > 1){
								searchUser(false,null);
							}else{
								searchUser(true,mossFilesResultList.get(0));
							}
						}
					}else{
						// Outside share mode the list was already set above; the repeated call
						// gives the adapter the same files again.
						LoadingView.dismiss();
						if (fileAdapter != null){
							fileAdapter.setMossFiles(mossFilesResultList);
						}
					}
				}else{
					LoadingView.dismiss();
					playSound(R.raw.not_foud_file);
				}
			}
			if (mossList != null) {
				mossList.onRefreshComplete();
			}
		}

		@Override
		public void handleFailure(HttpInvokeItem item, boolean isCache) {
			// Failure always dismisses the loading view, ends the refresh and plays the error
			// sound, leaving the current list untouched.
			LoadingView.dismiss();
			if (mossList != null) {
				mossList.onRefreshComplete();
			}
			playSound(R.raw.error);
		}
	};

	/**
	 * Handles a paging response: files from the new page are appended through addMossFile rather
	 * than replacing the adapter contents.
	 */
	HttpEngineCallback autoGetListChildrenCallBack = new HttpEngineCallback() {

		@Override
		public void handleSuccess(HttpInvokeItem item, boolean isCache) {
			// The flag is cleared before the stale check, so a dropped page still lets the next
			// scroll request another.
			isAutoLoadData = false;
			String resultFolderPath = null;
			if (isGraphOrFiles) {
				resultFolderPath =((SearchFile) item).folderPath;
			}
			if(resultFolderPath.equals(folderPath)){
				if (isGraphOrFiles) {
					final SearchFile.Result result = ((SearchFile)item).getOutput();
					nextLink = result.nextLink;
					autoMossFile = orderByList(result.value);
				}
				if(autoMossFile == null)
					autoMossFile = new ArrayList<MossFile>();
				if(fileAdapter != null){
					fileAdapter.addMossFile(getMossFiles(autoMossFile));
				}
			}
		}

		@Override
		public void handleFailure(HttpInvokeItem item, boolean isCache) {
			isAutoLoadData = false;
			if(mossList != null){
				mossList.onRefreshComplete();
				// Errors are shown only when initMossFile finds the list empty; a 401 gets the
				// unauthorized message, anything else the network message plus the empty layout.
				if(initMossFile()){
					if(item.getStatusCode() == 401){
						Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.text_unauthorized), Toast.LENGTH_SHORT).show();
					}else{
						emptyLayout.setVisibility(View.VISIBLE);
						Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	/**
	 * Looks up directory users matching nameKeyWord and keeps the first one whose email passes
	 * FormatValidation.isEmail in currentSearchUser. When goQuery is set and a file is given it
	 * opens ShareQueryActivity for that user and file; otherwise the user stays stored for later
	 * row taps. Without a directory engine it only dismisses the loading view.
	 */
	private void searchUser(final boolean goQuery,final MossFile mossFile){
		SearchUser searchUser = new SearchUser(DirectoryConfiguration.getUserId(this), nameKeyWord);
		HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
		if (null != engine) {
			engine.invokeAsync(searchUser, 3, true, new HttpEngineCallback() {
				@Override
				public void handleSuccess(HttpInvokeItem item, boolean isCache) {
					LoadingView.dismiss();
					ArrayList<DirectoryUser> searchUserResult = ((SearchUser) item).getOutput();
					// No matches clear the stored user, play the not-found sound and reset the
					// title to the same fixed text initActionBarView uses.
					if (searchUserResult == null || searchUserResult.size() == 0) {
						currentSearchUser = null;
						playSound(R.raw.not_foud_user);
						if (abTitleBar != null)
							abTitleBar.setTitleText("搜索结果");
					} else {
						for(DirectoryUser user:searchUserResult){
							String email = user.email;
							if (!TextUtils.isEmpty(email) && FormatValidation.isEmail(email)){
								currentSearchUser = user;
								break;
							}
						}
						// Reached when users matched but none had a valid email and no user was
						// stored before.
						if (currentSearchUser == null){
							playSound(R.raw.not_foud_user);
							if (abTitleBar != null)
								abTitleBar.setTitleText("搜索结果");
						}else{
							if (goQuery && mossFile != null){
								Intent intentQuery = new Intent(MossSearchFileResult.this,ShareQueryActivity.class);
								intentQuery.putExtra("IsAllUser", false);
								intentQuery.putExtra("UserName",currentSearchUser.name);
								intentQuery.putExtra("UserEmail",currentSearchUser.email);
								intentQuery.putExtra("FileName",mossFile.name);
								intentQuery.putExtra("FileId",mossFile.baseId);
								startActivity(intentQuery);
								finish();
							}
						}
					}
				}

				@Override
				public void handleFailure(HttpInvokeItem item, boolean isCache) {
					LoadingView.dismiss();
					playSound(R.raw.not_foud_user);
					if (abTitleBar != null)
						abTitleBar.setTitleText("搜索结果");
				}
			});
		} else {
			LoadingView.dismiss();
		}
	}

	/**
	 * Puts folders first while keeping the service's order inside each group: each folder is
	 * inserted at the running count, files are appended. For [F1, D1, F2, D2] the result is [D1,
	 * D2, F1, F2]. A null or empty input gives an empty list, which still passes through
	 * compareETag.
	 */
	public List<MossFile> orderByList(List<MossFile> mossFiles) {
		List<MossFile> objs = new ArrayList<MossFile>();
		int count = 0;
		if (mossFiles != null && mossFiles.size() > 0) {
			for (MossFile mossFile : mossFiles) {
				if (mossFile.fileType == FileType.Folder) {
					objs.add(count, mossFile);
					count++;
				} else {
					objs.add(mossFile);
				}
			}
		}

		compareETag(objs);
		return objs;
	}

	/**
	 * Syncs listed files with the local table. When the table has rows, a listed file with a
	 * matching baseId is flagged isToUpdate = 1 and written back if its row was already flagged or
	 * its eTag is newer, for example stored 3 against listed 5; listed files with no row are not
	 * inserted in that branch. Only when the table is empty are all listed files inserted. Folders
	 * are never stored.
	 */
	private void compareETag(List<MossFile> objs) {
		List<MossFile> dbMossFiles = MossFileDB.getMossfiles(_hostActivity);
		if (dbMossFiles.size() > 0) {
			for (MossFile dbMossFile : dbMossFiles) {
				for (MossFile newMossFile : objs) {
					if (newMossFile.fileType != FileType.Folder) {
						if (dbMossFile.baseId.equals(newMossFile.baseId)) {
							if (dbMossFile.isToUpdate == 1
									|| dbMossFile.eTag < newMossFile.eTag) {
								newMossFile.isToUpdate = 1;
								MossFileDB.updateMossfile(_hostActivity,
										newMossFile);
							}
						}
					}
				}
			}
		} else {
			for (MossFile newMossFile : objs) {
				if (newMossFile.fileType != FileType.Folder) {
					MossFileDB.insertMossfile(_hostActivity, newMossFile);
				}
			}
		}
	}

	/**
	 * Returns true when the list is null or empty, after pushing the empty list to the adapter;
	 * callers use it to show error toasts only when nothing is displayed. fileAdapter must already
	 * exist.
	 */
	public boolean initMossFile() {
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
	 * Lists the children of the folder in fileId. setNavigationButtons runs before the request is
	 * built because it rebuilds folderPath, and the request must carry the new path for
	 * folderChildCallback to accept its response. The API style and the account decide which
	 * request type is sent.
	 */
	private void loadFolderData(int httpInvokeType) {
		if (3 == httpInvokeType && !LoadingView.isShow()) {
			LoadingView.show(_hostActivity, _hostActivity);
		}
		if (mMossFile != null) {
			mMossFile.clear();
		}
		if (fileAdapter != null)
			fileAdapter.resetData();
		setNavigationButtons();
		if (this.isGraphOrFiles) {
			if (isMeMoss) {
				GraphApiListChildren graphApiListChildren = new GraphApiListChildren(LoginConfiguration.getAccountName(_hostActivity),
						fileId);
				graphApiListChildren.folderPath = this.folderPath;
				_httpEngine.invokeAsync(graphApiListChildren, httpInvokeType, true,
						folderChildCallback);
			} else {
				GraphApiListChildren graphApiListChildren = new GraphApiListChildren(email, fileId);
				graphApiListChildren.folderPath = this.folderPath;
				_httpEngine.invokeAsync(graphApiListChildren, httpInvokeType, true,
						folderChildCallback);
			}
		}
		else {
			if (isMeMoss){
				FilesApiListChildren filesApiListChildren = new FilesApiListChildren(fileId);
				filesApiListChildren.folderPath = this.folderPath;
				_httpEngine.invokeAsync(filesApiListChildren, httpInvokeType, true, folderChildCallback);
			}else{
				FilesApiListChildren filesApiListChildren = new FilesApiListChildren(email, fileId);
				filesApiListChildren.folderPath = this.folderPath;
				_httpEngine.invokeAsync(filesApiListChildren, httpInvokeType, true, folderChildCallback);
			}
		}
	}

	/**
	 * Shows every child, folders included, unlike the search callbacks; the cast follows
	 * isGraphOrFiles as it is when the response arrives.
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
					final GraphApiListChildren.Result result = ((GraphApiListChildren) item).getOutput();
					mMossFile = orderByList(result.value);
				}
				else {
					final FilesApiListChildren.Result result = ((FilesApiListChildren) item).getOutput();
					mMossFile = orderByList(result.value);
				}
				if (mMossFile == null)
					mMossFile = new ArrayList<MossFile>();
				if (mMossFile.size() > 0){
					emptyLayout.setVisibility(View.GONE);
				}else{
					emptyLayout.setVisibility(View.VISIBLE);
				}
				if (fileAdapter != null)
					fileAdapter.setMossFiles(mMossFile);
			}
			// Dismissing here also ends the loading view started by upload or folder creation when
			// they reload a folder.
			LoadingView.dismiss();
			if (mossList != null)
				mossList.onRefreshComplete();
		}

		@Override
		public void handleFailure(HttpInvokeItem item, boolean isCache) {
			// A cache failure shows the loading view while the network request is still
			// outstanding. The non-cache branch dismisses the loading view and ends the refresh. It
			// then shows the error when the list is empty.
			if (isCache && !LoadingView.isShow()) {
				LoadingView.show(_hostActivity, _hostActivity);
			} else {
				if (mossList != null && !isCache) {
					LoadingView.dismiss();
					mossList.onRefreshComplete();
					if (initMossFile()){
						emptyLayout.setVisibility(View.VISIBLE);
						Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	/**
	 * setActionBarFromApplication may set a title first, but it is then overwritten by the fixed
	 * title chosen from the intent mode. The logo text is sized 20sp for a Chinese system language
	 * and 14sp otherwise; tapping the logo closes the screen, tapping its text leaves long-click
	 * mode.
	 */
	public void initActionBarView() {
		abTitleBar = ((BaseActivity) _hostActivity).getTitleBar();
		abTitleBar.setVisibility(View.VISIBLE);
		this.setActionBarFromApplication(abTitleBar);
		abTitleBar.setLogo(R.drawable.menu_itask_back_selector);
		if("wd.moss.sharefile".equals(intent)){
			abTitleBar.setTitleText("选择共享文件");
		}else{
			abTitleBar.setTitleText("搜索结果");
		}
		abTitleBar.clearTitleView();
		abTitleBar.clearRightView();
		cancelTv = (TextView) abTitleBar.getLogoText();
		if (AppProfileUtils.systemLanguageIsCn()) {
			cancelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		} else {
			cancelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}

		abTitleBar.setLogoOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		cancelTv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_UP and ACTION_CANCEL restore the normal color after a press.
				if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
					cancelTv.setTextColor(getResources().getColor( R.color.moss_navbar_text_color));
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					cancelTv.setTextColor(getResources().getColor(R.color.moss_cancel_pressed));
				}
				// Returning false lets the click listener below still receive the tap after the
				// color change.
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
	 * Applies the module's title, background and logo when a module instance exists; a nonzero
	 * icon id switches the logo to actionBarResourceId. A missing drawable resource is printed and
	 * the remaining settings are skipped.
	 */
	private void setActionBarFromApplication(AbTitleBar abTitleBar) {
		try {
			ModuleMainFragmentTitleParams moduleApplication = MossApplication.getApplicationInstance(_hostActivity);
			if (moduleApplication != null) {
				String title = moduleApplication.title;
				abTitleBar.setTitleText(title);
				abTitleBar.setBackgroundDrawable(getResources().getDrawable(moduleApplication.actionBarBackgroundResourceId));
				int icon = moduleApplication.actionBarIconResourceId;
				int actionBarResId = moduleApplication.actionBarResourceId;
				if (icon != 0) {
					abTitleBar.setLogo(actionBarResId);
				}
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves long-click mode: restores the bar color and buttons and clears the highlight; passing
	 * -1 makes the adapter receive -2 as the selected index.
	 */
	private void doCancel() {
		navbarGroup.setBackgroundColor(_hostActivity.getResources().getColor(R.color.moss_fragment_navbar_nomal));
		cancelTv.setVisibility(View.GONE);
		setLogoCancel();
		setSelectBackColor(null, -1);
		isLongClick = false;
	}

	/**
	 * Binds views, the adapter and list listeners; the adapter receives fileShare so it can refer
	 * to the share button.
	 */
	protected void initView() {
		navbarGroup = (LinearLayout) findViewById(R.id.navbar_group);
		navbarGroup.setVisibility(View.GONE);
		fileUpload = (TextView) findViewById(R.id.moss_file_upload);
		fileAtt = (TextView) findViewById(R.id.moss_file_att);
		fileShare = (TextView) findViewById(R.id.moss_file_share);
		folderAdd = (TextView) findViewById(R.id.moss_folder_add);
		emptyLayout = (LinearLayout) findViewById(R.id.empty_message);
		mossList = (PullToRefreshListView) findViewById(R.id.moss_list);
		scrollView = (HorizontalScrollView) findViewById(R.id.navigation_scroll_view);
		mossList.setMode(PullToRefreshBase.Mode.DISABLED);
		fileAdapter = new FileDirectoryAdapter(_hostActivity,this,fileShare);
		if (_hostActivity.getIntent().hasExtra("email"))
			fileAdapter.setOtherEmail(email);
		mossList.setAdapter(fileAdapter);
		ListView lv = mossList.getRefreshableView();
		lv.setDivider(getResources().getDrawable(R.color.moss_list_divider));
		lv.setDividerHeight(1);
		navigationBar = (LinearLayout) findViewById(R.id.navigation_bar);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id) {
				// The list position is one ahead of the adapter index, so one is subtracted before
				// reading the item.
				MossFile mossFile = (MossFile) fileAdapter.getItem(position - 1);
				if (isLongClick) {
					setSelectBackColor(mossFile, position);
					setLongClickVisible(mossFile);
				}else if("wd.moss.sharefile".equals(intent)){
					if ("[all]".equals(nameKeyWord)){
						Intent intent = new Intent(MossSearchFileResult.this,ShareQueryActivity.class);
						intent.putExtra("IsAllUser", true);
						intent.putExtra("FileName",mossFile.name);
						intent.putExtra("FileId",mossFile.baseId);
						startActivity(intent);
					}else{
						// In share mode for a named user with no stored user, the tap falls back
						// to the ordinary open or download behavior.
						if (currentSearchUser == null){
							setOnItemClick(mossFile);
						}else{
							Intent intent = new Intent(MossSearchFileResult.this,ShareQueryActivity.class);
							intent.putExtra("IsAllUser", false);
							intent.putExtra("UserName",currentSearchUser.name);
							intent.putExtra("UserEmail",currentSearchUser.email);
							intent.putExtra("FileName",mossFile.name);
							intent.putExtra("FileId",mossFile.baseId);
							startActivity(intent);
						}
					}
				}else {
					setOnItemClick(mossFile);
				}
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView,
										   final View view, final int position, long id) {
				// Returning true consumes the long press so no item click follows it; nothing else
				// happens.
				return true;
			}
		});

		mossList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mossList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						_hostActivity,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull-down restarts the search from the root with the loading view.
				loadData(3);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
		});

        mossList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 判断滚动到底部
					Log.e("","onScrollStateChangedonScrollStateChangedonScrollStateChangedonScrollStateChangedonScrollStateChangedonScrollStateChanged");
                    // Pages when the list settles within three rows of its end; with 20 rows, a
                    // last visible position of 17 or more triggers autoLoadData.
                    if(view.getLastVisiblePosition() >= view.getCount() - 3)
                    {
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
	 * Moves the highlight: the previous row goes back to white, the new row gets the long-click
	 * color, and the adapter gets position - 1. A null item only clears the highlight.
	 */
	public void setSelectBackColor(MossFile mossFile, int position) {
		if (selectItem != null)
			selectItem.fileItem.setBackgroundColor(getResources().getColor(
					R.color.white));
		selectItem = mossFile;
		fileAdapter.setSelectItem(position - 1);
		if (mossFile != null) {
			mossFile.fileItem.setBackgroundColor(getResources().getColor(
					R.color.moss_item_onlong_color));
		}
	}

	/**
	 * A folder becomes the current folder and is listed with type 4. For a file whose local copy
	 * exists, a pending update opens the update dialog, a finished download opens the image viewer
	 * or the action menu, and an unfinished one offers to continue; other statuses do nothing.
	 * Without a local copy, an unfinished download is offered to continue and anything else gets
	 * the download menu.
	 */
	private void setOnItemClick(MossFile mossFile) {
		if (mossFile.fileType == FileType.Folder) {
			fileId = mossFile.baseId;
			fileName = mossFile.name;
			loadFolderData(4);
		} else {
			File file = new File(mossFile.filePath);
			if (file.exists()) {
				if (mossFile.isToUpdate == 1) {
					fileDownDialog(mossFile, getString(R.string.text_moss_file_upload_title));
				} else if (mossFile.status == DownloadStatus.DOWNLOADED) {
					if (MossAttachmentExtension.isImage(mossFile.name)){
						Intent intent = CollaborationIntentCenter.createImageDetailIntent(_hostActivity,mossFile.downUrl, mossFile.filePath);
						startActivity(intent);
					}else{
						boolean isOffice;
						// Office detection checks both the local path and the name, so either one
						// having an office extension counts.
						if (OfficeUtil.isOfficeFile(mossFile.filePath) || OfficeUtil.isOfficeFile(mossFile.name)){
							isOffice = true;
						}else{
							isOffice = false;
						}
						showOperationDialog(true,isOffice, _hostActivity,mossFile);
					}
				} else if (mossFile.status == DownloadStatus.DOWNLOADING || mossFile.status == DownloadStatus.DOWNWAIT) {
					continueDownDialog(mossFile);
				}
			} else {
				if (mossFile.status == DownloadStatus.DOWNLOADING || mossFile.status == DownloadStatus.DOWNWAIT) {
					continueDownDialog(mossFile);
				} else {
					boolean isOffice;
					if (OfficeUtil.isOfficeFile(mossFile.filePath) || OfficeUtil.isOfficeFile(mossFile.name)){
						isOffice = true;
					}else {
						isOffice = false;
					}
					showOperationDialog(false,isOffice,_hostActivity,mossFile);
				}
			}
		}
	}

	/**
	 * Builds a menu whose string array depends on whether the file is local and whether it is an
	 * office file. Local office: 0 previews, 1 opens. Local other: 0 opens. Remote office: 0
	 * previews, 1 downloads. Remote other: 0 downloads. Any other index only closes the menu.
	 */
	private void showOperationDialog(final boolean isOpen, final boolean isOffice,final Activity activity,final MossFile mossFile){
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
			public void onItemClick(AdapterView<?> adapterView, View view, int menuIndex, long id) {
				if (isOpen) {
					if (isOffice) {
						if (menuIndex == 0) {
							startOnlinePreview(activity,mossFile);
						} else if (menuIndex == 1) {
							openFile(activity,mossFile);
						}
					} else {
						if (menuIndex == 0) {
							openFile(activity,mossFile);
						}
					}
				} else {
					if (isOffice) {
						if (menuIndex == 0) {
							startOnlinePreview(activity,mossFile);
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
	 * The MIME type is derived from the file name rather than the local path.
	 */
	private void openFile(Activity activity, MossFile mossFile){
		OfficeUtil.openFile(activity, mossFile.filePath, mossFile.name, mossFile.name,
				MossAttachmentExtension.getSystemMimeType(mossFile.name), false, null, null, null);
	}

	/**
	 * Spreadsheets are refused with a toast; other files open OnlinePreviewActivity with the eTag
	 * key, name, account mode and the other user's email.
	 */
	private void startOnlinePreview(Activity activity, MossFile mossFile){
		if (OfficeUtil.isOfficeXls(mossFile.filePath) || OfficeUtil.isOfficeXls(mossFile.name)) {
			Toast.makeText(activity, R.string.not_support_online_preview, Toast.LENGTH_SHORT).show();
		}else {
			Intent intent = new Intent(activity, OnlinePreviewActivity.class);
			intent.putExtra("e_tag_key", mossFile.eTagKey);
			intent.putExtra("fileName", mossFile.name);
			intent.putExtra("isMeMoss", isMeMoss);
			intent.putExtra("other_email",email);
			startActivity(intent);
		}
	}

	/**
	 * The dialog's buttons come back to fileDown or fileDownCancel on this activity.
	 */
	public void continueDownDialog(MossFile mossFile) {
		FileDownContinueDialog dialog = new FileDownContinueDialog( _hostActivity, R.style.Dialog);
		dialog.setView(R.layout.dialog_file_down_continue);
		dialog.setFileOnClickListener(this);
		dialog.showDialog(mossFile);
	}

	public void setOnListener() {
		fileAtt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the item set by setLongClickVisible, so this button only works after
				// a row has been selected.
				MossFile mossFile = (MossFile) v.getTag();
				FileAttrDialog mossDialog = new FileAttrDialog(_hostActivity, R.style.Dialog);
				mossDialog.setView(R.layout.dialog_file_att);
				mossDialog.setFileOnClickListener(MossSearchFileResult.this);
				downLoadListener = mossDialog.getListener();
				mossDialog.showDialog(mossFile);
			}
		});

		fileUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_hostActivity,ChooseFileActivity.class);
				// The chooser gets the names currently in the adapter, and the size limit when a
				// module instance exists; the result arrives in onActivityResult under
				// PICK_FILE_REQUEST_CODE.
				intent.putStringArrayListExtra("fileNames",getFileNames());
				if(MossApplication.moduleApplicationInstance != null){
					intent.putExtra("allowedMaxFileSize",MossApplication.moduleApplicationInstance.attachementMaxSize);
				}
				startActivityForResult(intent,PICK_FILE_REQUEST_CODE);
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
				final FolderCreateDialog mossDialog = new FolderCreateDialog(_hostActivity,R.style.Dialog);
				mossDialog.setView(R.layout.dialog_file_create);
				final EditText folderName = (EditText) mossDialog.findViewById(R.id.create_folder_name);
				mossDialog.findViewById(R.id.create_folder_ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The Graph style request takes only the trimmed name with fileId as
						// parent, while the Files style name is prefixed with folderPath, for
						// example "Docs/" + "New" gives "Docs/New".
						mossDialog.dismiss();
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
	 * A downloaded file gets a three-item menu: id 0 shares to a task, 1 to a chat, 2 to a
	 * document upload screen, and each leaves long-click mode. A file not yet downloaded gets the
	 * download dialog instead; other statuses do nothing. The dialog is kept in a field so the
	 * item listener can dismiss it.
	 */
	public void fileShareDialog(final MossFile mossFile) {
		if (mossFile.status == DownloadStatus.DOWNLOADED) {
			dialog = DialogUtility.showNewDialog(_hostActivity,
					getResources().getStringArray(R.array.moss_share_file),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
												View view, int position, long id) {
							if (id == 0) {
								Intent intent = new Intent(_hostActivity,PickTaskActivity.class);
								intent.putExtra("filePath", mossFile.filePath);
								intent.putExtra("fileName", mossFile.name);
								intent.putExtra("ShareTitle", _hostActivity.getResources().getString(R.string.text_share_itask));
								startActivityForResult(intent, CHOOSE_FORWARD_MESSAGE_CODE);
								doCancel();
							} else if (id == 1) {
								Intent intent = new Intent(_hostActivity,PickTalkActivity.class);
								intent.putExtra("filePath", mossFile.filePath);
								intent.putExtra("sharePoint", true);
								intent.putExtra("fileName", mossFile.name);
								intent.putExtra("ShareTitle", _hostActivity.getResources().getString(R.string.text_share_ichat));
								startActivityForResult(intent, CHOOSE_FORWARD_MESSAGE_CODE);
								doCancel();
							} else if (id == 2) {
								Intent intent = new Intent(_hostActivity,UploadDocumentActivity.class);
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
	 * The same dialog serves downloads and updates; only the title text differs.
	 */
	public void fileDownDialog(final MossFile mossFile,String titleText) {
		FileDownDialog dialog = new FileDownDialog(_hostActivity, R.style.Dialog);
		dialog.setView(R.layout.dialog_file_down);
		TextView title = (TextView) dialog.findViewById(R.id.down_file_title);
		title.setText(titleText);
		dialog.setFileOnClickListener(this);
		dialog.showDialog(mossFile);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
								 final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful file pick is handled; overwrite is decided by whether the
		// "isOverWrite" extra is present, not by its value.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == PICK_FILE_REQUEST_CODE) {
			String path = data.getStringExtra("filePath");
			boolean hasExtra = data.hasExtra("isOverWrite");
			final File file = new File(path);
			try {
				UploadFile(file,hasExtra);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads a picked file and refreshes the view. Spaces are encoded as %20, since URLEncoder
	 * gives "+": "a b.txt" becomes "a+b.txt", then "a%20b.txt". The Graph style URL targets the
	 * drive root when fileId is empty and the folder's children otherwise, under the signed-in
	 * account's user path.
	 */
	public void UploadFile(final File file,boolean isOverWrite) throws UnsupportedEncodingException {
		LoadingView.show(_hostActivity, _hostActivity,
				R.string.text_moss_file_uploading);
		final MossFile mossFile = new MossFile();
		mossFile.size = file.length();
		mossFile.name = file.getName();
		String url;
		if (isGraphOrFiles) {
			if (file.length() >= fourMbSize) {
				Toast.makeText(
						_hostActivity,
						_hostActivity.getResources().getString(
								R.string.text_moss_prompt_file_less_than_four_mb),
						Toast.LENGTH_SHORT).show();
				LoadingView.dismiss();
				return;
			}

			String encodeFileName = URLEncoder.encode(
					mossFile.name, "UTF-8");
			encodeFileName = encodeFileName.replace("+", "%20");
			String relativeUrl;
			if (TextUtils.isEmpty(fileId)) {
				relativeUrl = "/drive/root://" + encodeFileName + ":/content";
			} else {
				relativeUrl = "/drive/items/" + fileId + "/children/"
						+ encodeFileName + "/content";
			}
			String montageRootUrl = DirectoryConfiguration
					.getDefaultMossService(_hostActivity)
					+ "/users/"
					+ LoginConfiguration.getAccountName(CollaborationHeart.getAppContext());
			url = montageRootUrl + relativeUrl;

		} else {
			// The Files style name includes folderPath before encoding, so its slashes are encoded
			// too: "Docs/" + "x.txt" becomes "Docs%2Fx.txt".
			String encodeFileName = URLEncoder.encode(
					(TextUtils.isEmpty(folderPath) ? "" : folderPath)
							+ mossFile.name, "UTF-8");
			encodeFileName = encodeFileName.replace("+", "%20");
			url = DirectoryConfiguration.getDefaultMossService(_hostActivity)
					+ "/files/Add(name='" + encodeFileName + "',overwrite='true')";
		}
		new MossFileUploadTask(mossFile, url, file,DirectoryConfiguration.getO365AccessToken(_hostActivity),new FileUploadStatusListenenr() {
			@Override
			public void onPublishProgress(int progress,final MossFile mossFile) {
				Logger.error("TAG", progress + "------>");

			}
			@Override
			public void completed(final MossFile mossFile, boolean isSucceeded, int statusCode) {
				Logger.error("TAG", isSucceeded + "------>");
				// On success an overwrite refreshes the stored row through updateETag and a new
				// file is inserted, then the current view reloads: the search at the root,
				// otherwise the folder. A 413 status gets its own message, any other failure the
				// network message.
				LoadingView.dismiss();
				if (isSucceeded) {
					Toast.makeText(_hostActivity,_hostActivity.getResources().getString(R.string.text_moss_upload_file_success), Toast.LENGTH_SHORT).show();
					if (isOverWrite){
						updateETag(mossFile);
					}else {
						MossFileDB.insertMossfile(_hostActivity, mossFile);
					}
					if (TextUtils.isEmpty(folderPath)) {
						loadData(3);
					} else {
						loadFolderData(3);
					}
				} else {
					if (statusCode == 413){
						Toast.makeText(_hostActivity,_hostActivity.getResources().getString(R.string.text_moss_upload_file_large_success), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(_hostActivity,_hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
					}
				}

			}
		}).execute();
	}

	/**
	 * Clears the update flag for the uploaded file and writes it over each stored row with the
	 * same baseId; with no stored rows nothing is written.
	 */
	private void updateETag(MossFile mossFile){
		List<MossFile> dbMossFiles = MossFileDB.getMossfiles(_hostActivity);
		if (dbMossFiles.size() > 0) {
			for (MossFile dbMossFile : dbMossFiles) {
				if (dbMossFile.baseId.equals(mossFile.baseId)) {
					mossFile.isToUpdate = 0;
					MossFileDB.updateMossfile(_hostActivity,
							mossFile);
				}
			}
		}
	}

	/**
	 * Creates a folder under fileId. An empty name only shows a prompt. The request headers differ
	 * by API style, the Files style asking for verbose JSON. Success is a result code of 200 or an
	 * HTTP 201, and a 201 that arrives in handleFailure is treated the same; each reloads the
	 * search at the root or the folder elsewhere.
	 */
	public void CreateFolder(String folder) {
		if(TextUtils.isEmpty(folder)){
			Toast.makeText(_hostActivity,_hostActivity.getResources().getString(R.string.prompt_empty_folder), Toast.LENGTH_SHORT).show();
		}else{
			LoadingView.show(_hostActivity, _hostActivity,R.string.text_moss_folder_uploading);
			CreateFolders createFolder = new CreateFolders(folder,fileId);
			HashMap<String, String> headers = new HashMap<String, String>();
			if(DirectoryConfiguration.getO365IsGraphOrFiles(_hostActivity)){
				headers.put("Content-Type", "application/json");
				headers.put("Authorization", "Bearer " + DirectoryConfiguration.getO365AccessToken(_hostActivity));
			}else{
				headers.put("Content-Type", "application/json;odata=verbose");
				headers.put("Authorization", "Bearer " + DirectoryConfiguration.getO365AccessToken(_hostActivity));
				headers.put("accept", "application/json");
			}
			MossApplication.getMossEngine().setHeaders(headers);
			MossApplication.getMossEngine().invokeAsync(createFolder, 3, true, new HttpEngineCallback() {
				@Override
				public void handleSuccess(HttpInvokeItem item, boolean isCache) {
					CreateFolders.Result result = ((CreateFolders)item).getOutput();
					if (result.code == 200){
						Toast.makeText(_hostActivity,_hostActivity.getResources().getString(R.string.text_moss_folder_upload_sucess), Toast.LENGTH_SHORT).show();
						if (folderPath.length() > 0){
							loadFolderData(3);
						}else{
							loadData(3);
						}
					}else if (item.getStatusCode() == 201){
						Toast.makeText(_hostActivity,_hostActivity.getResources().getString(R.string.text_moss_folder_upload_sucess), Toast.LENGTH_SHORT).show();
						if (folderPath.length() > 0){
							loadFolderData(3);
						}else{
							loadData(3);
						}
					}
				}

				@Override
				public void handleFailure(HttpInvokeItem item, boolean isCache) {
					// Cache failures are ignored; for network failures the toast appears only when
					// the list is empty.
					if(!isCache){
						if (item.getStatusCode() == 201){
							Toast.makeText(_hostActivity,_hostActivity.getResources().getString(R.string.text_moss_folder_upload_sucess), Toast.LENGTH_SHORT).show();
							if (folderPath.length() > 0){
								loadFolderData(3);
							}else{
								loadData(3);
							}
						}else{
							LoadingView.dismiss();
							if(initMossFile()){
								Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Keeps only entries of type File in their original order; the input must not be null.
	 */
	public List<MossFile> getMossFiles(List<MossFile> mossFiles) {
		List<MossFile> files = new ArrayList<MossFile>();
		for (MossFile mossFile : mossFiles) {
			if (mossFile.fileType == FileType.File) {
				files.add(mossFile);
			}
		}
		return files;
	}

	/**
	 * Shows the selection bar for one item. Both action buttons carry the item as their tag; share
	 * appears only for files and is enabled only once downloaded, while upload and new folder are
	 * hidden.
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
		abTitleBar.getLogoText().setVisibility(View.VISIBLE);
		abTitleBar.getLogoView().setVisibility(View.INVISIBLE);
		abTitleBar.setTitleText(mossFile.name);
	}

	/**
	 * Restores the normal bar; the bar is shown only when a "userId" extra equals the signed-in
	 * user and hidden when it differs, and without that extra its visibility is left as it was.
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
	 * Rebuilds the breadcrumb row from navigationButtons with an arrow between buttons, and
	 * recomputes folderPath from the button texts after the root; buttons [root, A, B] give
	 * "A/B/".
	 */
	private void setNavigationBar() {
		navigationBar.removeAllViews();
		boolean flag;
		folderPath = "";
		flag = false;
		for (int i = 0; i < navigationButtons.size(); i++) {
			Button button = navigationButtons.get(i);
			button.setTextColor(getResources().getColor(
					R.color.moss_navbar_text_color));
			if (flag) {
				ImageView imageView = new ImageView(_hostActivity);
				imageView.setImageResource(R.drawable.navigation_arror);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER_VERTICAL;
				layoutParams.leftMargin = 10;
				imageView.setLayoutParams(layoutParams);
				navigationBar.addView(imageView);
			} else
				flag = true;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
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
					// Tapping the current folder does nothing. A non-root tap cuts the list just
					// before the tapped button, and loadFolderData then adds it back through
					// setNavigationButtons; tags are compared by identity, since FileInfo keeps
					// the default equals.
					if (!fileInfo.baseId.equals(fileId)) {
						if (!TextUtils.isEmpty(fileInfo.baseId)) {
							fileName = fileInfo.fileName;
							fileId = fileInfo.baseId;
							ArrayList<Button> buttons = new ArrayList<Button>();
							for (Button b : navigationButtons) {
								if (b.getTag().equals(v.getTag()))
									break;
								buttons.add(b);
							}
							navigationButtons = buttons;
							loadFolderData(4);
						} else {
							// The root button restarts the search with an empty path.
							folderPath = "";
							fileName = fileInfo.fileName;
							fileId = fileInfo.baseId;
							loadData(3);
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
	 * Adds a breadcrumb for the current folder unless the last button already has its id, so
	 * reloading a folder never duplicates it. With an empty fileName nothing is added and the bar
	 * is not rebuilt, so folderPath keeps its previous value.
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
		if (TextUtils.isEmpty(fileName)) {
			button.setText(R.string.text_moss_folder_name);
		} else {
			button.setText(fileName);
			button.setTag(new FileInfo(fileId, fileName));
			navigationButtons.add(button);
			Logger.info("add button", "navigationButtons"
					+ navigationButtons.size());
			setNavigationBar();
			scrollHeaderBar();
		}
	}

	/**
	 * Tag object on breadcrumb buttons; an empty baseId marks the root button.
	 */
	class FileInfo {
		String baseId;
		String fileName;

		public FileInfo(String organizationId, String organizationName) {
			this.baseId = organizationId;
			this.fileName = organizationName;
		}
	}

	/**
	 * Measuring with unspecified size gives the row's full width; when that exceeds the screen,
	 * for example 1500 against 1080, the scroll view moves 420 pixels right after a 500 ms delay
	 * so the newest breadcrumb is visible.
	 */
	private void scrollHeaderBar() {
		navigationBar.measure(0, 0);
		final int offset = navigationBar.getMeasuredWidth()
				- DensityUtils.getScreenWidth(_hostActivity);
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
	 * Dialog callbacks hand the actual download and cancel work to the adapter.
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
		if(downLoadListener != null){
			downLoadListener.refreshView(mossFile);
		}
	}

    /**
     * Names of the entries the adapter currently shows, which in search results are files only.
     */
    public ArrayList<String> getFileNames(){
        ArrayList<String> fileNames = new ArrayList<String>();
        List<MossFile> mossFiles = fileAdapter.getMossFiles();
        for(MossFile mossFile:mossFiles){
            fileNames.add(mossFile.name);
        }
        return fileNames;
    }

	/**
	 * Sizes the action bar row to the action bar height and the full screen width.
	 */
	public void setNavigationBarParam(){
		ViewGroup.LayoutParams layoutParams = navbarGroup.getLayoutParams();
		int actionBarHeight = DensityUtils.getActionBarHeight(_hostActivity);
		layoutParams.height = actionBarHeight;
		layoutParams.width = DensityUtils.getScreenWidth(_hostActivity);
		navbarGroup.setLayoutParams(layoutParams);
	}

	/**
	 * For the Files style, removes the last two path segments and one slash from the root URL: for
	 * "a/b/c/d" the length is 7, minus 1, 1 and 1 leaves 4, giving "a/b/".
	 */
	private String montageUrl(){
		String url;
		if (isGraphOrFiles){
			url =  DirectoryConfiguration.getDefaultMossService(_hostActivity);
		}else{
			String rootUrl = MossApplication.getHttpRootUrl();
			int rootUrlLength = rootUrl.length();
			String[] rootUrlArrays = rootUrl.split("/");
			url= rootUrl.substring(0, rootUrlLength - rootUrlArrays[rootUrlArrays.length -1].length() - rootUrlArrays[rootUrlArrays.length -2].length() - 1);
		}
		return url;
	}

	/**
	 * Turns the other user's email into a path segment by replacing dots and the at sign with
	 * underscores, so "x.y@z" becomes "x_y_z/_api", appended to montageUrl.
	 */
	private String montageRootUrl(){
		String escapedEmail = email.replace(".", "_").replace("@", "_");
		String url = escapedEmail + "/_api";
		return montageUrl() + url;
	}

	/**
	 * Only one player exists at a time; the previous one is released before the next sound is
	 * created.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Set by searchUser and read by row taps in share mode to address the share query.
	 */
	private DirectoryUser currentSearchUser;
	private String nameKeyWord;

	/**
	 * Plays a short result sound; any exception, including the one from a null player when
	 * MediaPlayer.create fails, is printed and the sound skipped.
	 */
	private void playSound(int resourceId) {
		try {
			if (mPlayer != null) {
				mPlayer.release();
			}
			mPlayer = MediaPlayer.create(this, resourceId);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});
			mPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
