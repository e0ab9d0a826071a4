/*
 * Shows a list of footprint records, one row per Footprint, with the poster's avatar and name,
 * optional images, place, address text, local time and an at-me marker. setData replaces the rows
 * and addData appends to them, and both refresh the list. getView binds each row through a cached
 * ViewHolder. The name and portrait arrive asynchronously from the directory repository, and the
 * holder remembers its bound footprint so a callback for a row that has since been recycled is
 * ignored.
 */
package mimeno.footprintgraph.ui.adapter;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;
import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.ui.R;
import mimeno.footprintgraph.ui.view.FootprintImageStubView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.UserDetailDialog;
import collaboration.infrastructure.ui.images.BOImageLoader;

import java.util.ArrayList;
import java.util.List;

public class HistoryListViewAdapter extends BaseAdapter {


    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * getDate returns this same list object, not a copy.
     */
    private ArrayList<Footprint> mData = new ArrayList<Footprint>();
    private final static String format = "yyyy-MM-dd";

    public HistoryListViewAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * A null or empty input leaves the list cleared.
     */
    public void setData(List<Footprint> footprints) {
        mData.clear();
        if (footprints != null && !footprints.isEmpty()) {
            mData.addAll(footprints);
        }

        notifyDataSetChanged();
    }

    public void addData(List<Footprint> footprints) {
        if (footprints != null && !footprints.isEmpty()) {
            mData.addAll(footprints);
        }

        notifyDataSetChanged();
    }

    public ArrayList<Footprint> getDate() {
        return mData;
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
        ViewHolder viewHolder = null;
        // A recycled row reuses the holder stored in its tag, so the view lookups run once per
        // inflated row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_history_list_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Footprint footprint = mData.get(position);

        //默认图片
        BOImageLoader.getInstance().DisplayImage("drawable://" + R.drawable.default_avatar, viewHolder.avatarView);

        // The holder records its footprint before the lookup starts. The callback compares by
        // reference and skips rows that now show another footprint, which leaves the default
        // avatar set above in place.
        final ViewHolder holder = viewHolder;
        holder.boundFootprint = footprint;
        CollaborationHeart.getDirectoryRepository().getUser(footprint.userId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean isFromNetwork) {
                if (holder.boundFootprint != footprint) {
                    return;
                }

                holder.nameView.setText(user.name);

                String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
                // A portrait URL that is empty or contains the text of Guid.empty falls back to
                // the default avatar.
                if (!TextUtils.isEmpty(portraitUrl) && !portraitUrl.contains(Guid.empty.toString())) {
                    BOImageLoader.getInstance().DisplayImage(portraitUrl, holder.avatarView);
                } else {
                    holder.avatarView.setImageResource(R.drawable.default_avatar);
                }

            }

            @Override
            public void onFailure() {
                Logger.error("UserAtedListViewAdapter", "Failed to get user from DirectoryRepository");
            }
        });


        // Tapping the avatar opens the user detail screen, passing the footprint's userId as the
        // "UserId" extra.
        viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, UserDetailDialog.class);
                intent.putExtra("UserId", footprint.userId);
                mContext.startActivity(intent);
            }
        });


        // The images area is a ViewStub that is inflated the first time a row with images is
        // bound; rows without images hide it.
        if (footprint.imageIds != null && !footprint.imageIds.isEmpty()) {
            viewHolder.imagesStub.setVisibility(View.VISIBLE);
            initImagesContent(convertView, viewHolder.imagesStub, footprint.imageIds);
        } else {
            viewHolder.imagesStub.setVisibility(View.GONE);
        }

        // addressView gets the place name and contentView the address text, both derived from
        // addressName. An empty addressName replaces the place text with no_get_address.
        viewHolder.addressView.setText(footprint.getPlaceName(footprint.addressName));
        viewHolder.contentView.setText(footprint.getAddressName(footprint.addressName));
        if (TextUtils.isEmpty(footprint.addressName)) {
            viewHolder.addressView.setText(R.string.no_get_address);
        }

        // createdTime is converted from UTC to local time before formatting. A missing time clears
        // the text so a recycled row shows no stale time.
        if (footprint.createdTime != null) {
            String time = TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.FootPrint, DateTimeUtility.convertUtcToLocal(footprint.createdTime));
            viewHolder.timeView.setText(time);
        } else {
            viewHolder.timeView.setText("");
        }

        // The at-me marker is shown when the footprint has any footprintats entries.
        if (footprint.footprintats == null || footprint.footprintats.isEmpty()) {
            viewHolder.atMe.setVisibility(View.GONE);
        } else {
            viewHolder.atMe.setVisibility(View.VISIBLE);
        }


        return convertView;
    }

    public class ViewHolder {
        ImageView avatarView;
        TextView nameView;
        ViewStub imagesStub;
        TextView addressView;
        TextView contentView;
        TextView timeView;
        TextView atMe;
        Footprint boundFootprint;

        public ViewHolder(View rootView) {
            avatarView = (ImageView) rootView
                    .findViewById(R.id.history_item_avatar);
            nameView = (TextView) rootView.findViewById(R.id.history_item_name);
            imagesStub = (ViewStub) rootView.findViewById(R.id.imagesStub);
            addressView = (TextView) rootView
                    .findViewById(R.id.history_item_address);
            contentView = (TextView) rootView
                    .findViewById(R.id.history_item_content);
            timeView = (TextView) rootView
                    .findViewById(R.id.history_item_time);
            atMe = (TextView) rootView.findViewById(R.id.at_me);
        }
    }

    /**
     * Once the stub has inflated, its layout is found by R.id.footprint_images inside the row, so
     * later binds reuse it and only pass the new ids to setData.
     */
    public void initImagesContent(View parent, ViewStub imagesStub, List<Guid> imageIds) {
        FootprintImageStubView imagesContent = (FootprintImageStubView) parent.findViewById(R.id.footprint_images);
        if (imagesContent == null) {
            imagesContent = (FootprintImageStubView) imagesStub.inflate();
        }
        imagesContent.setData((ArrayList) imageIds);
    }

}
