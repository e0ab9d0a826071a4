/*
 * Feeds a grid of up to three rounded, square image tiles for picked photos, plus an add tile at
 * the end while fewer than three paths are set. setDate supplies the paths and must be called
 * before the grid asks for a count. getCount and getView agree on the layout. With n paths below
 * three there are n+1 cells, and cell n shows the add drawable. Otherwise the first three paths
 * fill every cell. setUseToFeedback picks which add drawable getView shows, so set it before the
 * grid renders.
 */
package mimeno.footprintgraph.ui.adapter;

import android.common.DensityUtils;
import android.common.ImageUtility;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import mimeno.footprintgraph.ui.R;

import collaboration.infrastructure.ui.view.ExGridView;
import collaboration.infrastructure.ui.view.roundedimageview.RoundedImageView;

import java.util.List;

public class ImageGridViewAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> imagePaths;
    private int mWidth;
    private int mHeight;
    private boolean useToFeedback = false;

    public ImageGridViewAdapter(Context c) {
        mContext = c;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        if (useToFeedback) {
            BitmapFactory.decodeResource(mContext.getResources(), R.drawable.btn_feedback_add, bmOptions);
        } else {
            BitmapFactory.decodeResource(mContext.getResources(), R.drawable.btn_camera, bmOptions);
        }

        // Both sides are 80dp in pixels. The tile layout below uses mWidth for both dimensions,
        // and mHeight only sets the decode size.
        mWidth = DensityUtils.dp2px(80);
        mHeight = DensityUtils.dp2px(80);
    }

    public void setUseToFeedback(boolean useToFeedback)
    {
        this.useToFeedback = useToFeedback;
    }
    public void setDate(List<String> imagePaths) {
        this.imagePaths = imagePaths;
    }

    public int getCount() {
        // Example: two paths give three cells, the third being the add tile. Three or more paths
        // give exactly three cells, so paths past the third are never shown.
        if (imagePaths.size() >= 3)
        {
            return 3;
        }
        else {
            return imagePaths.size() + 1;
        }
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View returnView = convertView;
        // The cast requires the parent to be an ExGridView. During its measure pass the
        // convertView is returned as it is, so no tile is built and no bitmap is decoded just to
        // measure.
        boolean isExMeasure = ((ExGridView) parent).isOnMeasure();
        if (isExMeasure) {
            return convertView;
        }

        RoundedImageView imageView = new RoundedImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setCornerRadius(30);
        // Square tile, mWidth by mWidth.
        AbsListView.LayoutParams pl = new AbsListView.LayoutParams(mWidth, mWidth);
        imageView.setLayoutParams(pl);

        // The freshly built RoundedImageView is used only when there is no view to recycle. A
        // recycled convertView keeps its own styling and only receives new content.
        if (imagePaths.size() >= 3) {
            if (returnView == null) {
                returnView = imageView;
            }
            // Decoded from the file at the tile size. On a null result the view keeps whatever
            // image it already had.
            Bitmap bitmap = ImageUtility.getImageWithFilePathAndSize(imagePaths.get(position), mWidth, mHeight);
            if (bitmap != null)
                ((ImageView) returnView).setImageBitmap(bitmap);
        } else {
            // The cell just past the last path is the add tile.
            if (position == (imagePaths.size())) {
                if (returnView == null) {
                    returnView = imageView;
                }
                if (useToFeedback) {
                    ((ImageView) returnView).setImageResource(R.drawable.btn_feedback_add);
                } else {
                    ((ImageView) returnView).setImageResource(R.drawable.btn_footprint_photo_selector);
                }
            } else {
                if (returnView == null) {
                    returnView = imageView;
                }
                Bitmap bitmap = ImageUtility.getImageWithFilePathAndSize(imagePaths.get(position), mWidth, mHeight);
                if (bitmap != null)
                    ((ImageView) returnView).setImageBitmap(bitmap);
            }
        }

        return returnView;
    }

}
