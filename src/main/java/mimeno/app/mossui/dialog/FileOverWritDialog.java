/*
 * Two-button dialog in which both buttons only close the dialog and make no listener calls.
 * showDialog stores the file on the second button's tag before showing. Like the other dialogs, it
 * needs setView first so that initView has bound the buttons.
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

public class FileOverWritDialog extends MossDialog {
	private Button btnCancel;
	private Button btnDown;

	public FileOverWritDialog(Context context) {
		super(context);
	}
	
	
	public FileOverWritDialog(Context context, int theme) {
		super(context, theme);
	}
	
	
	protected FileOverWritDialog(Context context, boolean cancelable,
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
		
		// Centres the window, narrows it by 100 from the screen width (1080 gives 980) and lets
		// outside touches close it.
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
				dismiss();
				
			}
		});
	}

	
	@Override
	public void showDialog(MossFile mossFile){
		
		btnDown.setTag(mossFile);
		
		show();
	}
}
