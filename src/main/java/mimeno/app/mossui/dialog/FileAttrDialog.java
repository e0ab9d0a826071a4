/*
 * Shows a MossFile's details (creator, created and modified times split into month, year, day and
 * clock parts, icon, name, folder path, and size or child count) with share and download buttons
 * for files. The base setView inflates the layout and calls initView, which this class extends to
 * bind the widgets, wire the buttons and size the window. showDialog then fills the views and puts
 * the file on both buttons' tags, which the click handlers read back before passing the file to
 * fileOnClickListener. As a DownLoadListener, refreshView re-runs refreshStatus when an update's
 * baseId matches the shown file, so the button states follow download progress.
 */
package mimeno.app.mossui.dialog;

import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.UrlUtility;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.app.mossui.DownLoadListener;

import collaboration.infrastructure.attachment.download.DownloadStatus;

import com.garmedor.moss.MossAttachmentExtension;
import com.garmedor.moss.module.FileType;
import com.garmedor.moss.module.MossFile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;

public class FileAttrDialog  extends MossDialog implements DownLoadListener {
	
	
	
	private ImageView imageNetStatus;
	private TextView fileCreateName;
	private TextView fileCreateTimeTime;
	private TextView fileCreateTimeYY;
	private TextView fileCreateTimeDD;	
	private TextView fileCreateTimeMM;	
	private TextView fileUpdateTimeMM;
	private TextView fileUpdateTimeYY;
	private TextView fileUpdateTimeDD;	
	private TextView fileUpdateTimeTime;
	
	private TextView fileTitle;
	private TextView fileDownStatus;
	private TextView fileName;
	private TextView filePath;
	
	private View fileIcon;
	
	private TextView fileSize;
	
	private TextView btnShare;
	private TextView btnDown;
	
	/**
	 * Holds the file from the latest showDialog call; refreshView compares incoming updates
	 * against its baseId.
	 */
	private MossFile mossFile;
	
	/**
	 * 月份
	 */
	private String[] months = {
		"JAN",
		"FEB",
		"MAR",
		"APR",
		"MAY",
		"JUN",
		"JUL",
		"AUG",
		"SEPT",
		"OCT",
		"NOV",
		"DEC"
	};
	
	public FileAttrDialog(Context context) {
		super(context);
	}
	
	
	public FileAttrDialog(Context context, int theme) {
		super(context, theme);
	}
	
	
	protected FileAttrDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
    
	@Override
	public void setView(int resId) {
		super.setView(resId);
		// This runs after super.setView, so it replaces the base class's
		// setCanceledOnTouchOutside(false) with true; swapping the two lines would make outside
		// touches stop closing this dialog.
		setCanceledOnTouchOutside(true);
	}
	
	@Override
	public void initView(Context context) {
		super.initView(context);
		
		fileTitle  =(TextView)rootView.findViewById(R.id.file_title);
		imageNetStatus  =  (ImageView)rootView.findViewById(R.id.image_net_status);
		
		fileCreateName  =(TextView)rootView.findViewById(R.id.att_file_create_name);
		fileCreateTimeMM  =(TextView)rootView.findViewById(R.id.file_create_mm);
		fileCreateTimeYY  =(TextView)rootView.findViewById(R.id.file_create_year);
		fileCreateTimeDD  =(TextView)rootView.findViewById(R.id.file_create_dd);
		fileCreateTimeTime  =(TextView)rootView.findViewById(R.id.file_create_time);
		
		
		fileUpdateTimeMM  =(TextView)rootView.findViewById(R.id.file_last_time_mm);
		fileUpdateTimeYY  =(TextView)rootView.findViewById(R.id.file_update_yy);
		fileUpdateTimeDD  =(TextView)rootView.findViewById(R.id.file_update_dd);
		fileUpdateTimeTime  =(TextView)rootView.findViewById(R.id.file_update_time);
		
		fileName  =(TextView)rootView.findViewById(R.id.att_file_name);
		filePath  =(TextView)rootView.findViewById(R.id.att_file_path);
		
		fileDownStatus = (TextView)rootView.findViewById(R.id.text_net_status);
		
		fileIcon = rootView.findViewById(R.id.att_file_icon);
		
		fileSize = (TextView)rootView.findViewById(R.id.text_net_size);
		
		btnShare  = (TextView)rootView.findViewById(R.id.att_file_share);
		btnDown  = (TextView)rootView.findViewById(R.id.att_file_down);
		
		
		// Must come after the lookups above, since it dereferences btnShare and btnDown.
		setListener();
		
		
		// getWindow is used only after super.initView has called setContentView.
		setDialogWindow();
	}
	
