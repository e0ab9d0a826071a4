package mimeno.momentgarden.ui.adapter;

import android.app.Activity;
import android.common.DensityUtils;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import collaboration.infrastructure.ui.albumutils.ImageItem;
import collaboration.infrastructure.ui.images.BOImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;

/**
 * Pages over the photos picked in the album, each shown whole at screen size. list is the
 * picker's live selection, so a photo unselected in the preview leaves the pages at the next
 * refresh.
 */
public class VpPhonePreviewAdapter extends PagerAdapter {

    public ArrayList<ImageItem> list;
    private Activity activity;
    private int screenWidth;
    private int screenHeight;

    public VpPhonePreviewAdapter(Activity activity, ArrayList<ImageItem> list) {
        this.activity = activity;
        this.list = list;
        this.screenWidth = DensityUtils.getScreenWidth(activity);
        this.screenHeight = DensityUtils.getScreenHeight(activity);
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageViewTouch imageView = new ImageViewTouch(activity, null);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setBackgroundColor(Color.BLACK);
        BOImageLoader.getInstance().DisplayLocalLargeFile(list.get(position).imagePath, imageView,
                screenWidth, screenHeight);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Pages are rebuilt on every change, as the selection they show may have shrunk.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
