/*
 * Two-button dialog for a file: the cancel button hands the file tagged in showDialog to
 * fileOnClickListener.fileDownCancel and then closes, while the other button only closes. setView
 * must run before showDialog, because initView binds the buttons that showDialog tags.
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

import mimeno.app.R;

import com.garmedor.moss.module.MossFile;

public class FileDownContinueDialog extends MossDialog {
	
	private Button btnCancel;
	private Button btnDown;

	public FileDownContinueDialog(Context context) {
		super(context);
	}
	
	
	public FileDownContinueDialog(Context context, int theme) {
		super(context, theme);
	}
	
	
	protected FileDownContinueDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	@Override
	public void initView(Context context) {
		super.initView(context);
		btnCancel = (Button)rootView.findViewById(R.id.down_file_btn_cancel);
		btnDown = (Button)rootView.findViewById(R.id.down_file_btn_down);
		setListener();
	}
	
	private void setDialogWindow() {
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		
		// Centres the window, narrows it by 100 from the screen width (720 gives 620) and lets
		// outside touches close it.
		lp.width = DensityUtils.getScreenWidth(mContext) - 100;
		dialogWindow.setAttributes(lp);	
		this.setCanceledOnTouchOutside(true);
	}
	
	private void setListener() {
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The tag is set in showDialog. This reaches fileDownCancel, so
				// fileOnClickListener must be set first.
				MossFile mossFile = (MossFile) v.getTag();
				
				fileOnClickListener.fileDownCancel(mossFile);
				
				dismiss();
			}
		});
		btnDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only closes; no listener callback is made and the file is not read.
				dismiss();
				
			}
		});
	}

	
	@Override
	public void showDialog(MossFile mossFile){
		
		// Only the cancel button is tagged, because only its handler reads the tag.
		btnCancel.setTag(mossFile);
		
		show();
	}
}
