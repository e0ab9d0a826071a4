/*
 * Shows the users whose footprints can be tracked. Each row gets a name and avatar looked up
 * asynchronously from the directory, and a colored ring when checked. setData wraps each
 * FootprintUser in an unchecked TrackUserListItem. setCheck copies one item's checked state onto
 * the row with the same userId. Both methods refresh the list. getView resets the row to defaults,
 * starts a directory lookup whose callback writes only if the row still shows the same user, and
 * applies the ring color by position.
 */
package mimeno.footprintgraph.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;
import mimeno.footprintgraph.invokeitems.GetFootprintUsers;
import mimeno.footprintgraph.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.images.BOImageLoader;

import java.util.ArrayList;

public class TrackUserListAdapter extends BaseAdapter {

    private Context context;

    public TrackUserListAdapter(Context c){
        context = c;
    }

    private ArrayList<TrackUserListItem> userList = new ArrayList<TrackUserListItem>();

    /**
     * Twelve ring drawables, picked in getView by position modulo 12.
     */
    private int[] avatarColorArray = {
            R.drawable.footprint_circle_1,
            R.drawable.footprint_circle_2,
            R.drawable.footprint_circle_3,
            R.drawable.footprint_circle_4,
            R.drawable.footprint_circle_5,
            R.drawable.footprint_circle_6,
            R.drawable.footprint_circle_7,
            R.drawable.footprint_circle_8,
            R.drawable.footprint_circle_9,
            R.drawable.footprint_circle_10,
            R.drawable.footprint_circle_11,
            R.drawable.footprint_circle_12,
    };

    public void setData(ArrayList<GetFootprintUsers.FootprintUser> getFootprintUsers){

        // A null or empty list returns early, so the rows shown before stay as they are.
        if (getFootprintUsers == null || getFootprintUsers.isEmpty()){
            return;
        }

        userList.clear();
        for (GetFootprintUsers.FootprintUser footprintUserItem : getFootprintUsers){
            TrackUserListItem trackUserListItem = new TrackUserListItem();
            // Every new item starts unchecked, so checked states from an earlier list are dropped.
            trackUserListItem.isCheck = false;
            trackUserListItem.footprintUser = footprintUserItem;
            userList.add(trackUserListItem);
        }

        notifyDataSetChanged();
    }

    public void setCheck(TrackUserListItem trackUserListItem){
        // Matches by userId, not by object, so the caller may pass a fresh item. Only the first
        // row with that id changes. An unknown id changes nothing but still refreshes the list.
        for (TrackUserListItem listItem : userList){
            if (listItem.footprintUser.userId.equals(trackUserListItem.footprintUser.userId)){
                listItem.isCheck = trackUserListItem.isCheck;
                break;
            }
        }

        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View contentView = null;

        if (convertView == null)
        {
            holder = new ViewHolder();
            contentView = View.inflate(context, R.layout.track_user_list_item, null);
            holder.avatar = (ImageView)contentView.findViewById(R.id.avatar);
            holder.avatarColor = (ImageView)contentView.findViewById(R.id.avatar_color);
            holder.userName = (TextView)contentView.findViewById(R.id.user_name);
            contentView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
            contentView = convertView;
        }

        TrackUserListItem userItem = userList.get(position);

        // The row is reset to the default avatar, no ring and an empty name before the lookup, so
        // a recycled row shows nothing of its previous user while the request runs.
        BOImageLoader.getInstance().DisplayImage("drawable://" + R.drawable.default_avatar, holder.avatar);
        holder.avatarColor.setVisibility(View.GONE);
        holder.userName.setText("");

        final ViewHolder vh = holder;
        final Guid boundUserId = userItem.footprintUser.userId;
        // Recording the user on the holder lets a late callback from an earlier bind of this row
        // see that the row has moved on.
        vh.boundUserId = boundUserId;
        DirectoryRepository directoryRepository = CollaborationHeart.getDirectoryRepository();
        // The callback writes into the holder it captured, but only while the holder is still
        // bound to the same user.
        directoryRepository.getUser(userItem.footprintUser.userId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean isFromNetwork) {
                if (!boundUserId.equals(vh.boundUserId)) {
                    return;
                }
                vh.userName.setText(user.name);
                String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
                // An empty URL, or one containing the empty Guid as portrait id, means there is no
                // portrait, so the default avatar is used.
                if (TextUtils.isEmpty(url) || url.contains(Guid.empty.toString())) {
                    vh.avatar.setImageResource(R.drawable.default_avatar);
                } else {
                    BOImageLoader.getInstance().DisplayImage(url, vh.avatar);
                }
            }

            // On failure the row keeps the defaults set before the lookup.
            @Override
            public void onFailure() {

            }
        });
        if (userItem.isCheck) {
            // The color follows the row position, not the user. Position 13 gives 1, which is
            // footprint_circle_2, so a user's color changes if the list order does.
            int newPosition = position % 12;
            holder.avatarColor.setVisibility(View.VISIBLE);
            holder.avatarColor.setBackgroundResource(avatarColorArray[newPosition]);
        }

        return contentView;
    }

    public class TrackUserListItem
    {
        public boolean isCheck = false;
        public GetFootprintUsers.FootprintUser footprintUser;
    }

    class ViewHolder {
        public ImageView avatar;
        public ImageView avatarColor;
        public TextView userName;
        /**
         * The user this row is currently bound to, compared by the lookup callback.
         */
        public Guid boundUserId;
    }
}
