package mimeno.wishingwell.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mimeno.wishingwell.model.BriefInformation;
import mimeno.wishingwell.model.UserWish;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishStatus;
import mimeno.wishingwell.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The approvals list: each row shows an application's title and content, its applicant, its
 * state, the day it was made and its unread log count. Swiping a row uncovers a button that
 * archives the application.
 */
public class WWHomeAdapter extends BaseSwipeAdapter {

    public interface OnSwipeLayoutListener {
        void onAddToArchiveClicked(int position, UserWish userWish);
    }

    protected Context mContext;
    private ArrayList<UserWish> data = new ArrayList<UserWish>();
    private OnSwipeLayoutListener onSwipeLayoutListener;

    public WWHomeAdapter(Context context) {
        mContext = context;
    }

    public void setOnSwipeLayoutListener(OnSwipeLayoutListener onSwipeLayoutListener) {
        this.onSwipeLayoutListener = onSwipeLayoutListener;
    }

    /**
     * Shows the list given (the same list, not a copy); null shows none.
     */
    public void setData(ArrayList<UserWish> data) {
        this.data = data == null ? new ArrayList<UserWish>() : data;
        notifyDataSetChanged();
    }

    public ArrayList<UserWish> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public UserWish getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.ww_list_item_swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_ww_list_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.swipeButton = (Button) view.findViewById(R.id.ww_list_item_swipe_button);
        holder.title = (TextView) view.findViewById(R.id.ww_list_item_title);
        holder.unread = (TextView) view.findViewById(R.id.ww_list_item_unread);
        holder.brief = (TextView) view.findViewById(R.id.ww_list_item_brief);
        holder.applicant = (TextView) view.findViewById(R.id.ww_list_item_applicant);
        holder.status = (TextView) view.findViewById(R.id.ww_list_item_status);
        holder.time = (TextView) view.findViewById(R.id.ww_list_item_time);
        holder.swipeButton.setText(getSwipeButtonText());
        view.setTag(holder);
        return view;
    }

    @Override
    public void fillValues(final int position, View convertView) {
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final UserWish userWish = getItem(position);
        Wish wish = userWish.getWish();
        BriefInformation information = wish.deserializeBriefInformation();
        holder.title.setText(TextUtils.isEmpty(information.getTitle()) ? wish.getSubject() : information.getTitle());
        holder.brief.setText(TextUtils.isEmpty(information.getBriefContent()) ? wish.getContent() : information.getBriefContent());
        holder.status.setText(getStatusText(wish.getStatus()));
        holder.time.setText(wish.getCreatedTime() == null ? ""
                : new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(wish.getCreatedTime()));
        if (userWish.getUnreadLogCount() > 0) {
            holder.unread.setVisibility(View.VISIBLE);
            holder.unread.setText(userWish.getUnreadLogCount() > 99 ? "99+" : String.valueOf(userWish.getUnreadLogCount()));
        } else {
            holder.unread.setVisibility(View.INVISIBLE);
        }

        // A row reused for another application must not keep the earlier applicant's name when
        // the lookup answers late.
        final Guid applicantId = wish.getApplicantUserId();
        holder.applicant.setTag(applicantId);
        holder.applicant.setText("");
        if (!Guid.isNullOrEmpty(applicantId)) {
            CollaborationHeart.getDirectoryRepository().getUser(applicantId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    if (user != null && applicantId.equals(holder.applicant.getTag())) {
                        holder.applicant.setText(user.name);
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        }

        holder.swipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwipeButtonClicked(position, userWish);
            }
        });
    }

    /**
     * The word on the button a swipe uncovers.
     */
    protected int getSwipeButtonText() {
        return R.string.ww_list_item_archive;
    }

    protected void onSwipeButtonClicked(int position, UserWish userWish) {
        if (onSwipeLayoutListener != null) {
            onSwipeLayoutListener.onAddToArchiveClicked(position, userWish);
        }
    }

    private String getStatusText(WishStatus status) {
        int text;
        switch (status) {
            case Draft:
                text = R.string.ww_status_draft;
                break;
            case Created:
                text = R.string.ww_status_created;
                break;
            case PartialApproved:
                text = R.string.ww_status_partial_approved;
                break;
            case Approved:
                text = R.string.ww_status_approved;
                break;
            case Rejected:
                text = R.string.ww_status_rejected;
                break;
            default:
                text = R.string.ww_status_cancelled;
                break;
        }
        return mContext.getString(text);
    }

    private static class ViewHolder {
        Button swipeButton;
        TextView title;
        TextView unread;
        TextView brief;
        TextView applicant;
        TextView status;
        TextView time;
    }
}