	/**
	 * 设置dialog 宽度和位置
	 */
	private void setDialogWindow() {
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		
		// Narrows the dialog by 60 from the screen width reported by DensityUtils, e.g. a width of
		// 1080 gives 1020.
		lp.width = DensityUtils.getScreenWidth(mContext) - 60;
		dialogWindow.setAttributes(lp);	
	}
	
	enum ConnType {
		NOTCONN,
		MOBILE,
		WIFI
	}
	
	/**
	 * Returns NOTCONN both when there is no active network and when the active type is neither
	 * mobile nor wifi.
	 */
	public ConnType getConnectivityType(Context context){
		ConnectivityManager connectionManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		
		if (networkInfo != null) {
			if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
				return ConnType.MOBILE;
			} else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){ 
				return ConnType.WIFI;
			}
		} 
		
		return ConnType.NOTCONN;
		
		
	}
	
	private void setListener() {
		btnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The file comes from the button's tag set in showDialog, not from the mossFile
				// field. fileOnClickListener must have been set before a click, or this throws.
				MossFile mossFile = (MossFile) v.getTag();
				
				fileOnClickListener.fileShare(mossFile);
				
				dismiss();
			}
		});
		btnDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MossFile mossFile = (MossFile) v.getTag();
				
				// The dialog closes after handing the tagged file to fileDown, whatever the
				// listener does with it.
				fileOnClickListener.fileDown(mossFile);
				
				dismiss();
			}
		});
	}
	
	@Override
	public void showDialog(MossFile mossFile){
		this.mossFile = mossFile;
		initLayoutView(mossFile);
		// Tags are set before show so that a click can never read an empty tag from this call.
		btnDown.setTag(mossFile);
		btnShare.setTag(mossFile);
		show();
	}
	
	
	private void initLayoutView(MossFile mossFile){
		fileCreateName.setText(mossFile.createdBy.editorName);

		// A null date leaves those views showing whatever they held before, such as values from an
		// earlier showDialog call.
		getCreateDateInfo(mossFile.timeCreated);
		
		getUpdateDateInfo(mossFile.timeLastModified);
		
		// Any fileType other than File gets the folder icon here.
		if(mossFile.fileType == FileType.File){
			fileIcon.setBackgroundResource(MossAttachmentExtension.getFileAttIconResId(mossFile.name));
		} else {
			fileIcon.setBackgroundResource(R.drawable.icon_file_att_folder);
		}
		
		fileName.setText(mossFile.name);
		
		int docIndex = mossFile.urlString.indexOf("Documents");
		
		// Skips the 9 letters of "Documents" plus the following separator. For
		// ".../Documents/Team/Plan/x.doc" the substring up to the last slash is "Team/Plan". For
		// ".../Documents/x.doc", startIndex is one past endIndex, so the else branch shows only
		// the root label. If "Documents" is absent, indexOf gives -1 and startIndex becomes 9.
		int startIndex = docIndex + 1 + 9;
		
		int endIndex = mossFile.urlString.lastIndexOf("/");
		
		String filePathName = "";
		String fileLocation;
		
		if (startIndex < endIndex) {
			filePathName = mossFile.urlString.substring(startIndex, endIndex);
			
			try {
				// Decodes percent escapes such as "%20" to a space. The raw substring is used when
				// the decoded text is empty. The catch branch falls back the same way, though
				// "utf-8" is a charset every Java platform must support.
				String decoderPathName = URLDecoder.decode(filePathName, "utf-8");
				if (TextUtils.isEmpty(decoderPathName)) {
					fileLocation = mContext.getString(R.string.text_moss_folder_root) + "/" + filePathName;
				} else {
					fileLocation = mContext.getString(R.string.text_moss_folder_root) + "/" + decoderPathName;
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				fileLocation = mContext.getString(R.string.text_moss_folder_root) + "/" + filePathName;
			}
			filePath.setText(fileLocation);
		} else {
			
			filePath.setText(mContext.getString(R.string.text_moss_folder_root));
		}
		
		
		// Folders hide the share and download buttons, the network icon and the size, and show the
		// child count through the folder-size string instead.
		if(mossFile.fileType == FileType.Folder) {
			btnShare.setVisibility(View.GONE);
			btnDown.setVisibility(View.GONE);
			
			imageNetStatus.setVisibility(View.GONE);
			fileDownStatus.setText(UrlUtility.format((mContext.getString(R.string.text_moss_folder_size)), mossFile.childrenCount));
			fileSize.setVisibility(View.GONE);
		} else {
			fileSize.setText(MossAttachmentExtension.computeFileSize(mossFile.size));
			fileSize.setVisibility(View.VISIBLE);
			
			btnShare.setVisibility(View.VISIBLE);
			btnDown.setVisibility(View.VISIBLE);
			
			imageNetStatus.setVisibility(View.VISIBLE);
			
			//设置下载状态
			refreshStatus(mossFile);
			
			//设置网络连接状态
			ConnType connType = getConnectivityType(mContext);
			
			if(connType == ConnType.MOBILE) {
				imageNetStatus.setImageResource(R.drawable.icon_moss_2g);
			} else if (connType == ConnType.WIFI) {
				imageNetStatus.setImageResource(R.drawable.icon_moss_wifi);
			}else {
				imageNetStatus.setImageResource(R.drawable.icon_moss_neterror);
			}
		}
	}
	
	/**
	 * Both buttons are first disabled and given moss_navbar_color so that a state from an earlier
	 * call never carries over. Only then is one re-enabled: share for DOWNLOADED, download for any
	 * status other than DOWNLOADED, DOWNLOADING or DOWNWAIT. In-progress and waiting states leave
	 * both disabled.
	 */
	public void refreshStatus(MossFile mossFile) {
		btnShare.setEnabled(false);
		btnDown.setEnabled(false);
		btnShare.setTextColor(mContext.getResources().getColor(R.color.moss_navbar_color));
		btnDown.setTextColor(mContext.getResources().getColor(R.color.moss_navbar_color));
		if(mossFile.status == DownloadStatus.DOWNLOADED) {
			btnShare.setEnabled(true);
			fileDownStatus.setText(mContext.getString(R.string.text_moss_down_file_ok));
			btnShare.setTextColor(mContext.getResources().getColor(R.color.moss_text_color));
		} else {
			if(mossFile.status == DownloadStatus.DOWNLOADING) {
				fileDownStatus.setText(mContext.getString(R.string.text_moss_downing_file));
			} else if (mossFile.status == DownloadStatus.DOWNWAIT) {
				fileDownStatus.setText(mContext.getString(R.string.text_moss_down_file_waiting));
			}else {
				btnDown.setEnabled(true);
				fileDownStatus.setText(mContext.getString(R.string.text_moss_no_down_file));
				
				btnDown.setTextColor(mContext.getResources().getColor(R.color.moss_text_color));
			}
		}
	}
	
	/**
	 * Shifts the date from UTC to local time before reading the fields. Calendar.MONTH is
	 * zero-based, matching the months array, so March gives 2 and "MAR". The day is padded, so 7
	 * becomes "07".
	 */
	private void getCreateDateInfo(Date createDate){
		if (createDate != null) {
			Calendar calendar = DateTimeUtility.convertDateToCalendar(DateTimeUtility.convertUtcToLocal(createDate));
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			fileCreateTimeMM.setText(months[month]);
			fileCreateTimeYY.setText(String.valueOf(year));
			fileCreateTimeDD.setText(day < 10 ? "0"+day : String.valueOf(day));
			fileCreateTimeTime.setText(getTimeString(hourOfDay , minute , second));
		}
	}
	/**
	 * Same conversion and formatting as the creation date, but it writes to the last-modified
	 * views.
	 */
	private void getUpdateDateInfo(Date updateDate){
		if (updateDate != null) {
			Calendar calendar = DateTimeUtility.convertDateToCalendar(DateTimeUtility.convertUtcToLocal(updateDate));
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			fileUpdateTimeMM.setText(months[month]);
			fileUpdateTimeYY.setText(String.valueOf(year));
			fileUpdateTimeDD.setText(day < 10 ? "0"+day : String.valueOf(day));
			fileUpdateTimeTime.setText(getTimeString(hourOfDay , minute , second));
		}
	}
	
	/**
	 * 格式化为 HH:mm:ss
	 */
	public String getTimeString(int hour , int minute , int second){
		// Each part below 10 gets a leading zero, so (9, 5, 30) gives "09:05:30" and (14, 30, 0)
		// gives "14:30:00".
		String hh = null;
		String mm = null;
		String ss = null;
		if(hour < 10){
			hh = "0" + hour;
		}else{
			hh = hour + "";
		}
		if(minute < 10){
			mm = "0" + minute;
		}else{
			mm = minute + "";
		}
		if(second < 10){
			ss = "0" + second;
		}else{
			ss = second + "";
		}
		return hh + ":" + mm + ":" + ss;
	}
	
	
	/**
	 * Exposes this dialog as a DownLoadListener so that download updates reach refreshView.
	 */
	public DownLoadListener getListener() {
		return this;
	}

	
	@Override
	public void refreshView(MossFile mossFile) {
		// Updates only for the file this dialog is showing. It throws if called before showDialog
		// has set this.mossFile.
		if (mossFile.baseId.equals(this.mossFile.baseId)) {
			refreshStatus(mossFile);
		}
	}
}
