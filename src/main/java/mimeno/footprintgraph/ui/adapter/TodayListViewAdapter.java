/*
 * Renders footprints as rows with time, place, an optional description and an optional image
 * strip. When there are none it shows a single placeholder row sized to the screen. setDate hands
 * in the list that getCount and getView read. getView fills rows through a ViewHolder and passes
 * images to initImagesContent, which fills a FootprintImageStubView inflated from a ViewStub on
 * first use. initImageContent joins rootUrl, an image id and the size suffix to load one image,
 * and opens an image pager on tap. The Context must be an AbActivity, because the placeholder
 * sizing casts it.
 */
package mimeno.footprintgraph.ui.adapter;

import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.ui.R;
import mimeno.footprintgraph.ui.view.FootprintImageStubView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.andbase.AbActivity;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.List;

public class TodayListViewAdapter extends BaseAdapter {

    private Context mContext;
    private List<Footprint> footprints;
    private static final String format = "HH:mm";
    /**
     * Static, so it is shared by every instance, and each construction overwrites it with the
     * value for that instance's context.
     */
    private static String rootUrl;
    /**
     * Image name suffix requesting a 200dp square in pixels. Where 200dp is 400px, the suffix
     * reads _3_400_400.jpg.
     */
    private static String type = "_" + "3_" + DensityUtils.dp2px(200) + "_" + DensityUtils.dp2px(200) + ".jpg";
    private int emptyHeight;

    public TodayListViewAdapter(Context c) {
        mContext = c;
        rootUrl = UrlUtility.combine(DirectoryConfiguration.getDefaultImageService(c), "fg");
    }

    public void setDate(List<Footprint> footprints) {
        this.footprints = footprints;
    }

    public int getCount() {
        // A null or empty list still counts one row, the placeholder built in getView.
        return footprints != null && footprints.size() != 0 ? footprints.size() : 1;
    }

    public Object getItem(int position) {
        return footprints.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View contentView = null;
        if (footprints == null || footprints.size() == 0) {
            contentView = View.inflate(mContext, R.layout.foot_empty_list_item, null);
            // Placeholder height is the screen height left after the title bar and 350dp. Example:
            // a 1920px display, a 144px title bar and 350dp at 1050px give 726px. A zero or
            // negative result falls back to 150dp.
            int height = (((AbActivity) mContext).displayHeight - ((AbActivity) mContext).getTitleBar().getHeight()) - DensityUtils.dp2px(350);
            if (height == 0 || height < 0) {
                height = DensityUtils.dp2px(150);
            }
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            params.height = height;
            contentView.setLayoutParams(params);
        } else {
            ViewHolder holder = null;
            // Only footprint rows carry a ViewHolder tag, and the placeholder has none. Requiring
            // a tag keeps a recycled placeholder from being cast to a ViewHolder.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
                contentView = convertView;
            } else {
                holder = new ViewHolder();
                contentView = View.inflate(mContext, R.layout.listview_today_item, null);
                holder.time = (TextView) contentView.findViewById(R.id.time);
                holder.address = (TextView) contentView.findViewById(R.id.address);
                holder.description = (TextView) contentView.findViewById(R.id.description);
                holder.imagesStub = (ViewStub) contentView.findViewById(R.id.imagesStub);
                holder.llBottom = (LinearLayout) contentView.findViewById(R.id.ll_line_bottom);
                contentView.setTag(holder);
            }

            holder.llBottom.setVisibility(View.VISIBLE);
            Footprint footprint = footprints.get(position);

            // createdTime is converted from UTC to local before formatting. A missing time blanks
            // the field, so no recycled text remains.
            if (footprint.createdTime != null) {
                String whenAgo = TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.FootPrint, DateTimeUtility.convertUtcToLocal(footprint.createdTime));
                holder.time.setText(whenAgo);
            } else {
                holder.time.setText("");
            }

            // The cast assumes imageIds is held as an ArrayList.
            ArrayList<Guid> imageIds = (ArrayList<Guid>) footprint.imageIds;
            if (imageIds != null && imageIds.size() > 0) {
                // Making a ViewStub visible inflates it if it has not been inflated yet, and later
                // visibility calls reach the inflated view. That lets GONE below hide images left
                // over in a recycled row.
                holder.imagesStub.setVisibility(View.VISIBLE);
                initImagesContent(contentView, holder.imagesStub, imageIds);
            } else {
                holder.imagesStub.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(footprint.description)) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(footprint.description);
            }
            // getPlaceName derives the shown place text from the footprint's addressName.
            holder.address.setText(footprint.getPlaceName(footprint.addressName));
        }
        return contentView;
    }

    public void initImageContent(View contentView, ViewStub content, Guid imageId) {
        // The row is searched first because a ViewStub inflates only once. The stub is inflated
        // only when the image view is not yet in the row.
        BitmapMemoryImageView imageContent = (BitmapMemoryImageView) contentView.findViewById(R.id.footprint_image_view);
        if (imageContent == null) {
            View inflatedRoot = content.inflate();
            imageContent = (BitmapMemoryImageView) inflatedRoot.findViewById(R.id.footprint_image_view);
        }
        // A default image is set before the asynchronous load, so a recycled view does not keep
        // showing its old picture while the new one loads.
        imageContent.setImageBitmap(ImageUtils.readBitMap(mContext, R.drawable.default_image));
        imageContent.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The URL is rootUrl joined with the id followed by the size suffix.
        BOImageLoader.getInstance().DisplayImage(UrlUtility.combine(rootUrl, imageId + type), imageContent);
        final ArrayList<Guid> guids = new ArrayList<Guid>();
        guids.add(imageId);
        // The pager receives a one-element list, so the position passed is 0.
        imageContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = guids.indexOf(imageId);
                Intent imageIntent = CollaborationIntentCenter.createImagePagerIntent(mContext, guids, CollaborationHeart.getFootprintGraphImageHub(), position);
                mContext.startActivity(imageIntent);
            }
        });
    }

    public void initImagesContent(View contentView, ViewStub content, ArrayList<Guid> imageIds) {
        // A row that has already inflated the stub finds the images view by id and only receives
        // new data.
        FootprintImageStubView imagesContent = (FootprintImageStubView) contentView.findViewById(R.id.footprint_images);
        if (imagesContent == null) {
            imagesContent = (FootprintImageStubView) content.inflate();
        }

        imagesContent.setData(imageIds);
    }

    public int getEmptyHeight()
    {
        return emptyHeight;
    }

    public void setEmptyHeight(int height)
    {
        emptyHeight = height;
    }

    /**
     * Holds the views of a footprint row. It is set as the row's tag, which is how getView tells
     * footprint rows from the placeholder.
     */
    public class ViewHolder {
        LinearLayout llBottom;
        TextView time;
        TextView address;
        TextView description;
        ViewStub imagesStub;
    }
}
