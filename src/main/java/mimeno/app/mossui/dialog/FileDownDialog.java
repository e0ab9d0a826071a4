/*
 * Asks whether to download a file, showing its type icon, name and formatted size. showDialog
 * fills these views and tags the download button with the file. A click on that button passes the
 * file to fileOnClickListener.fileDown and closes, while cancel only closes. setView must come
 * first so that the views exist.
 */
package mimeno.app.mossui.dialog;

import android.common.DensityUtils;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.app.R;

import com.garmedor.moss.MossAttachmentExtension;
import com.garmedor.moss.module.MossFile;

public class FileDownDialog extends MossDialog {
	
	private ImageView imageView;
	private TextView fileName;
	private TextView fileSize;
	
	private Button btnCancel;
	private Button btnDown;

	public FileDownDialog(Context context) {
		super(context);
	}
	
	
	public FileDownDialog(Context context, int theme) {
		super(context, theme);
	}
	
	
	protected FileDownDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	@Override
	public void initView(Context context) {
		super.initView(context);
		
		imageView  =(ImageView)rootView.findViewById(R.id.down_file_icon);
		fileName  =(TextView)rootView.findViewById(R.id.down_file_name);
		fileSize  =(TextView)rootView.findViewById(R.id.down_file_size);
		
		btnCancel = (Button)rootView.findViewById(R.id.down_file_btn_cancel);
		btnDown = (Button)rootView.findViewById(R.id.down_file_btn_down);
		
		setListener();
	}
	
	private void setDialogWindow() {
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		
		// Centres the window, narrows it by 100 from the screen width and lets outside touches
		// close it.
		lp.width = DensityUtils.getScreenWidth(mContext) - 100;
		dialogWindow.setAttributes(lp);	
		this.setCanceledOnTouchOutside(true);
	}
	
	private void setListener() {
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btnDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The tag is set in showDialog. The listener must be set before the user can
				// click.
				MossFile mossFile = (MossFile) v.getTag();
				
				fileOnClickListener.fileDown(mossFile);
				
				
				dismiss();
			}
		});
	}

	
	@Override
	public void showDialog(MossFile mossFile){
		imageView.setImageResource(MossAttachmentExtension.getTypeIconResourceId(mossFile.name, true));
		fileName.setText(mossFile.name);
		// Sets the name view's minimum line count to the count it reports right now, so it will
		// not drop below that many lines later.
		fileName.setMinLines(fileName.getLineCount());
		fileSize.setText(MossAttachmentExtension.computeFileSize(mossFile.size));
		// The cancel button needs no tag because its handler only dismisses.
		btnDown.setTag(mossFile);
		show();
	}
}
