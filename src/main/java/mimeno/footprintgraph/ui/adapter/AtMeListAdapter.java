/*
 * Lists users by id and fills each row with name, title, mobile and avatar fetched from the
 * directory repository. setData replaces the ids with those taken from a TargetUserId list and
 * refreshes. Every getView issues its own asynchronous getUser call. ViewHolder.boundUserId
 * records which user a row currently shows, so a late callback for an earlier binding of a
 * recycled row is dropped.
 */
package mimeno.footprintgraph.ui.adapter;

import android.common.Guid;
import android.common.log.Logger;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;
import mimeno.footprintgraph.TargetUserId;
import mimeno.footprintgraph.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.images.BOImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AtMeListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Never null; setData clears and refills it in place.
     */
    private ArrayList<Guid> mData = new ArrayList<Guid>();

    public AtMeListAdapter(Context mContext) {
        mInflater = LayoutInflater.from(mContext);
    }

    public void setData(List<TargetUserId> data) {
        // Cleared before the null check, so passing null or an empty list empties the view.
        mData.clear();

        if (null != data && !data.isEmpty()) {
            for (TargetUserId item : data) {
                mData.add(item.targetUserId);
            }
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.layout_at_me_list_item, null);
            // Each pending directory callback writes through the holder of its own row, and only
            // while that row is still bound to the same user.
            view.setTag(new ViewHolder(view));
        }

        final ViewHolder holder = (ViewHolder) view.getTag();

        // The same Guid object is stored in the holder and captured by the callback, which is what
        // the identity check in onSuccess relies on.
        final Guid userId = mData.get(position);
        holder.boundUserId = userId;

        CollaborationHeart.getDirectoryRepository().getUser(userId,
                new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(DirectoryUser directoryUser,
                            boolean fromNetwork) {
                        // Compares references, not equals, so only the exact Guid object this bind
                        // captured passes; a row since rebound to another position is left alone.
                        // Until a matching callback arrives, a recycled row keeps its previous
                        // user's text.
                        if (holder.boundUserId != userId) {
                            return;
                        }
                        holder.textViewName.setText(directoryUser.name);
                        holder.textViewPosition.setText(directoryUser.title);
                        holder.textViewPhone.setText(directoryUser.mobile);

                        // Asks for a square png portrait of Constants.portraitSizeS on each side.
                        String portraitUrl = CollaborationHeart.getDirectoryImageHub()
                                .getImageUrl(directoryUser.portraitId,
                                        7,
                                        Constants.portraitSizeS,
                                        Constants.portraitSizeS,
                                        "png");

                        // An empty URL, or one containing the text of Guid.empty, shows the
                        // default avatar rather than loading an image.
                        if (TextUtils.isEmpty(portraitUrl) || portraitUrl.contains(Guid.empty.toString())) {
                            holder.imageViewAvatar.setImageResource(R.drawable.default_avatar);
                        } else {
                            BOImageLoader.getInstance()
                                    .DisplayImage(
                                            portraitUrl,
                                            holder.imageViewAvatar);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // Failure is only logged; the row keeps whatever it showed before.
                        Logger.error("UserAtedListViewAdapter",
                                "Failed to get user from DirectoryRepository");
                    }
                });

        return view;
    }

    private class ViewHolder {
        ImageView imageViewAvatar;
        TextView textViewName;
        TextView textViewPosition;
        TextView textViewPhone;
        /**
         * Set on every bind and read by that bind's callback to tell whether the row still belongs
         * to the same user.
         */
        Guid boundUserId;

        public ViewHolder(View view) {
            imageViewAvatar = (ImageView) view
                    .findViewById(R.id.at_me_item_avatar);
            textViewName = (TextView) view
                    .findViewById(R.id.at_me_item_name);
            textViewPosition = (TextView) view
                    .findViewById(R.id.at_me_item_content);
            textViewPhone = (TextView) view
                    .findViewById(R.id.at_me_item_phone);
        }

    }

}
