package mimeno.app.mossui.dialog;

import android.content.Context;
import android.view.View;

import mimeno.app.R;

/**
 * Asks for a new folder's name. The screen that shows it handles its create button; its cancel
 * button, a touch outside or back close it.
 */
public class FolderCreateDialog extends MossDialog {

	public FolderCreateDialog(Context context) {
		super(context);
	}

	public FolderCreateDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void setView(int resId) {
		super.setView(resId);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void initView(Context context) {
		super.initView(context);
		rootView.findViewById(R.id.create_folder_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
