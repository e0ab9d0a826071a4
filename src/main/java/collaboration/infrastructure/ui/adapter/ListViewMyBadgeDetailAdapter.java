/*
 * Binds the award records behind one badge, each row showing the presenter's avatar, an "ordered
 * by" name, a title and a formatted time. The presenter's details come from an asynchronous
 * GetUserDetail request. Each reply checks the avatar's tag against the requested Guid before
 * touching the row. Whether the record's real title is shown depends on whether the signed-in user
 * is the badge owner (userId) or the record's presenter; anyone else sees a fixed string.
 * setRecords must be called before the list first asks for getCount.
 */
package collaboration.infrastructure.ui.adapter;

import android.app.Activity;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.entity.Record;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.List;

public class ListViewMyBadgeDetailAdapter extends BaseAdapter {

    private Context mContext;
    private List<Record> records;
    /**
     * The owner of the badge whose records are listed; it is compared with the signed-in user to
     * decide whether titles are shown.
     */
    private Guid userId;

    public ListViewMyBadgeDetailAdapter(Context context, Guid userId) {
        this.mContext = context;
        this.userId = userId;
    }

    /**
     * Only replaces the reference without notifying; getCount dereferences it, so it must not be
     * null when the list binds.
     */
    public void setRecords(List<Record> records) {
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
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
            convertView = View.inflate(mContext, R.layout.lv_my_badge_detail_item, null);
            viewHolder.iv_avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.iv_avatar);
            viewHolder.tv_order = (TextView) convertView.findViewById(R.id.tv_order);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.tv_replace_title = (TextView) convertView
                    .findViewById(R.id.tv_replace_title);
            viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Record record = records.get(position);

        getUserPortraitAndName(record.presenterUserId, viewHolder.iv_avatar, viewHolder.tv_order);
        // For example, a viewer who owns the badge, or who presented this record, sees
        // record.title; a third viewer sees badge_other_send_task instead.
        if (DirectoryConfiguration.getUserId(mContext).equals(userId)) {
            viewHolder.tv_title.setVisibility(View.VISIBLE);
            viewHolder.tv_replace_title.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(record.title)) {

                viewHolder.tv_title.setText(record.title);
            } else {
                // An empty string is set explicitly so a recycled row does not keep the previous
                // record's title.
                viewHolder.tv_title.setText("");
            }
        } else if (DirectoryConfiguration.getUserId(mContext).equals(record.presenterUserId)) {
            viewHolder.tv_title.setVisibility(View.VISIBLE);
            viewHolder.tv_replace_title.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(record.title)) {
                viewHolder.tv_title.setText(record.title);
            } else {
                viewHolder.tv_title.setText("");
            }
        } else {
            viewHolder.tv_title.setVisibility(View.VISIBLE);
            viewHolder.tv_title.setText(R.string.badge_other_send_task);
            // tv_replace_title is hidden in every branch, so only tv_title is ever visible.
            viewHolder.tv_replace_title.setVisibility(View.GONE);
        }
        // The creation time is formatted with the InstantTalk format type.
        viewHolder.tv_date.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.InstantTalk,
                record.createdTime));
        return convertView;
    }

    /**
     * A fresh request is issued on every getView; a reply for a row since rebound is ignored.
     */
    private void getUserPortraitAndName(final Guid userId, final BitmapMemoryImageView avatar,
            final TextView ordered) {

        // The listener is replaced on each bind so that a recycled avatar opens the current row's
        // presenter, not an earlier one.
        avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((Activity) mContext).startActivity(CollaborationIntentCenter.createUserDetailIntent(
                        (Activity) mContext, userId));
            }
        });

        // The tag is compared by reference in the callbacks, so only a reply for this exact Guid
        // object counts; the next bind stores a new one.
        avatar.setTag(R.id.iv_avatar, userId);
        GetUserDetail getUserDetail = new GetUserDetail(userId);
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(
                getUserDetail,
                4,
                true,
                new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        if (mContext != null && avatar.getTag(R.id.iv_avatar) == userId) {
                            DirectoryUser user = ((GetUserDetail) item).getOutput();

                            // ordered_by is used as a format string that takes the presenter's
                            // name; a null name clears the text instead.
                            ordered.setText(user.name != null ? String.format(mContext
                                    .getString(R.string.ordered_by), user.name) : "");
                            // A missing portrait id shows the default avatar; otherwise a
                            // medium-size portrait URL is built and loaded.
                            if (Guid.isNullOrEmpty(user.portraitId)) {
                                avatar.setImageResource(R.drawable.default_avatar);
                            } else {
                                String portraitUrl = CollaborationHeart
                                        .getDirectoryImageHub()
                                        .getImageUrl(
                                                user.portraitId,
                                                7,
                                                Constants.portraitSizeM,
                                                Constants.portraitSizeM,
                                                "png");
                                BOImageLoader.getInstance().DisplayImage(portraitUrl, avatar);
                            }
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                        if (mContext != null && avatar.getTag(R.id.iv_avatar) == userId) {
                            // A failed lookup clears only the name; the avatar keeps its previous
                            // image.
                            ordered.setText("");
                        }
                    }
                });

    }

    /**
     * Static, so it holds no reference to the adapter, and it is stored in each row's tag.
     */
    static class ViewHolder {

        public BitmapMemoryImageView iv_avatar;
        public TextView tv_order;
        public TextView tv_title;
        public TextView tv_replace_title;
        public TextView tv_date;
    }
}
