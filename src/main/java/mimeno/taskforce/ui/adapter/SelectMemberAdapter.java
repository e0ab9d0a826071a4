/*
 * Shows a list of task members with their badges, and lets the current user open a medal picker
 * for a member who has no badge yet. setData loads the rows. replaceAll then swaps in updated
 * entries matched by user id and records that badge data has arrived. getView gives each row one
 * of three states: the current user's own row shows only a notice, a member with a badge shows the
 * badge image, and a member without one shows the issue button. That button appears only after
 * replaceAll has run. Names and avatars load asynchronously from the directory repository. The
 * adapter must be built with a SelectTaskMemberActivity as its context, because the button's click
 * handler casts to it.
 */
package mimeno.taskforce.ui.adapter;

import android.app.Activity;
import android.common.Guid;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;
import mimeno.taskforce.ui.ChooseMedalActivity;
import mimeno.taskforce.ui.R;
import mimeno.taskforce.ui.SelectTaskMemberActivity;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.entity.AppModuleUserBadge;
import collaboration.infrastructure.entity.Badge;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.List;

public class SelectMemberAdapter extends BaseAdapter
{
    /**
     * Owned by the adapter: setData copies the caller's items into this list rather than keeping a
     * reference to the caller's list.
     */
    private List<AppModuleUserBadge> userBadges;
    private Context context;
    /**
     * Read once in the constructor; the row whose userId equals this id never offers a medal.
     */
    private Guid userId;
    /**
     * Stays false until the first replaceAll call and never resets, so badge-less rows show no
     * button before badge data has been applied.
     */
    private boolean isLoadSuccess;

    public SelectMemberAdapter(Context context)
    {
        this.context = context;
        userBadges = new ArrayList<>();
        userId = DirectoryConfiguration.getUserId(context);
    }

    /**
     * A null or empty list leaves the adapter empty; for example, setData(null) after three rows
     * gives getCount() 0.
     */
    public void setData(List<AppModuleUserBadge> list)
    {
        userBadges.clear();

        if (list != null && !list.isEmpty())
        {
            userBadges.addAll(list);
        }

        notifyDataSetChanged();
    }

    public void replaceAll(List<AppModuleUserBadge> list)
    {
        // Set even when the list is null or empty, so that call alone makes issue buttons appear
        // for rows that have no badge.
        isLoadSuccess = true;
        if (list != null && !list.isEmpty())
        {
            for (AppModuleUserBadge userMedal : list)
            {
                replace(userMedal);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the first entry with the same userId with the incoming object, keeping its
     * position. For example, with [A, B, C] and an updated B, index 1 is set. An entry with no
     * match is dropped, so the list never grows.
     */
    public void replace(AppModuleUserBadge userBadge)
    {
        AppModuleUserBadge find = null;
        int selectedIndex = 0;
        for (AppModuleUserBadge item : userBadges)
        {
            // Calls equals on the stored entry's userId, so every entry already in the list needs
            // a non-null userId.
            if (item.userId.equals(userBadge.userId))
            {
                find = userBadge;
                break;
            }
            selectedIndex++;
        }

        if (find != null)
        {
            userBadges.set(selectedIndex, find);
        }
    }

    @Override
    public int getCount()
    {
        return userBadges.size();
    }

    @Override
    public AppModuleUserBadge getItem(int position)
    {
        return userBadges.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Reuses a recycled row and its cached holder when one is offered, and only inflates and
        // looks up the child views for new rows.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.select_listview_item, null);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        final AppModuleUserBadge item = getItem(position);
        if (item.userId.equals(userId))
        {
            holder.tvNotIssueMedal.setVisibility(View.VISIBLE);
            holder.ivMedal.setVisibility(View.GONE);
            holder.btnIssueMedal.setVisibility(View.GONE);
        }
        else
        {
            Badge badge = item.badge;
            // All three views are hidden first, because a recycled row may still carry the
            // visibility left by the member it showed before.
            holder.tvNotIssueMedal.setVisibility(View.GONE);
            holder.ivMedal.setVisibility(View.GONE);
            holder.btnIssueMedal.setVisibility(View.GONE);
            if (badge == null && isLoadSuccess)
            {
                holder.btnIssueMedal.setVisibility(View.VISIBLE);
            }
            else if (badge != null)
            {
                holder.ivMedal.setVisibility(View.VISIBLE);
                String imageString = CollaborationHeart.getDirectoryImageHub().getImageUrl(badge.imageId, 7, Constants.portraitSizeXS, Constants.portraitSizeXS, "png");
                BOImageLoader.getInstance().DisplayImage(imageString, holder.ivMedal);
            }
        }
        // Name and avatar arrive through a callback; with recycled views a late reply for a user
        // the holder no longer shows is ignored.
        loadUserMessage(holder, item);
        // The listener is attached again on every bind, so a click always acts on the member this
        // row shows now.
        responseIssueMedal(holder, item);
        return convertView;
    }

    private void responseIssueMedal(final ViewHolder holder, final AppModuleUserBadge item)
    {
        holder.btnIssueMedal.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SelectTaskMemberActivity activity = (SelectTaskMemberActivity) context;
                // The name is read from the row at click time, so it is empty or stale if the
                // directory lookup has not yet answered.
                startChooseMedalActivity(activity, item.userId, activity.getTaskLogId(), activity.getSubject(), holder.tvName.getText().toString());
            }
         });
    }

