/*
 * Backs a list of remote files and folders, binding each MossFile to one row and showing its local
 * download state. getView works out each file's local path and download URL, and stores the row's
 * views on the MossFile. It then sets a status from whether the file exists on disk or is waiting
 * in the shared MagazineDownloader. downLoadMagazine starts a download and registers this adapter
 * as the downloader's callback, so that onStart, onProgress, onSuccess, onFailed and onCanceled
 * can redraw the row through the views held on the MossFile and notify the optional
 * DownLoadListener. A successful download is saved to MossFileDB and enables the share text view.
 */
package mimeno.app.mossui.adapter;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.UrlUtility;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.app.mossui.DownLoadListener;
import mimeno.app.mossui.MagazineDownloader;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.moss.MossAttachmentExtension;
import com.garmedor.moss.module.FileType;
import com.garmedor.moss.module.MossFile;
import com.garmedor.moss.mossfiledb.MossFileDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives download events as the downloader's callback; downLoadMagazine and displayItem both
 * register this adapter again before relying on those events.
 */
public class FileDirectoryAdapter extends BaseAdapter implements MagazineDownloader.DownloadingCallback{
	private MagazineDownloader mLoader;
	private LayoutInflater inflater;
	private List<MossFile> mossFiles = new ArrayList<MossFile>();
	private Activity mActivity;
	/**
	 * Row drawn with the long-press colour; the default -1 matches no row because list positions
	 * start at 0.
	 */
	private int selectItem = -1;
	/**
	 * Attachment root for the current corporation; createFolder joins a baseId's folder part to it
	 * by plain string concatenation.
	 */
	private String path;
	private DownLoadListener downLoadListener;
	/**
	 * When empty, getDownUrl puts the logged-in account name into the graph-style URL instead.
	 */
	private String otherEmail;
	private TextView fileShare;
	public FileDirectoryAdapter(Activity activity,DownLoadListener downLoadListener,TextView fileShare){
		this.mActivity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.mLoader = MagazineDownloader.getInstance(activity);
		this.path = AttachmentDirectory.getMossAttachmentDir(DirectoryConfiguration
				.getCorporationId(CollaborationHeart.getAppContext()));
		this.downLoadListener = downLoadListener;
		this.fileShare = fileShare;
	}
	/**
	 * Keeps the caller's list object itself, so later calls to addMossFile, appendMossFiles and
	 * resetData change that same list.
	 */
	public void setMossFiles(List<MossFile> mossFiles) {
		this.mossFiles = mossFiles;
		notifyDataSetChanged();
	}
	
	public void addMossFile(List<MossFile> mossFiles){
		if(mossFiles == null || mossFiles.isEmpty()){
			return;
		}
		this.mossFiles.addAll(mossFiles);
		notifyDataSetChanged();
	}

	public void appendMossFiles(MossFile mossFile) {
		// Index 0 puts the new file at the top of the list.
		mossFiles.add(0, mossFile);
		notifyDataSetChanged();
	}
	
	public void resetData(){
		this.mossFiles.clear();
		notifyDataSetChanged();
	}

	public List<MossFile> getMossFiles() {
		return mossFiles;
	}

	public void setSelectItem(int position) {
		this.selectItem = position;
	}

