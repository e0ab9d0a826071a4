/*
 * Pages through a list of news image ids, inflating one image view per page and removing it again
 * in destroyItem. Each page shows a bundled placeholder first, then asks the image loader for the
 * hub URL sized to the given width and a fixed 300dp height. Tapping a page opens a full image
 * pager positioned at that page.
 */
package mimeno.newsboard.ui.adapter;

import android.common.DensityUtils;
import android.common.Guid;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mimeno.newsboard.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;

public class NewsImageAdapter extends PagerAdapter {
	private ArrayList<Guid> imageIds = new ArrayList<Guid>();
	private Context context;
	private LayoutInflater inflater;
	private int width;
	private int height;
	
	public NewsImageAdapter(Context context, int width, ArrayList<Guid> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.width = width;
		this.height = DensityUtils.dp2px(300);
		// The caller's list is kept by reference and replaces the empty initial list. It must not
		// be null, because getCount calls size on it, and later changes to it become the pager's
		// data.
		this.imageIds = list;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the ViewPager drop and re-create every page on notifyDataSetChanged,
		// so list changes are always redrawn.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return imageIds.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key object returned by instantiateItem is the page view itself.
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// Inflated without a parent and added to the container by hand below, which matches
		// removeView in destroyItem.
		View layout1 = inflater.inflate(R.layout.news_image_item, null);
		BitmapMemoryImageView image = (BitmapMemoryImageView) layout1.findViewById(R.id.image);
		image.setImageBitmap(ImageUtils.readBitMap(inflater.getContext(),R.drawable.news_detail_defaultimg));
		String url = CollaborationHeart.getNewsBoardImageHub().getImageUrl(imageIds.get(position), 
				3, width, height, "jpg");
		BOImageLoader.getInstance().DisplayImage(url, image);
		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = CollaborationIntentCenter.createImagePagerIntent(context,imageIds,CollaborationHeart.getNewsBoardImageHub(), position);
				context.startActivity(intent);
			}
		});
		container.addView(layout1);
		return layout1;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
}