    private void loadUserMessage(final ViewHolder holder, AppModuleUserBadge item)
    {
        final Guid requestedUserId = item.userId;
        // Marks the member this holder now belongs to; the callback compares against it before
        // writing to the row.
        holder.boundUserId = requestedUserId;
        CollaborationHeart.getDirectoryRepository().getUser(item.userId, new DirectoryRepository.OnUserData()
        {
            @Override
            public void onSuccess(DirectoryUser user, boolean isFromServer)
            {
                if (!requestedUserId.equals(holder.boundUserId))
                {
                    return;
                }
                holder.tvName.setText(user.name);
                holder.tvPosition.setText(user.title);

                // With no portrait id, the row shows the default avatar instead of requesting an
                // image.
                if (Guid.isNullOrEmpty(user.portraitId))
                {
                    holder.ivAvatar.setImageResource(R.drawable.default_avatar);
                } 
                else
                {
                    String imageString = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeXS, Constants.portraitSizeXS, "png");
                    BOImageLoader.getInstance().DisplayImageCircle(imageString, holder.ivAvatar,R.drawable.default_avatar);
                }
            }

            @Override
            public void onFailure()
            {
                // Only logs, so the row keeps whatever name, position and avatar it already had.
                Logger.error("UserAtedListViewAdapter", "Failed to get user from DirectoryRepository");
            }
        });
    }

    private void startChooseMedalActivity(Activity activity, Guid userId, Guid tasklogId, String title, String userName)
    {
        // ChooseMedalActivity reads these four extras: the member's id, the task log id, the
        // subject and the member's name.
        Intent intent = new Intent(activity, ChooseMedalActivity.class);
        intent.putExtra("UserId", userId);
        intent.putExtra("TaskLogId", tasklogId);
        intent.putExtra("Title", title);
        intent.putExtra("UserName", userName);
        activity.startActivity(intent);
    }

    /**
     * Caches the row's child views so getView avoids repeated lookups, and records which member
     * the row is bound to.
     */
    static class ViewHolder
    {
        BitmapMemoryImageView ivAvatar;
        TextView tvName;
        TextView tvNotIssueMedal;
        TextView tvPosition;
        ImageView ivMedal;
        Button btnIssueMedal;
        Guid boundUserId;

        public ViewHolder(View view)
        {
            this.ivAvatar = (BitmapMemoryImageView) view.findViewById(R.id.iv_avatar);
            this.tvName = (TextView) view.findViewById(R.id.tv_name);
            this.tvNotIssueMedal = (TextView) view.findViewById(R.id.tv_not_lssue_medal);
            this.tvPosition = (TextView) view.findViewById(R.id.tv_position);
            this.ivMedal = (ImageView) view.findViewById(R.id.iv_Medal);
            this.btnIssueMedal = (Button) view.findViewById(R.id.btn_lssue_medal);
        }
    }
}