	@Override
	public int getCount() {
		return mossFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mossFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.layout_moss_item, null);
			holder.fileItem = convertView.findViewById(R.id.filt_item);
			holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.fileStatus = (ImageView) convertView.findViewById(R.id.file_status);
			holder.fileDownText = (TextView) convertView.findViewById(R.id.file_down_text);
			holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			holder.fileCreateTime = (TextView) convertView.findViewById(R.id.file_time);
			holder.fileCreateName = (TextView) convertView.findViewById(R.id.file_create_name);
			holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
			holder.fileProgressBar = (ProgressBar) convertView.findViewById(R.id.moss_file_progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each row sets its background every time, because a recycled view may still carry the
		// highlight from another position.
		if(selectItem == position){
			holder.fileItem.setBackgroundColor(mActivity.getResources().getColor(R.color.moss_item_onlong_color));
		}else{
			holder.fileItem.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
		}
		MossFile mossFile = mossFiles.get(position);
		String filePath = AttachmentDirectory.getMossAttachmentPath(DirectoryConfiguration
				.getCorporationId(CollaborationHeart.getAppContext()), mossFile.baseId);
		// The MossFile holds the row's views so download callbacks can redraw that row directly.
		// Because rows are recycled, the tags set below let onProgress check which file a progress
		// bar currently belongs to.
		mossFile.filePath = filePath;
		mossFile.downUrl = getDownUrl(mossFile.baseId);
		holder.fileStatus.setTag(mossFile);
		holder.fileProgressBar.setTag(mossFile);
		mossFile.progressBar = holder.fileProgressBar;
		mossFile.downIcon = holder.fileIcon;
		mossFile.downStatus = holder.fileStatus;
		mossFile.downText = holder.fileDownText;
		mossFile.fileItem = holder.fileItem;
		// Hidden by default; downLoadingShow, downWait and the waiting branch of
		// downSuccessAndFail show it again.
		holder.fileDownText.setVisibility(View.GONE);
		// Folders show a child count instead of a size, and their progress views stay hidden.
		if (mossFile.fileType == FileType.Folder) {//moss文件类型是文件夹
			holder.fileIcon.setImageResource(R.drawable.icon_file_folder);
			holder.fileStatus.setImageResource(R.drawable.icon_moss_arrow);
			holder.fileStatus.setVisibility(View.VISIBLE);
			holder.fileSize.setText(UrlUtility.format(mActivity.getString(R.string.text_moss_file_size), mossFile.childrenCount));
			holder.fileCreateName.setVisibility(View.INVISIBLE);
			mossFile.downText.setVisibility(View.GONE);
			mossFile.progressBar.setVisibility(View.GONE);
		} else if (mossFile.fileType == FileType.File) {//moss文件类型是文件
			// Order matters: downViewStatus sets the status first, and displayItem reads it to
			// choose the icon when no download is running.
			downViewStatus(mossFile);
			displayItem(mossFile);
			holder.fileSize
					.setText(MossAttachmentExtension.computeFileSize(mossFile.size));
			holder.fileCreateName.setVisibility(View.VISIBLE);
			holder.fileCreateName.setText(mossFile.createdBy.editorName);
		}
		holder.fileName.setText(mossFile.name);
		holder.fileCreateTime.setText(DateTimeUtility
				.getDateTimeString(DateTimeUtility.convertUtcToLocal(mossFile.timeCreated)));
		
		return convertView;
	}
	/**
	 * 判断文件是下载完成、等待下载或未开始下载
	 * @param mossFile
	 */
	public void downViewStatus(MossFile mossFile){
		File file = new File(AttachmentDirectory.getMossAttachmentPath(DirectoryConfiguration
							.getCorporationId(CollaborationHeart.getAppContext()), mossFile.baseId));
		// A file on disk counts as downloaded even if it is also queued; only a missing file is
		// checked against the wait list.
		if(file.exists()){
			mossFile.status = DownloadStatus.DOWNLOADED;
		}else{
			if(mLoader.isWaitFile(mossFile)){
				mossFile.status = DownloadStatus.DOWNWAIT;
			}else{
				mossFile.status = DownloadStatus.NOTDOWNLOAD;
			}
		}
	}
	
	public void downLoadMagazine(MossFile mossFile){
		// The parent folders must exist before the loader writes the file into them.
		createFolder(mossFile.baseId);
		mossFile.progress = 0;
		mossFile.progressText = "0%";
		mossFile.progressBar.setProgress(0);
		mLoader.loadFile(mossFile);
		mLoader.setMagazineDownloadCallback(this);
		// If the wait list has entries after loadFile, the file is shown as waiting and the
		// listener is told. Otherwise the row switches straight to the downloading view.
		if(mLoader.getWaitForlist().size() > 0){
			downWait(mossFile);
			if(downLoadListener != null){	
				downLoadListener.refreshView(mossFile);
			}
		}else{
			downLoadingShow(mossFile);
		}
		
	}
	/**
	 * 在附件目录下创建文件所在的父目录
	 * @param baseId
	 */
	public void createFolder(String baseId){
		// For example, baseId "a/b/c.pdf" gives folderName "a/b/", so path + "a/b/" is created. A
		// baseId with no slash needs no folder, so nothing is created.
		if(baseId.lastIndexOf("/") != -1){
			String folderName = baseId.substring(0, baseId.lastIndexOf("/") + 1);
			File file = new File(path + folderName);
			if(!file.exists()){
				file.mkdirs();
			}
		}
	}
	
