/*
 * Lists FootprintAt entries, each showing its footprint's place, address line, a photo flag, a
 * relative time, and the name and avatar of the footprint's userId. setDate replaces the adapter's
 * own list and addDate appends to it. Neither refreshes, so the caller calls notifyDataSetChanged
 * after them. getView binds a ViewHolder and starts a directory lookup for that user. The lookup
 * callback writes only while the holder is still bound to the same Footprint object.
 */
package mimeno.footprintgraph.ui.adapter;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.log.Logger;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;
import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.entity.FootprintAt;
import mimeno.footprintgraph.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;
import java.util.List;

public class UserAtedListViewAdapter extends BaseAdapter {

    private Context mContext;
    private List<FootprintAt> footprintAts = new ArrayList<FootprintAt>();
    private static final String format = "yyyy-MM-dd";

    public UserAtedListViewAdapter(Context c) {
        mContext = c;
    }

    /**
     * Copies the given entries into the adapter's list, so later changes to the caller's list do
     * not reach it.
     */
    public void setDate(List<FootprintAt> footprintAts) {
        this.footprintAts.clear();
        this.footprintAts.addAll(footprintAts);
    }

    /**
     * Returns the live list, so changes made through it alter what the adapter shows.
     */
    public List<FootprintAt> getData() {
        return footprintAts;
    }

    /**
     * Appends after the current entries, so positions already shown stay the same.
     */
    public void addDate(List<FootprintAt> footprintAts) {
        this.footprintAts.addAll(footprintAts);
    }


    public int getCount() {
        return footprintAts.size();
    }

    public Object getItem(int position) {
        return footprintAts.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View contentView = null;
        if (convertView == null) {
            holder = new ViewHolder();
            contentView = View.inflate(mContext, R.layout.listview_userated_item, null);
            holder.avatar = (BitmapMemoryImageView) contentView.findViewById(R.id.avatar_owner);
            holder.name = (TextView) contentView.findViewById(R.id.name);
            holder.address = (TextView) contentView.findViewById(R.id.address);
            holder.description = (TextView) contentView.findViewById(R.id.description);
            holder.time = (TextView) contentView.findViewById(R.id.time);
            holder.photo_flag = (ImageView) contentView.findViewById(R.id.iv_photo_flag);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            contentView = convertView;
        }

        Footprint footprint = footprintAts.get(position).footprint;

        // The flag only marks that the footprint has at least one image.
        if (footprint.imageIds != null && footprint.imageIds.size() > 0) {
            holder.photo_flag.setVisibility(View.VISIBLE);
        } else {
            holder.photo_flag.setVisibility(View.GONE);
        }

        final ViewHolder vh = holder;
        // Binding is by reference: the callback compares the Footprint object itself. A row
        // rebound to another entry, even one with equal contents, drops a late result.
        vh.boundFootprint = footprint;
        vh.name.setText("");
        vh.avatar.setImageResource(R.drawable.default_avatar);
        DirectoryRepository directoryRepository = CollaborationHeart.getDirectoryRepository();
        // The callback writes into the captured holder only while it is still bound to the same
        // footprint. The name and avatar are cleared first, so no previous row's values remain.
        directoryRepository.getUser(footprint.userId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean isFromNetwork) {
                if (vh.boundFootprint != footprint) {
                    return;
                }
                vh.name.setText(user.name);
                String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
                // An empty URL, or one containing the empty Guid as portrait id, falls back to the
                // default avatar.
                if (TextUtils.isEmpty(url) || url.contains(Guid.empty.toString())) {
                    vh.avatar.setImageResource(R.drawable.default_avatar);
                } else {
                    BOImageLoader.getInstance().DisplayImage(url, vh.avatar);
                }
            }

            // On failure only an error is logged. The row keeps the blank name and default avatar
            // set before the lookup.
            @Override
            public void onFailure() {
                Logger.error("UserAtedListViewAdapter", "Failed to get user from DirectoryRepository");
            }
        });

        // Place text comes from getPlaceName and the second line from getAddressName. When
        // addressName is empty, the place line is replaced by the no_get_address string.
        holder.address.setText(footprint.getPlaceName(footprint.addressName));
        holder.description.setText(footprint.getAddressName(footprint.addressName));
        if (TextUtils.isEmpty(footprint.addressName)) {
            holder.address.setText(R.string.no_get_address);
        }

        // A missing createdTime blanks the time, so a recycled row does not show an old value.
        if (footprint.createdTime != null) {
            String whenAgo = TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.FootPrint, DateTimeUtility.convertUtcToLocal(footprint.createdTime));
            holder.time.setText(whenAgo);
        } else {
            holder.time.setText("");
        }

        return contentView;
    }

    public class ViewHolder {
        public BitmapMemoryImageView avatar;
        public TextView name;
        public TextView address;
        public TextView description;
        public TextView time;
        public ImageView photo_flag;
        /**
         * The Footprint this holder is currently bound to, compared by identity in the lookup
         * callback.
         */
        public Footprint boundFootprint;
    }
}
