/*
 * Read-only report row with wrapping content text and a previous-data line, sharing the base
 * title, divider lines and long-press copy.
 */
package mimeno.datacube.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import mimeno.datacube.ui.R;

public class ReportTextWrapView extends BaseReporView {

	private TextView content;
	private TextView preData;

	public ReportTextWrapView(Context context) {
		super(context);
		init();
	}

	public ReportTextWrapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReportTextWrapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void init() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.report_text_item_wrap_view, this);
		super.init();
		content = (TextView) findViewById(R.id.content);
		preData = (TextView) findViewById(R.id.pre_data);
	}
	
	/**
	 * Null or empty text leaves the current content in place.
	 */
	public void setContentShowText(String contentText) {
		if (!TextUtils.isEmpty(contentText)) {
			content.setText(contentText);
		}
	}
	
	/**
	 * A hidden content view gives only the title and a colon, which is still non-empty, so the
	 * copy dialog still opens.
	 */
	@Override
	protected String getResponseString() {
		String titleStr = title.getText().toString();
		String contentStr = "";
		if (content.getVisibility() == VISIBLE) {
			contentStr = content.getText().toString();
		}
		return titleStr + ":" + contentStr;
	}
	
	/**
	 * Null or empty input hides the line; any other input is shown through the pre_data format
	 * resource.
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
}
