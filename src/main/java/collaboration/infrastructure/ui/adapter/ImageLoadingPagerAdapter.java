/*
 * Shows a swipeable list of remote images, one zoomable page per URL, with an optional caption
 * taken from a parallel text list and a download button on each page. A single tap either finishes
 * the host activity or, when isClickedFinish is false and a listener is set, notifies that
 * listener. setData and removeData change the URL list in place and then call
 * notifyDataSetChanged. That call arms mChildCount, so the getItemPosition calls that follow
 * answer POSITION_NONE and the ViewPager rebuilds its live pages instead of keeping stale ones.
 */
package collaboration.infrastructure.ui.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageLoadingPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private Activity mActivity;
    /**
     * This is the caller's own list object, not a copy, so setData and removeData also change the
     * list the caller holds.
     */
    private ArrayList<String> imageUrls;
    /**
     * Indexed by the same page position as imageUrls, so once set it must be at least as long as
     * imageUrls; null means no page gets a caption.
     */
    private ArrayList<String> textList;
    private OnPagerClickedListener onPagerClickedListener;
    /**
     * With the default of true, a tap always finishes the activity, even when a listener is
     * registered.
     */
    private boolean isClickedFinish = true;
    private ViewGroup viewGroup;

    /**
     * Counts how many getItemPosition calls may still answer POSITION_NONE after the last data
     * change; 0 means positions are reported normally.
     */
    private int mChildCount = 0;

    public ImageLoadingPagerAdapter(Activity mActivity, ArrayList<String> imageUrls) {
        this.imageUrls = imageUrls;
        this.mActivity = mActivity;
        inflater = LayoutInflater.from(mActivity);
    }

    public boolean isClickedFinish() {
        return isClickedFinish;
    }

    public void setClickedFinish(boolean isClickedFinish) {
        this.isClickedFinish = isClickedFinish;
    }

    public void setOnPagerClickedListener(OnPagerClickedListener onPagerClickedListener) {
        this.onPagerClickedListener = onPagerClickedListener;
    }

    public void setTextList(ArrayList<String> textList) {
        this.textList = textList;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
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
        // The page is inflated without a parent and attached to the container only at the end of
        // this method, once every view on it is set up.
        View imageLayout = inflater.inflate(R.layout.image_pager_items, null);
        viewGroup = container;
        final String path = imageUrls.get(position);
        ImageViewTouch imageView = (ImageViewTouch) imageLayout.findViewById(R.id.image_view_touch);
        ImageView imageDown = (ImageView) imageLayout.findViewById(R.id.item_images_down);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setTag(position);
        BOImageLoader.getInstance().DisplayLargeImage(path, imageView);
        imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {

            @Override
            public void onSingleTapConfirmed() {
                // For example, with setClickedFinish(false) and a listener set, a tap calls
                // onPagerClick; with the flag false but no listener, the else branch still
                // finishes the activity.
                if (!isClickedFinish && onPagerClickedListener != null) {
                    onPagerClickedListener.onPagerClick();
                } else {
                    mActivity.finish();
                }
            }
        });

        TextView text = (TextView) imageLayout.findViewById(R.id.pager_item_text);
        RelativeLayout textBack = (RelativeLayout) imageLayout.findViewById(R.id.pager_text_back);
        // Every page starts with a transparent caption strip; the caption background is applied
        // only when there is text to show.
        textBack.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
        text.setTag(position);
        // A caption is shown only for a non-null, non-empty entry; in that case the strip gets its
        // background drawable.
        if (textList != null && textList.get(position) != null && textList.get(position).length() > 0) {
            text.setText(textList.get(position));
            textBack.setBackgroundResource(R.drawable.image_pager_words_bg);
        }
        // The download button keeps a reference to its own page's image view in its tag, so the
        // click handler reads it back through v.getTag() instead of capturing it.
        imageDown.setTag(imageView);
        imageDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The toast is shown on the UI thread before the worker thread starts, so it
                // appears even if the download later fails.
                Toast.makeText(mActivity, R.string.toast_start_download, Toast.LENGTH_SHORT).show();

                // Download off the UI thread
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            ImageUtils.asyncDownImageToLocation(mActivity, path,
                                    (ImageViewTouch) v.getTag());
                        } catch (IOException e) {
                            // A failed download is only printed; the user sees nothing beyond the
                            // earlier start toast.
                            e.printStackTrace();
                        }
                    }

                }).start();

            }
        });
        // The page fills the pager in both directions; the same view object is returned as the
        // page key, and isViewFromObject relies on that.
        container.addView(imageLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        return imageLayout;
    }

    public void setData(List<String> images) {
        // The list is cleared before it is refilled, so passing the adapter's own list in as
        // images would leave it empty.
        imageUrls.clear();
        imageUrls.addAll(images);
        this.notifyDataSetChanged();
    }

    /**
     * Removes only the first entry equal to imageUrl; if there is none, nothing changes, but the
     * pages are still refreshed.
     */
    public void removeData(String imageUrl) {
        imageUrls.remove(imageUrl);
        this.notifyDataSetChanged();
    }
    
    /**
     * Removes by position; an index outside 0..getCount()-1 throws IndexOutOfBoundsException.
     */
    public void removeData(int index) {
        imageUrls.remove(index);
        this.notifyDataSetChanged();
    }

    public static interface OnPagerClickedListener {
        public void onPagerClick();
    }

    @Override
    public void notifyDataSetChanged() {
        // The counter is set before the superclass notifies the pager, because the getItemPosition
        // calls that notification triggers must already see it.
        mChildCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {

        // After a data change, force the existing pages to be recreated
        if (mChildCount > 0) {
            mChildCount--;
            // For example, with 3 URLs, mChildCount becomes 3; each of up to 3 live pages is
            // answered POSITION_NONE, and the count drops to 0, so every visible page is destroyed
            // and re-instantiated.
            return POSITION_NONE;
        }

        return super.getItemPosition(object);
    }

}
