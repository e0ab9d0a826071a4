/*
 * Binds a list of badges a user has received: badge icon, badge name, an "xN" count when the badge
 * was awarded more than once, and up to four presenter avatars. Rows reuse views through a
 * ViewHolder kept in the row's tag. Each avatar is looked up asynchronously in the directory
 * repository, and the Guid stored in the avatar's tag decides whether a late reply may still draw
 * on it. setUserBadges must be called before the list first asks for getCount, since the list
 * starts out null.
 */
package collaboration.infrastructure.ui.adapter;

import android.app.Activity;
import android.common.Guid;
import android.common.log.Logger;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.entity.UserBadge;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.List;

public class ListViewMyBadgeAdapter extends BaseAdapter {

    private Context mContext;
    private Activity mActivity;
    /**
     * Null until setUserBadges is called; getCount and getView dereference it directly.
     */
    private List<UserBadge> userBadges;

    public ListViewMyBadgeAdapter(Context context, Activity activity) {
        this.mContext = context;
        this.mActivity = activity;
    }

    /**
     * The list is swapped without notifying observers, so the caller must call
     * notifyDataSetChanged afterwards.
     */
    public void setUserBadges(List<UserBadge> userBadges) {
        this.userBadges = userBadges;
    }

    @Override
    public int getCount() {
        return userBadges.size();
    }

    @Override
    public Object getItem(int position) {
        return userBadges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.lv_my_badge_item, null);
            viewHolder.iv_badge = (BitmapMemoryImageView) convertView.findViewById(R.id.iv_badge);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.tv_badge_count = (TextView) convertView.findViewById(R.id.tv_count);
            viewHolder.iv_avatar_0 = (BitmapMemoryImageView) convertView.findViewById(R.id.iv_avatar_0);
            viewHolder.iv_avatar_1 = (BitmapMemoryImageView) convertView.findViewById(R.id.iv_avatar_1);
            viewHolder.iv_avatar_2 = (BitmapMemoryImageView) convertView.findViewById(R.id.iv_avatar_2);
            viewHolder.iv_avatar_3 = (BitmapMemoryImageView) convertView.findViewById(R.id.iv_avatar_3);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        UserBadge userBadge = userBadges.get(position);

        getBadgeIcon(userBadge.badge.imageId, viewHolder.iv_badge);
        viewHolder.tv_title.setText(userBadge.badge.name);
        // For example, awardTimes 1 hides the count, while 3 shows "x3".
        if (userBadge.awardTimes == 0 || 1 == userBadge.awardTimes) {
            viewHolder.tv_badge_count.setVisibility(View.GONE);
        } else {
            viewHolder.tv_badge_count.setVisibility(View.VISIBLE);
            viewHolder.tv_badge_count.setText("x" + String.valueOf(userBadge.awardTimes));
        }

        List<Guid> list = userBadge.presenterUserIds;
        // All four slots are hidden first, because a recycled row may still show avatars from an
        // earlier badge; for example, a row that showed 4 presenters and now gets 2 keeps slots 2
        // and 3 hidden.
        viewHolder.iv_avatar_0.setVisibility(View.INVISIBLE);
        viewHolder.iv_avatar_1.setVisibility(View.INVISIBLE);
        viewHolder.iv_avatar_2.setVisibility(View.INVISIBLE);
        viewHolder.iv_avatar_3.setVisibility(View.INVISIBLE);
        // Each of the first four presenters gets one slot; from the fifth on, the default branch
        // skips them.
        for (int i = 0; i < list.size(); i++) {
            Guid userId = list.get(i);
            switch (i) {
            case 0:
                viewHolder.iv_avatar_0.setVisibility(View.VISIBLE);
                this.getUserPortrait(userId, viewHolder.iv_avatar_0);
                break;
            case 1:
                viewHolder.iv_avatar_1.setVisibility(View.VISIBLE);
                this.getUserPortrait(userId, viewHolder.iv_avatar_1);
                break;
            case 2:
                viewHolder.iv_avatar_2.setVisibility(View.VISIBLE);
                this.getUserPortrait(userId, viewHolder.iv_avatar_2);
                break;
            case 3:
                viewHolder.iv_avatar_3.setVisibility(View.VISIBLE);
                this.getUserPortrait(userId, viewHolder.iv_avatar_3);
                break;
            default:
                break;
            }

        }

        return convertView;
    }

    /**
     * All four avatar views use R.id.iv_avatar_0 as the tag key, which works because each view
     * keeps its own tags.
     */
    private void getUserPortrait(final Guid userId, final BitmapMemoryImageView avatar) {
        // Remember which presenter this avatar view currently shows.
        avatar.setTag(R.id.iv_avatar_0, userId);
        if (!Guid.isNullOrEmpty(userId)) {
            CollaborationHeart.getDirectoryRepository().getUser(userId,
                    new DirectoryRepository.OnUserData() {

                        @Override
                        public void onFailure() {
                            // On failure the avatar keeps whatever image it already had.
                            Logger.error("ListViewMyBadgeAdapter",
                                    "Failed to get user from DirectoryRepository");
                        }

                        @Override
                        public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                            // The lookup is asynchronous, so a recycled avatar view that now
                            // belongs to another presenter is left alone.
                            if (avatar.getTag(R.id.iv_avatar_0) != userId) {
                                return;
                            }
                            // Small portraits use portraitSizeS for both width and height; an
                            // empty URL, or one containing the empty Guid, falls back to the
                            // default avatar.
                            String portraitUrl = CollaborationHeart.getDirectoryImageHub()
                                    .getImageUrl(
                                            user.portraitId,
                                            7,
                                            Constants.portraitSizeS,
                                            Constants.portraitSizeS,
                                            "png");
                            if (TextUtils.isEmpty(portraitUrl)
                                    || portraitUrl.contains(Guid.empty.toString())) {
                                avatar.setImageResource(R.drawable.default_avatar);
                            } else {
                                BOImageLoader.getInstance().DisplayImage(portraitUrl, avatar);
                            }
                        }
                    });
        } else {
            // A null or empty presenter id shows the default avatar at once, and no lookup is
            // made.
            avatar.setImageResource(R.drawable.default_avatar);
        }
    }

    /**
     * Unlike the avatars, the badge icon URL is built at the medium size and passed to the loader
     * with no empty-id check or fallback image.
     */
    private void getBadgeIcon(Guid imageId, BitmapMemoryImageView imageView) {
        String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(
                imageId,
                7,
                Constants.portraitSizeM,
                Constants.portraitSizeM,
                "png");

        BOImageLoader.getInstance().DisplayImage(portraitUrl, imageView);

    }

    /**
     * Holds each row's view lookups so that recycled rows skip findViewById.
     */
    class ViewHolder {

        public BitmapMemoryImageView iv_badge;
        public TextView tv_title;
        public TextView tv_badge_count;
        public BitmapMemoryImageView iv_avatar_0;
        public BitmapMemoryImageView iv_avatar_1;
        public BitmapMemoryImageView iv_avatar_2;
        public BitmapMemoryImageView iv_avatar_3;
    }
}
