/*
 * Feeds a dropdown that filters the history by user. Row 0 is an "all" entry holding Guid.empty,
 * and the remaining rows are user ids whose names are looked up asynchronously. setData rebuilds
 * the list and refreshes it, and getView tags each row's TextView with the shown id so the lookup
 * callback writes only to a row that still shows that user.
 */
package mimeno.footprintgraph.ui.adapter;

import android.common.Guid;
import android.common.log.Logger;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.footprintgraph.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.ArrayList;

public class HistoryUserFilterAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Guid> mData = new ArrayList<Guid>();

    public HistoryUserFilterAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * There is always at least one row: null or empty input yields only the Guid.empty entry at
     * position 0. Example: ids A, B give the rows Guid.empty, A, B.
     */
    public void setData(ArrayList<Guid> ids) {
        mData.clear();
        if (ids != null && !ids.isEmpty()) {
            mData.addAll(ids);
        }
        //添加全部
        mData.add(0, Guid.empty);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * Every row reports id 0; the row's user comes from getItem(position).
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.layout_history_dropdown_item, null);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.dropdown_item_tv);
            viewHolder.nameView.setTag(position);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Guid userId = mData.get(position);
        // The keyed tag holds the user the row now shows, so a late lookup for another is dropped.
        viewHolder.nameView.setTag(R.id.dropdown_item_tv, userId);
        // Position 0 is always the "all" entry, so it gets fixed text and no lookup.
        if (position == 0) {
            //全部
            viewHolder.nameView.setText(mContext.getString(R.string.history_user_filter_default));
        } else {
            setData(userId, viewHolder.nameView);
        }

        return convertView;
    }

    /**
     * Sets the name when the lookup returns, if the view still shows that user. A recycled view
     * may show a stale name until then, and keeps it if the lookup fails.
     */
    private void setData(final Guid userId, final TextView textView) {
        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean isFromNetwork) {
                if (userId.equals(textView.getTag(R.id.dropdown_item_tv))) {
                    textView.setText(user.name);
                }
            }

            @Override
            public void onFailure() {
                Logger.error("UserAtedListViewAdapter", "Failed to get user from DirectoryRepository");
            }
        });
    }


    private class ViewHolder {
        TextView nameView;
    }
}
