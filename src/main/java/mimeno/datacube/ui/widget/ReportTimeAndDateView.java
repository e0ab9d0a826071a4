/*
 * Composite view that inflates a layout showing a report's date, time, separator line, arrow and
 * an optional previous-value label. Each constructor runs init(), which inflates the layout into
 * this view and then looks up the child views. The setters change only those children.
 * getResponseString joins the title text from the base class with the current date and time text.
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

public class ReportTimeAndDateView extends BaseReporView {

    private TextView date;

    private TextView time;

    private View line;

    private ImageView arrow;

    private TextView preData;

    public ReportTimeAndDateView(Context context) {
        super(context);
        init();
    }

    public ReportTimeAndDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReportTimeAndDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void init() {
        // The layout is inflated before super.init() and before the findViewById calls, so those
        // lookups can find the inflated children.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.report_time_and_date_item_view, this);
        super.init();
        date = (TextView) findViewById(R.id.date);
        time = (TextView) findViewById(R.id.time);
        line = findViewById(R.id.line);
        arrow = (ImageView) findViewById(R.id.arrow);
        preData = (TextView) findViewById(R.id.pre_data);
    }

    /**
     * Null or empty input returns early and leaves the previous date text in place; it does not
     * clear it.
     */
    public void setDateText(String dateText) {
        if (TextUtils.isEmpty(dateText)) {
            return;
        }
        date.setText(dateText);
    }

    /**
     * Null or empty input keeps the current time text, like setDateText.
     */
    public void setTimeText(String timeText) {
        if (TextUtils.isEmpty(timeText)) {
            return;
        }
        time.setText(timeText);
    }

    /**
     * true hides both the separator line and the date and leaves the time showing; false shows
     * both again.
     */
    public void showPrompt(boolean flag) {
        if (flag) {
            line.setVisibility(View.GONE);
            date.setVisibility(View.GONE);
        } else {
            line.setVisibility(View.VISIBLE);
            date.setVisibility(View.VISIBLE);
        }
    }

    public void setArrowVisibility(int isVisibility) {
        arrow.setVisibility(isVisibility);
    }

    /**
     * Empty text hides the label entirely. Otherwise the value is inserted into the
     * R.string.pre_data format resource before it is shown.
     */
    @Override
    public void setPreData(String preDataText) {
        if (TextUtils.isEmpty(preDataText)) {
            preData.setVisibility(View.GONE);
        } else {
            preData.setVisibility(View.VISIBLE);
            preData.setText(getContext().getString(R.string.pre_data, preDataText));
        }
    }

    @Override
    protected String getResponseString() {
        // For title "T", date "D" and time "H" the result is "T:D H". The date text is included
        // even when showPrompt(true) has hidden the date view.
        String titleStr = title.getText().toString();
        String contentStr = date.getText().toString() + " " + time.getText().toString();
        return titleStr + ":" + contentStr;
    }

    public TextView getDate() {
        return date;
    }

    public TextView getTime() {
        return time;
    }

    public View getLine() {
        return line;
    }
}
