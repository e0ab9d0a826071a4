/*
 * Report row with a single editable field and no prompt or previous-data line, using its own wrap
 * layout together with the shared title, divider lines and long-press copy from the base.
 */
package mimeno.datacube.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;

import mimeno.datacube.ui.R;

public class ReportEditWrapView extends BaseReporView {
	
	private EditText edit;

	public ReportEditWrapView(Context context) {
		super(context);
		init();
	}

	public ReportEditWrapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReportEditWrapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The layout must be inflated first so the base init can find the shared title and divider
	 * lines.
	 */
	@Override
	protected void init() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.report_edit_wrap_item_view, this);
		super.init();
		edit = (EditText) findViewById(R.id.edit);
	}
	
	public void setEditHintText(String hintText) {
		if (!TextUtils.isEmpty(hintText)) {
			edit.setHint(hintText);
		}
	}
	
	/**
	 * The result is never empty, since the colon is always present; a hidden field gives just
	 * "title:".
	 */
	@Override
	protected String getResponseString() {
		String titleStr = title.getText().toString();
		String content = "";
		if (this.edit.getVisibility() == VISIBLE) {
			content = edit.getText().toString();
		}
		return titleStr + ":" + content;
	}
	
	@Override
	public void setPreData(String preData) {
	}

	public EditText getEdit() {
		return edit;
	}
}
