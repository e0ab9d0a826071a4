/*
 * Read-only report row that shows content text with an optional prompt, an arrow and a
 * previous-data line. Callers fill it through setContentShowText, setContentPromptText and
 * setPreData. Long-press copying yields "title:content", with the prompt appended when it is
 * visible.
 */
package mimeno.datacube.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.datacube.ui.R;

public class ReportTextView extends BaseReporView {

	private TextView content;
	private TextView contentPrompt;
	private ImageView arrow;
	private TextView preData;

	public ReportTextView(Context context) {
		super(context);
		init();
	}

	public ReportTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReportTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void init() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.report_text_item_view, this);
		super.init();
		content = (TextView) findViewById(R.id.content);
		contentPrompt = (TextView) findViewById(R.id.content_prompt);
		preData = (TextView) findViewById(R.id.pre_data);
		arrow = (ImageView) findViewById(R.id.arrow);
	}
	
	/**
	 * Null or empty input is ignored, so the previous content stays and cannot be cleared through
	 * this method.
	 */
	public void setContentShowText(String contentText) {
		if (!TextUtils.isEmpty(contentText)) {
			content.setText(contentText);
		}
	}
	
	public void setContentPromptText(String contentPromptText) {
		if (TextUtils.isEmpty(contentPromptText)) {
			contentPrompt.setVisibility(View.GONE);
		}else {
			contentPrompt.setVisibility(View.VISIBLE);
			contentPrompt.setText(contentPromptText);
		}
	}

	/**
	 * Takes a View visibility constant such as VISIBLE or GONE and passes it straight through.
	 */
	public void setArrowVisibility(int isVisibility) {
		arrow.setVisibility(isVisibility);
	}
	
	/**
	 * Example: title "Weight", content "70" and a visible prompt "kg" give "Weight:70kg".
	 */
	@Override
	protected String getResponseString() {
		String titleStr = title.getText().toString();
		String contentStr = "";
		if (content.getVisibility() == VISIBLE) {
			contentStr = content.getText().toString();
			if (contentPrompt.getVisibility() == VISIBLE) {
				contentStr += contentPrompt.getText().toString();
			}
		}
		return titleStr + ":" + contentStr;
	}
	
	/**
	 * Hides the line for null or empty input; otherwise formats the pre_data string resource with
	 * the text as its argument.
	 */
	@Override
	public void setPreData(String preDataText) {
		if (TextUtils.isEmpty(preDataText)) {
			preData.setVisibility(View.GONE);
		}else {
			preData.setVisibility(View.VISIBLE);
			preData.setText(getContext().getString(R.string.pre_data, preDataText));
		}
	}

	public TextView getContent() {
		return content;
	}

	public TextView getContentPrompt() {
		return contentPrompt;
	}
}
