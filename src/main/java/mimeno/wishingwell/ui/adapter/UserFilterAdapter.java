/*
 * Lists user ids for a filter, always headed by a placeholder Guid.empty entry shown with a
 * default label. setData replaces the ids after that first entry. getView looks up each other id's
 * user in the directory repository and writes the name once the lookup returns. Each row's holder
 * records the id it is bound to, so a late result for an id the row no longer shows is not
 * written.
 */
package mimeno.wishingwell.ui.adapter;

import android.common.Guid;
import android.common.log.Logger;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import mimeno.wishingwell.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.ArrayList;
import java.util.List;

public class UserFilterAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private ViewHolder viewHolder;
    /**
     * Index 0 is always Guid.empty, so getCount is at least 1 even with no users.
     */
    private ArrayList<Guid> mData = new ArrayList<>();

    public UserFilterAdapter(Context context) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mData.clear();
        // Adds the placeholder entry so the list has its first row before setData is called.
        mData.add(Guid.empty);
    }

    public void setData(List<Guid> data) {
        this.mData.clear();
        this.mData.add(Guid.empty);
        // A null or empty list leaves only the placeholder, giving a count of 1.
        if (data != null && !data.isEmpty()) {
            this.mData.addAll(data);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.layout_user_filter_list_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();
        final ViewHolder holder = viewHolder;
        final Guid id = mData.get(position);
        // Records which id this recycled row now shows, which the lookup callback checks before
        // writing.
        holder.boundId = id;
        // Only the first row counts as the placeholder; an empty id at any other position still
        // goes through the directory lookup.
        if (position == 0 && Guid.isNullOrEmpty(id)) {
            viewHolder.nameView.setText(mContext.getString(R.string.wish_user_filter_default));
        } else {
            DirectoryRepository directoryRepository = CollaborationHeart.getDirectoryRepository();
            directoryRepository.getUser(id, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean isFromNetwork) {
                    // The name is written through the holder captured for this row, and only while
                    // that holder is still bound to this id. notifyDataSetChanged then rebinds every
                    // row and starts new lookups.
                    if (holder.boundId == id) {
                        holder.nameView.setText(user.name);
                    }
                    notifyDataSetChanged();
                }

                @Override
                public void onFailure() {
                    // On failure the row keeps whatever text it already had, which may be a
                    // recycled row's earlier name.
                    Logger.error("UserAtedListViewAdapter", "Failed to get user from DirectoryRepository");
                }
            });
        }
        return convertView;
    }

    private class ViewHolder {
        private CheckedTextView nameView;
        /**
         * Compared by reference in the callback, so only the same Guid object counts as a match.
         */
        private Guid boundId;

        public ViewHolder(View rootView) {
            nameView = (CheckedTextView) rootView.findViewById(R.id.user_filter_name_view);
        }
    }

}
