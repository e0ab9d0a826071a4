/*
 * Feeds a grid of feedback image thumbnails that has at most three cells. While fewer than three
 * paths are set, one extra last cell shows the add button, and getCount and getView follow the
 * same rule. So 0 paths give one add cell, 2 paths give two thumbnails plus the add cell, and 3 or
 * more give the first three thumbnails with no add cell.
 */
package mimeno.app.adapter;

import android.common.DensityUtils;
import android.common.ImageUtility;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import mimeno.app.R;

import collaboration.infrastructure.ui.view.ExGridView;

import java.util.ArrayList;
import java.util.List;

public class FeedBackImageGridAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> imagePaths;
	/**
	 * Thumbnails are a fixed 50 dp square, used both as the cell size and as the decode size.
	 */
	private int mWidth;
	private int mHeight;

	public FeedBackImageGridAdapter(Context context) {
		mContext = context;
		imagePaths=new ArrayList<String>();
		mWidth = DensityUtils.dp2px(50);
		mHeight =DensityUtils.dp2px(50);
	}

	@Override
	public int getCount() {
		int count;
		if (imagePaths.size()>=3) {
			count=3;
		}else {
			count=imagePaths.size()+1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// The parent must be an ExGridView, or the cast throws. During its measure pass the
		// recycled view is returned unchanged, possibly null, so measuring decodes no bitmaps.
		ExGridView gridView = (ExGridView) parent;
		if (gridView.isOnMeasure()) {
			return convertView;
		}

		AbsListView.LayoutParams param = new AbsListView.LayoutParams(mWidth, mHeight);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.activity_feed_back_image_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageGridView);
			viewHolder.imageView.setLayoutParams(param);
			viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (imagePaths.size()>=3) {
			Bitmap bitmap =ImageUtility.getImageWithFilePathAndSize(imagePaths.get(position), mWidth, mHeight);
			viewHolder.imageView.setImageBitmap(bitmap);
		}else {
			// The index one past the last path is the add cell.
			if (position==imagePaths.size()) {
				viewHolder.imageView.setImageResource(R.drawable.btn_feedback_add);
			}else {
				Bitmap bitmap =ImageUtility.getImageWithFilePathAndSize(imagePaths.get(position), mWidth, mHeight);
				viewHolder.imageView.setImageBitmap(bitmap);
			}
		}

		return convertView;
	}
	
	class ViewHolder {
		ImageView imageView;
	}

	/**
	 * Stores the given list itself and refreshes the grid.
	 */
	public void setDate(List<String> paths){
		this.imagePaths = paths;
		notifyDataSetChanged();
	}
}