	private void displayItem(MossFile mossFile) {
		// If a download is already running for this file, the row is re-attached to it through
		// syncObject and shows its progress. Otherwise the row is reset to its idle look for the
		// status set by downViewStatus.
		if (!mLoader.isLoading(mossFile.baseId)) {
			downSuccessAndFail(mossFile);
		}else{
			mLoader.setMagazineDownloadCallback(this);
			mLoader.syncObject(mossFile);
			downLoadingShow(mossFile);
		}
	}
	
	
	public void downLoadingShow(final MossFile mossFile){
		// Returns early for rows whose views were never bound, such as files that getView has not
		// drawn yet.
		if(mossFile == null || mossFile.downText == null || mossFile.progressBar == null
				|| mossFile.downIcon == null){
			return;
		}
		mossFile.downText.setVisibility(View.VISIBLE);
		mossFile.progressBar.setVisibility(View.VISIBLE);
		mossFile.progressBar.setProgress(mossFile.progress);
		mossFile.downText.setText(mossFile.progressText);
		// The status is set here as well as the views, so every call that shows progress also
		// marks the file as downloading.
		mossFile.status = DownloadStatus.DOWNLOADING;
		mossFile.downIcon.setImageResource(R.drawable.icon_moss_down);
	}
	/**
	 * 下载成功或取消后回到原始状态
	 */
	public void downSuccessAndFail(MossFile mossFile){
		if(mossFile == null || mossFile.downText == null || mossFile.progressBar == null
				|| mossFile.downIcon == null){
			return;
		}
		mossFile.downText.setVisibility(View.GONE);
		mossFile.progressBar.setVisibility(View.GONE);
		mossFile.downStatus.setVisibility(View.GONE);
		// Progress is reset even on success, so a later download of the same file starts from 0%.
		mossFile.progress = 0;
		mossFile.progressText = "0%";
		mossFile.progressBar.setProgress(0);
		mossFile.downText.setText("0%");
		// Downloaded files get the type icon with true and files that failed or were never started
		// get it with false. Waiting files keep the wait icon and text.
		if(mossFile.status == DownloadStatus.DOWNLOADED){
			mossFile.downIcon.setImageResource(MossAttachmentExtension.getTypeIconResourceId(mossFile.name,
					true));
		}else if (mossFile.status == DownloadStatus.DOWNWAIT){
			mossFile.downIcon.setImageResource(R.drawable.icon_moss_wait_for);
			mossFile.downText.setVisibility(View.VISIBLE);
			mossFile.downText.setText(mActivity.getString(R.string.text_moss_down_file_wait));
		}else{
			mossFile.downIcon.setImageResource(MossAttachmentExtension.getTypeIconResourceId(mossFile.name,
					false));
		}
		
		
	}
	/**
	 * 文件进入等待下载
	 * @param mossFile
	 */
	public void downWait(MossFile mossFile){
		mossFile.downText.setVisibility(View.VISIBLE);
		mossFile.progressBar.setVisibility(View.VISIBLE);
		mossFile.status = DownloadStatus.DOWNWAIT;
		mossFile.downIcon.setImageResource(R.drawable.icon_moss_wait_for);
		mossFile.downText.setText(mActivity.getString(R.string.text_moss_down_file_wait));
	}
	/**
	 * 去除文件后缀
	 * @param fileName
	 * @return
	 */
	public String getFileName(String fileName){
		String name;
		// For example, "report.pdf" becomes "report" and "archive.tar.gz" becomes "archive.tar".
		// ".bashrc" has its dot at index 0 and stays unchanged.
		int index = fileName.lastIndexOf('.');
		if(index > 0){
			name = fileName.substring(0, index);
		}else{
			name = fileName;
		}
		return name;
	}
	@Override
	public void onStart(MossFile mossFile) {
		downLoadingShow(mossFile);
		if(downLoadListener != null){	
			downLoadListener.refreshView(mossFile);
		}
		
	}
	@Override
	public void onCanceled(MossFile mossFile) {
		downSuccessAndFail(mossFile);
		if(downLoadListener != null){	
			downLoadListener.refreshView(mossFile);
		}
		notifyDataSetChanged();
	}
	@Override
	public void onProgress(int progress, MossFile mossFile) {
		// The row may have been recycled for another file, so progress is drawn only when the
		// bar's tag still has this file's baseId.
		MossFile tag = (MossFile)mossFile.progressBar.getTag();
		if(tag.baseId.equals(mossFile.baseId)){
			mossFile.progress = progress;
			// For example, 42 shows "42%", while 150 or -1 shows the text_moss_downing_action
			// string instead of a percentage.
			if(mossFile.progress > 100 || mossFile.progress < 0){
				mossFile.progressText = mActivity.getString(R.string.text_moss_downing_action);
			}else{
				mossFile.progressText = String.valueOf(progress) + "%";
			}
			downLoadingShow(mossFile);
		}
	}
	@Override
	public void onSuccess(String path, MossFile mossFile) {
		Toast.makeText(mActivity, mActivity.getResources().getString(R.string.text_moss_down_file_success)
				, Toast.LENGTH_SHORT).show();
		mossFile.status = DownloadStatus.DOWNLOADED;
		downSuccessAndFail(mossFile);
		if(downLoadListener != null){	
			downLoadListener.refreshView(mossFile);
		}
		// The file is marked as not needing an update, and this is saved to MossFileDB.
		mossFile.isToUpdate = 0;
		MossFileDB.updateMossfile(mActivity, mossFile);
		// A completed download makes the share text view usable and turns its text white.
		fileShare.setEnabled(true);
		fileShare.setTextColor(mActivity.getResources().getColor(R.color.white));
		notifyDataSetChanged();
	}
	public void downWaitMossFile(){
		if (mLoader.getWaitForlist().size() > 0) {				
			// Takes the head of the wait list, starts loading it, and only then asks the
			// downloader to remove a waiting entry.
			MossFile mossFile = mLoader.getWaitForlist().get(0);	
			mLoader.loadFile(mossFile);
			mLoader.removeWaitMossFile();
		}
	}
	@Override
	public void onFailed(String path, MossFile mossFile) {
		Toast.makeText(mActivity, mActivity.getResources().getString(R.string.text_moss_down_file_failure),
				Toast.LENGTH_SHORT).show();
		mossFile.status = DownloadStatus.NOTDOWNLOAD;
		downSuccessAndFail(mossFile);
		if(downLoadListener != null){	
			downLoadListener.refreshView(mossFile);
		}
		notifyDataSetChanged();
	}
	@Override
	public void onCanceled(String path, MossFile mossFile) {	
	}
	@Override
	public void onLoading(MossFile mossFile) {
	}
	class ViewHolder {
		View fileItem;
		ImageView fileIcon;
		ImageView fileStatus;
		TextView fileDownText;
		TextView fileName;
		TextView fileCreateTime;
		TextView fileCreateName;
		TextView fileSize;
		ProgressBar fileProgressBar;
	}
	public String getDownUrl(String baseId){
		String url = null;
		 // Graph style example, with baseId "123": service + "/users/" + email or account +
		 // "/drive/items/123/content". The files style instead gives service +
		 // "/files('123')/download".
		 if (DirectoryConfiguration.getO365IsGraphOrFiles(mActivity)) {//graph方式
			StringBuffer downUrl = new StringBuffer();
			downUrl.append(DirectoryConfiguration.getOtherMossService(mActivity));
			downUrl.append("/users/");
			if(TextUtils.isEmpty(otherEmail)){
				downUrl.append(LoginConfiguration.getAccountName(CollaborationHeart.getAppContext()));
			}else{
				downUrl.append(otherEmail);
				
			}
			downUrl.append("/drive/items/");
			downUrl.append(baseId);
			downUrl.append("/content");
			url = downUrl.toString();
		 } else {//file方式
			 url = DirectoryConfiguration.getOtherMossService(mActivity)
	  	    		  +"/files('"+baseId+"')/download";
		 }
		 return url;
	  }
	  public void setCancel(MossFile mossFile){
		  mLoader.cancel(mossFile);
	  }
	  public String getOtherEmail() {
			return otherEmail;
		}
		public void setOtherEmail(String otherEmail) {
			this.otherEmail = otherEmail;
		}
	
}
