/*
 * Pages through local image files, each decoded at most at screen size into a zoomable view on a
 * black background. A single tap is forwarded to an optional listener. getItemPosition always
 * answers POSITION_NONE, so each data change rebuilds every page. clearMemoryCache reuses the last
 * container seen by instantiateItem to release drawing-cache bitmaps, so it works only after at
 * least one page has been created.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.DensityUtils;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import collaboration.infrastructure.ui.ImagePagerActivity;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;

public class ImagePathPagerAdapter extends PagerAdapter {

    private ImagePagerActivity activity;
    private LayoutInflater inflater;
    private ArrayList<String> imagePaths;
    private ViewGroup viewGroup;
    /**
     * The screen size is captured once in the constructor and reused as the decode bound for every
     * page; later size changes are not picked up.
     */
    private int screenWidth;
    private int screenHeight;

    private OnPagerClickedListener onPagerClickedListener;
    private Context _context;

    public ImagePathPagerAdapter(ImagePagerActivity activity, ArrayList<String> imagePaths) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.imagePaths = imagePaths;
        this.screenWidth = DensityUtils.getScreenWidth(activity);
        this.screenHeight = DensityUtils.getScreenHeight(activity);
        _context = activity;
    }

    /**
     * Returns the live list rather than a copy; a caller that edits it must then call
     * notifyDataSetChanged so that getCount and the pages match again.
     */
    public ArrayList<String> getData() {
        return imagePaths;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Stored for clearMemoryCache; until the first page is instantiated it stays null.
        viewGroup = container;
        View imageLayout = inflater.inflate(R.layout.layout_image_path_pager_item, null);
        String path = imagePaths.get(position);
        ImageViewTouch imageView = (ImageViewTouch) imageLayout.findViewById(R.id.imageView);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        imageView.setTag(position);
        // Passing the screen dimensions lets the loader decode a large local file at a reduced
        // size instead of at full resolution.
        BOImageLoader.getInstance().DisplayLocalLargeFile(path, imageView, screenWidth,
                screenHeight);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {

            @Override
            public void onSingleTapConfirmed() {
                // Without a listener, a tap does nothing.
                if (onPagerClickedListener != null) {
                    onPagerClickedListener.onPagerClick();
                }
            }
        });
        container.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageLayout;
    }

    public void setOnPagerClickedListener(OnPagerClickedListener onPagerClickedListener) {
        this.onPagerClickedListener = onPagerClickedListener;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every existing page is reported as gone, so notifyDataSetChanged always destroys and
        // re-creates all live pages.
        return POSITION_NONE;
    }

    public static interface OnPagerClickedListener {
        public void onPagerClick();
    }

    // 清理ImageView的bitmap缓存引用
    public void clearMemoryCache() {
        // Only direct children of the container that are themselves ImageViews are handled; views
        // nested inside a child layout are not visited.
        for (int index = 0; index < viewGroup.getChildCount(); index++) {
            View view = viewGroup.getChildAt(index);
            if (view != null && view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                // Turning the drawing cache on makes getDrawingCache render the view into a
                // bitmap, which is recycled; the cache is then turned off again.
                imageView.setDrawingCacheEnabled(true);
                Bitmap bmp = imageView.getDrawingCache();
                if (bmp != null) {
                    bmp.recycle();
                }
                imageView.setDrawingCacheEnabled(false);
            }
        }
        // Only asks the runtime to collect garbage; Java gives no guarantee that collection
        // happens at this point.
        System.gc();
    }
}
