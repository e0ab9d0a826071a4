package mimeno.taskforce.ui.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import mimeno.taskforce.ui.R;

import com.garmedor.taskforce.entity.UserTask;

/**
 * The task rows of a search over closed tasks, with a last row telling why no more rows come:
 * the search found no more, or it found more than a search may page through (so the keywords
 * should be narrowed).
 */
public class ClosedTaskSearchResultAdapter extends TaskAdapter {

    public enum ResultCode {
        NORMAL_RESULT_CODE,
        NO_RESULT_CODE,
        TOO_MUCH_RESULT_CODE
    }

    private static final int TYPE_TASK = 0;
    private static final int TYPE_FOOTER = 1;

    private ResultCode resultCode = ResultCode.NORMAL_RESULT_CODE;

    public ClosedTaskSearchResultAdapter(LayoutInflater inflater, Activity activity, String flag) {
        super(inflater, activity, flag);
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
        notifyDataSetChanged();
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    private boolean isFooter(int position) {
        return resultCode != ResultCode.NORMAL_RESULT_CODE && position == super.getCount();
    }

    @Override
    public int getCount() {
        return super.getCount() + (resultCode == ResultCode.NORMAL_RESULT_CODE ? 0 : 1);
    }

    @Override
    public UserTask getItem(int position) {
        return isFooter(position) ? null : super.getItem(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? TYPE_FOOTER : TYPE_TASK;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isFooter(position);
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        if (!isFooter(position)) {
            return super.generateView(position, parent);
        }
        TextView footer = new TextView(_activity);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                _activity.getResources().getDimensionPixelSize(R.dimen.task_search_result_footer_height)));
        footer.setGravity(Gravity.CENTER);
        footer.setTextColor(_activity.getResources().getColor(R.color.task_search_result_footer_text_color));
        return footer;
    }

    @Override
    public void fillValues(int position, View convertView) {
        if (!isFooter(position)) {
            super.fillValues(position, convertView);
            return;
        }
        ((TextView) convertView).setText(resultCode == ResultCode.TOO_MUCH_RESULT_CODE
                ? R.string.task_search_result_too_much : R.string.task_search_result_no_more);
    }
}
