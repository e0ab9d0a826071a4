/*
 * Feeds a news list whose rows show an image, title, subtitle, start date and, for items that are
 * not SharePoint, comment and view counters. Several data calls share newsList. setData swaps in
 * the caller's list, while setCacheData and addData append to it. addData also remembers the
 * appended batch in cacheNews so a later loadMoreSetData can take that batch out again and append
 * its replacement. getView reuses rows through a ViewHolder and resets the image and counter
 * visibility on every bind.
 */
package mimeno.newsboard.ui.adapter;

import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.newsboard.models.News;
import mimeno.newsboard.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;
import java.util.Date;

public class NewsAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private ArrayList<News> newsList = new ArrayList<News>();

    /**
     * Holds the last batch passed to addData so loadMoreSetData can remove it again.
     */
    private ArrayList<News> cacheNews = new ArrayList<News>();
    private Context newsContext;
    private Date _now;
    public NewsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.newsContext = context;
    }


    /**
     * Replaces the list with the caller's list itself, not a copy, and resets _now.
     */
    public void setData(ArrayList<News> list) {
        newsList = list;
        _now = new Date();
        notifyDataSetChanged();
    }
    public ArrayList<News> getData(){
        return newsList;
    }

    /**
     * Example: with list [A,B], addData([C,D]) gives [A,B,C,D] and remembers [C,D]. A later
     * loadMoreSetData([E]) removes the elements matching C or D by News.equals and gives [A,B,E].
     */
    public void addData(ArrayList<News> data){
        newsList.addAll(data);
        cacheNews = data;
        notifyDataSetChanged();
    }

    public void loadMoreSetData(ArrayList<News> data) {
        newsList.removeAll(cacheNews);
        newsList.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Appends like addData but records no batch, so loadMoreSetData will not remove these items.
     */
    public void setCacheData(ArrayList<News> list){
        newsList.addAll(list);
        _now = new Date();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return newsList.size();
    }

    @Override
    public News getItem(int i) {
        return newsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row gets its child views looked up once and kept in a holder in the view tag; a
        // recycled row reuses that holder.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.news_list_item, null);
            holder.image = (BitmapMemoryImageView) view.findViewById(R.id.news_item_icon);
            holder.title = (TextView) view.findViewById(R.id.news_item_title);
            holder.subTitle = (TextView) view
                    .findViewById(R.id.news_item_subTitle);
            holder.date = (TextView) view.findViewById(R.id.news_item_date);
            holder.comment = (TextView) view
                    .findViewById(R.id.news_item_comment);
            holder.commentIcon=(ImageView)view.findViewById(R.id.news_item_image_comment);
            holder.readView = (TextView) view.findViewById(R.id.news_item_read);
            holder.readIcon = (ImageView) view.findViewById(R.id.news_item_image_read);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        News news = newsList.get(i);
        // The default image is set on every bind, so a recycled row never keeps the previous
        // item's picture while the new one loads.
        holder.image.setImageBitmap(ImageUtils.readBitMap(inflater.getContext(),R.drawable.news_default_list_item_image_bg));
        // SharePoint items load from their own imageUrl. Other items build a URL from the image
        // Guid at 120 by 90 dp, and the Guid is kept in the holder.
        if(news.isSharedPoint){
            if(!TextUtils.isEmpty(news.imageUrl))
                BOImageLoader.getInstance().DisplayImage(news.imageUrl,holder.image);
        }else {
            if (!Guid.isNullOrEmpty(news.image)) {
                String url = CollaborationHeart.getNewsBoardImageHub().getImageUrl(news.image, 3,DensityUtils.dp2px(120), DensityUtils.dp2px(90), "jpg");
                BOImageLoader.getInstance().DisplayImage(url, holder.image);
                holder.image.setVisibility(View.VISIBLE);
                holder.imageId = news.image;
            }
        }
        holder.title.setText(news.title);
        holder.subTitle.setText(news.subTitle);
        if(news.beginTime!=null)
        {
            // The start time is converted from UTC to local and formatted in the News style, and
            // only when beginTime is set.
            holder.date.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.News, DateTimeUtility.convertUtcToLocal(news.beginTime)));
        }
        if(news.isSharedPoint){
            // INVISIBLE rather than GONE keeps the counters' space, so the row layout stays the
            // same for SharePoint items.
            holder.comment.setVisibility(View.INVISIBLE);
            holder.readView.setVisibility(View.INVISIBLE);
            holder.readIcon.setVisibility(View.INVISIBLE);
            holder.commentIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.comment.setVisibility(View.VISIBLE);
            holder.readView.setVisibility(View.VISIBLE);
            holder.readIcon.setVisibility(View.VISIBLE);
            holder.commentIcon.setVisibility(View.VISIBLE);
            String commentString = "";
            // Counts above 9999 are capped: 12000 comments are shown as the resource string filled
            // with "1w+", while 250 fills it with 250.
            if(news.commentCount > 9999) {
                commentString = viewGroup.getContext().getResources().getString(R.string.title_right_view_text_news,"1w+");
            } else {
                commentString = viewGroup.getContext().getResources().getString(R.string.title_right_view_text_news,news.commentCount);
            }
            holder.comment.setText(commentString);
            // The view count uses the same cap, so 10000 shows "1w+" and 42 shows "42".
            String viewStr = news.pageViews > 9999 ? "1w+":news.pageViews + "";
            holder.readView.setText(viewStr);
        }

        return view;
    }

    class ViewHolder {
        BitmapMemoryImageView image;
        TextView title;
        TextView subTitle;
        TextView date;
        TextView comment;
        TextView readView;
        ImageView readIcon;
        ImageView commentIcon;
        Guid imageId;
    }
}
