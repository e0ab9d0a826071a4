/*
 * Report row with an editable field and an optional prompt text beside it, built on the shared
 * base row. Its copy text is the title and the field text, plus the prompt when it is shown,
 * joined as "title:content".
 */
package mimeno.datacube.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import mimeno.datacube.ui.R;

public class ReportEditView extends BaseReporView {
	private EditText edit;
	private TextView editPrompt;

	public ReportEditView(Context context) {
		super(context);
		init();
	}

	public ReportEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReportEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Inflates the layout into this view before calling the base init, because the base lookups
	 * search this view's children.
	 */
	@Override
	protected void init() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.report_edit_item_view, this);
		super.init();
		
		edit = (EditText) findViewById(R.id.edit);
		editPrompt = (TextView) findViewById(R.id.content_prompt);
	}
	
	public void setEditHintText(String hintText) {
		if (!TextUtils.isEmpty(hintText)) {
			edit.setHint(hintText);
		}
	}
	
	/**
	 * Null or empty text hides the prompt, which also leaves it out of the copied text.
	 */
	public void setEditPromptText(String editPromptText) {
		if (TextUtils.isEmpty(editPromptText)) {
			editPrompt.setVisibility(View.GONE);
		}else {
			editPrompt.setVisibility(View.VISIBLE);
			editPrompt.setText(editPromptText);
		}
	}
	
	/**
	 * Always returns at least the title and a colon, so the base never skips the dialog for this
	 * row, even when the field is empty.
	 */
	@Override
	protected String getResponseString() {
		String titleStr = title.getText().toString();
		String content = "";
		if (this.edit.getVisibility() == VISIBLE) {
			content = edit.getText().toString();
			if (editPrompt.getVisibility() == VISIBLE) {
				content += editPrompt.getText().toString();
			}
		}
		return titleStr + ":" + content;
	}
	
	/**
	 * This layout has no previous-data line, so the call does nothing.
	 */
	@Override
	public void setPreData(String preData) {
	}

	public EditText getEdit() {
		return edit;
	}

	public TextView getEditPrompt() {
		return editPrompt;
	}
}
