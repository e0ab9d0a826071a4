/*
 * A pop-up single-field editor, prefilled from the "Title" extra. Confirming through the OK icon
 * or the edit_group container returns the text with the caller's "Position" echoed back, so the
 * caller can tell which item was edited. The back icon finishes without setting a result.
 * showAsPopup is static so other activities can reuse the dimmed full-size window setup.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class EditTextActivity extends Activity {

	private EditText editTitle;
	private ImageView editBack, editOk;
	private RelativeLayout editActionBar;

	private int position;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window is sized and dimmed before the layout is set.
		EditTextActivity.showAsPopup(this);
		setContentView(R.layout.edit_text_activity);
		String title = getIntent().getStringExtra("Title");
		// Defaults to 0 when absent; it is only echoed back in editDone.
		position = getIntent().getIntExtra("Position",0);
		editTitle = (EditText) findViewById(R.id.edit_title);
		if(!TextUtils.isEmpty(title)){
			editTitle.setText(title);
			// Places the cursor after the existing text.
			editTitle.setSelection(title.length());
		}
		editBack = (ImageView) findViewById(R.id.edit_back);
		editOk = (ImageView) findViewById(R.id.edit_ok);
		editActionBar = (RelativeLayout) findViewById(R.id.edit_actionbar);
		setListener();
		setLogoViewParams();
	}

	private void setListener(){
		// Tapping the container confirms just as the OK icon does.
		findViewById(R.id.edit_group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editDone();
			}
		});

		editBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set, so the caller receives RESULT_CANCELED.
				EditTextActivity.this.finish();
			}
		});

		editOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editDone();
			}
		});
	}

	public void setLogoViewParams() {
		ViewGroup.LayoutParams layoutParams = editActionBar.getLayoutParams();
		// Matches the custom bar's height to the standard action bar height.
		int logoHeight = DensityUtils.getActionBarHeight(this);
		layoutParams.height = logoHeight;
		editActionBar.setLayoutParams(layoutParams);
	}

	public void editDone(){
		Intent intent = new Intent();
		// The text is returned even when empty.
		intent.putExtra("Title", editTitle.getText().toString());
		intent.putExtra("Position", position);
		setResult(RESULT_OK, intent);
		finish();
	}

	public static void showAsPopup(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.alpha = 1.0f;
		params.dimAmount = 0.5f;
		activity.getWindow().setAttributes(params);
	}

	@Override
	public void onDestroy() {
		editTitle = null;
		editBack = null;
		editOk = null;
		editActionBar = null;
		// Swaps in an empty layout after dropping the view references, before the superclass
		// teardown.
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
}
