/*
 * Base dialog that holds the context, the inflated root view and the FileOnClickListener shared by
 * the file dialogs. setView stores the layout id and calls the overridable initView. Subclasses
 * call super.initView first so that rootView exists before they look up their widgets. The default
 * showDialog just shows the dialog, and subclasses override it to fill views and tag buttons with
 * the file.
 */
package mimeno.app.mossui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.garmedor.moss.module.MossFile;

/**
 * Base for the file dialogs. setView(resId) must be called before showDialog, because it inflates
 * the layout and the subclasses look up their views in initView.
 */
public class MossDialog extends Dialog {

	public int layoutResId;
	
	public Context mContext;
	
	public FileOnClickListener fileOnClickListener;
	
	public View rootView;
	
	public LayoutInflater inflater;
	
	protected MossDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}
	
	public MossDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public MossDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setView(int resId){
		this.layoutResId = resId;
		initView(this.mContext);
		// This runs after initView, so a subclass that wants outside touches to close it must set
		// that after calling super.setView.
		setCanceledOnTouchOutside(false);
	}

	public void initView(Context context){
		inflater = LayoutInflater.from(context);
		// Inflated with a null parent, so the root element's layout_ attributes are not applied;
		// the window size comes from subclass code instead.
		rootView = inflater.inflate(this.layoutResId, null);
		setContentView(rootView);
	}
	
	
	public void showDialog(MossFile mossFile){
		show();
	}
	
	/**
	 * Each callback receives the MossFile that showDialog placed on the clicked button's tag.
	 */
	public interface FileOnClickListener {
		public void fileDown(MossFile mossFile);
		
		public void fileDownCancel(MossFile mossFile);
		
		public void fileShare(MossFile mossFile);
	}
	
	public void setFileOnClickListener(FileOnClickListener fileOnClickListener) {
		this.fileOnClickListener = fileOnClickListener;
	}
}
