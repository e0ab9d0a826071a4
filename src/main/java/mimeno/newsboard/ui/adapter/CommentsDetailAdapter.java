/*
 * Backs a list of comments with recycled rows. Each row shows the comment text, its creation time
 * converted from UTC to local and formatted in the Social style, and the owner's name. The name is
 * fetched asynchronously from the directory repository. The adapter owns its own list: setData
 * copies into it, addData puts one comment on top and addDataAll appends at the bottom. Every
 * change is followed by notifyDataSetChanged. The divider under a row is hidden only for the last
 * position.
 */
package mimeno.newsboard.ui.adapter;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.newsboard.models.Comment;
import mimeno.newsboard.ui.R;

import collaboration.common.emoji.EmojiTextView;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentsDetailAdapter extends BaseAdapter {

    //data
    private List<Comment> mData = new ArrayList();
    private Context mContext;

    public CommentsDetailAdapter(Context context) {
        mContext = context;
    }

    /**
     * Returns the adapter's own list, so changes made through it show up only after the next
     * notifyDataSetChanged.
     */
    public List<Comment> getData(){
        return mData;
    }

    /**
     * Copies into the existing list rather than keeping the caller's list; null or empty data
     * leaves the adapter empty but still refreshes the list.
     */
    public void setData(List<Comment> data) {
        mData.clear();
        if(data != null && !data.isEmpty()){
            mData.addAll(data);
        }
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

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row gets a holder stored in its tag. A recycled row reuses that holder, so every
        // field must be set again on each bind.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.layout_new_comment_detail_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Comment comment = mData.get(position);
        //set time
        Date createTime = comment.getCreatedDate();
        holder.timeView.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.Social, DateTimeUtility.convertUtcToLocal(createTime)));

        //set user name
        loadUserInfo(holder, comment);

        //set text
        holder.commentsView.setText(comment.getText());

        // Example: with 3 comments, row 2 hides its divider and rows 0 and 1 show it. Both
        // branches set visibility because a recycled row may carry either state.
        if(getCount()-1 == position){
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private void loadUserInfo(final ViewHolder holder, final Comment comment) {
        // The name view is tagged with the comment this row now shows, and the callback checks
        // that tag. Comments without an owner id get no lookup, so the row's name view is left as
        // it was.
        holder.nameView.setTag(comment);
        final Guid userId = comment.getOwnerId();
        if (Guid.isNullOrEmpty(userId)) {
            return;
        }
        //set user name
        DirectoryRepository dir = CollaborationHeart.getDirectoryRepository();
        // The callback may fire after the row has been recycled for another position; it only
        // writes the name if the row still shows this comment.
        dir.getUser(userId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                if (holder.nameView.getTag() != comment) {
                    return;
                }
                holder.nameView.setText("" + user.name);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * A single new comment goes to index 0, the top of the list, while addDataAll appends to the
     * bottom. Null is ignored, but the list is still refreshed.
     */
    public void addData(Comment comment) {
        if(comment != null){
            mData.add(0, comment);
        }
        notifyDataSetChanged();
    }

    public void addDataAll(List<Comment> comments) {
        if(comments != null && !comments.isEmpty()){
            mData.addAll(comments);
        }
        notifyDataSetChanged();
    }


    private static class ViewHolder {

        TextView nameView;

        TextView timeView;

        EmojiTextView commentsView;

        View dividerView;

        private ViewHolder(View convertView) {
            nameView = (TextView)convertView.findViewById(R.id.user_name_tv);
            timeView = (TextView)convertView.findViewById(R.id.time_tv);
            commentsView = (EmojiTextView)convertView.findViewById(R.id.main_comment_tv);
            dividerView = (View)convertView.findViewById(R.id.detail_divider_view);
        }
    }
}
