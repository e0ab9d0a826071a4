/*
 * Supplies the pages of a banner pager, one page per News item. Each page is inflated fresh and
 * shows a default background first, then loads the item's image from the news board image hub at
 * the pager width and a fixed height. Tapping a page opens NewsDetailActivity for that item.
 * setData swaps the whole list, and getItemPosition makes the pager rebuild every page after that.
 */
package mimeno.newsboard.ui.adapter;

import android.common.DensityUtils;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mimeno.newsboard.models.News;
import mimeno.newsboard.ui.NewsDetailActivity;
import mimeno.newsboard.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;

public class BannerNewsAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;

    private ArrayList<News> newsList = new ArrayList<News>();

    private int width;
    private int height;

    /**
     * Every page image is requested at this width and a fixed height of 300dp, converted to pixels
     * once here.
     */
    public BannerNewsAdapter(Context context ,int width){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.width = width;
        this.height = DensityUtils.dp2px(300);
    }

    /**
     * The caller's list is kept by reference, not copied.
     */
    public void setData(ArrayList<News> list) {
        newsList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on each notifyDataSetChanged,
        // so setData replaces pages already on screen.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return newsList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // There is no view reuse here. The default background is set first so it shows until the
        // loaded image replaces it.
        View view = inflater.inflate(R.layout.banner_news_list_item, null);
        BitmapMemoryImageView background = (BitmapMemoryImageView) view
                .findViewById(R.id.background);
        background.setImageBitmap(ImageUtils.readBitMap(context, R.drawable.news_default_image_bg));
        View blurView = view.findViewById(R.id.blur_view);
        TextView title = (TextView) view.findViewById(R.id.news_title);
        TextView countIndex = (TextView) view
                .findViewById(R.id.news_count_index);
        final News news = newsList.get(position);
        title.setText(news.title);
        String url = CollaborationHeart.getNewsBoardImageHub().getImageUrl(news.image, 3,width, height, "jpg");
        BOImageLoader.getInstance().DisplayImage(url,background);
        background.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Both the id and the whole parcelable News are passed, under the keys NewsId and
                // News.
                Intent intent = new Intent(BannerNewsAdapter.this.context , NewsDetailActivity.class);
                intent.putExtra("NewsId", news.id);
                intent.putExtra("News", news);
                BannerNewsAdapter.this.context.startActivity(intent);
            }
        });

        // The page view is added to the container and also returned as the page key.
        // isViewFromObject compares that key by identity, and destroyItem removes it.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
