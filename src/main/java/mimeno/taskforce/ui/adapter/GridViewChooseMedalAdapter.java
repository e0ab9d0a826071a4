package mimeno.taskforce.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.common.Constants;
import mimeno.taskforce.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.entity.Badge;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The badges a user may award, one grid cell each: the badge image from the directory image hub
 * and its name.
 */
public class GridViewChooseMedalAdapter extends BaseAdapter {
    private Context mContext;
    private List<Badge> badges = new ArrayList<Badge>();

    public GridViewChooseMedalAdapter(Context context) {
        mContext = context;
    }

    public void setBadges(List<Badge> badges) {
        this.badges = badges == null ? new ArrayList<Badge>() : badges;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return badges.size();
    }

    @Override
    public Badge getItem(int position) {
        return badges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.gridview_choose_medal_item, null);
            holder = new ViewHolder();
            holder.badgeImage = (BitmapMemoryImageView) convertView.findViewById(R.id.iv_medal);
            holder.badgeName = (TextView) convertView.findViewById(R.id.tv_medal_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Badge badge = badges.get(position);
        holder.badgeName.setText(badge.name);
        String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(badge.imageId, 7,
                Constants.portraitSizeM, Constants.portraitSizeM, "png");
        BOImageLoader.getInstance().DisplayImage(url, holder.badgeImage);
        return convertView;
    }

    class ViewHolder {
        BitmapMemoryImageView badgeImage;
        TextView badgeName;
    }
}
