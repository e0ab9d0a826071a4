/*
 * Feeds a grid of selectable tag chips for a task filter, with a collapsed view of the first three
 * tags and an expanded view of all of them. setData fills both the displayed list `tags` and the
 * full copy `tempData`; didRetract and didExpand switch between them. Both lists share the same
 * TaskFilterTag objects, so their isSelected flags are shared. getView styles each chip by its
 * selection flag and writes the tag name, with one special display string for the star tag.
 */
package mimeno.taskforce.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.taskforce.ui.R;

import com.garmedor.taskforce.entity.TaskFilterTag;

import java.util.ArrayList;
import java.util.List;

public class GvTaskFilterTagsAdapter extends BaseAdapter {
    private Activity mActivity;

    /**
     * Full list from the last setData call; didExpand restores `tags` from it.
     */
    private ArrayList<TaskFilterTag> tempData = new ArrayList<>();

    private ArrayList<TaskFilterTag> tags = new ArrayList<>();

    public GvTaskFilterTagsAdapter(Activity activity){
        mActivity=activity;
    }

    /**
     * References are copied, not items, so a selection change made through `tags` is visible
     * through `tempData` too.
     */
    public void setData(List<TaskFilterTag> list) {
        tags.clear();
        tags.addAll(list);

        tempData.clear();
        tempData.addAll(list);
        notifyDataSetChanged();
    }

    public void didRetract() {
        // Three or fewer tags are left as they are and no redraw is requested; with five tags,
        // indices 0 to 2 remain.
        if (tags == null || tags.isEmpty() || tags.size() <= 3) return;
        List<TaskFilterTag> firstTags = new ArrayList<>();
        // Copying the sublist before clearing is needed because subList is backed by `tags`
        // itself.
        firstTags.addAll(tags.subList(0, 3));
        tags.clear();
        tags.addAll(firstTags);
        notifyDataSetChanged();
    }

    public void didExpand() {
        tags.clear();
        tags.addAll(tempData);
        notifyDataSetChanged();
    }

    public List<TaskFilterTag> getData() {
        return tags;
    }

    public void selectedClear(){
        // Resets only the shown tags; after didRetract, tags past the third keep their flag once
        // the grid is expanded again.
        for (int i = 0; i< tags.size(); i++){
            tags.get(i).isSelected=false;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.layout_task_gridview_condition_filter_item, null);
            viewHolder = new ViewHolder();
            viewHolder.nameTv = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TaskFilterTag tag = tags.get(position);

        //判断是否选中
        if (tag.isSelected){
            viewHolder.nameTv.setBackgroundResource(R.drawable.task_condition_filter_name_selected_bg);
            viewHolder.nameTv.setTextColor(mActivity.getResources().getColor(R.color.task_filter_text_selected_color));
        }else {
            viewHolder.nameTv.setBackgroundResource(R.drawable.task_condition_filter_name_bg);
            viewHolder.nameTv.setTextColor(mActivity.getResources().getColor(R.color.task_filter_text_normal_color));
        }

        // Empty or null names clear the label rather than leave the recycled row's old text.
        if (TextUtils.isEmpty(tag.name)) {
            viewHolder.nameTv.setText("");
        } else {
            // A tag whose name equals the task_star string is labelled with task_display_star
            // instead; every other name is shown as it is.
            if (tag.name.equals(mActivity.getString(R.string.task_star))) {
                viewHolder.nameTv.setText(mActivity.getString(R.string.task_display_star));
            } else {
                viewHolder.nameTv.setText(tag.name);
            }
        }

        return convertView;
    }

    class ViewHolder {
        TextView nameTv;
    }
}
