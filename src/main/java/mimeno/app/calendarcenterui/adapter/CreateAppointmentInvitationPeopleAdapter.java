package mimeno.app.calendarcenterui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.calendarcenter.entity.UserFreeStatus;
import mimeno.calendarcenter.httpinvokeitems.GetUsersMutualFreeTime;
import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.images.BOImageLoader;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The invitees of an appointment being made, each with portrait, name and whether they are free
 * at its time (or on its days, for a whole-day one). A row swiped open offers to take the person
 * off, which the listener does.
 */
public class CreateAppointmentInvitationPeopleAdapter extends BaseSwipeAdapter {

    public interface OnSwipeLayoutListener {
        void onSwipeLayoutClicked(int position, GetUsersMutualFreeTime.UserFreeTimeListItem params);
    }

    private final Context mContext;
    private final boolean isAllDay;
    private List<GetUsersMutualFreeTime.UserFreeTimeListItem> list = new ArrayList<GetUsersMutualFreeTime.UserFreeTimeListItem>();
    private OnSwipeLayoutListener listener;

    public CreateAppointmentInvitationPeopleAdapter(Context context, boolean isAllDay) {
        this.mContext = context;
        this.isAllDay = isAllDay;
    }

    public void setListener(OnSwipeLayoutListener listener) {
        this.listener = listener;
    }

    public void setList(List<GetUsersMutualFreeTime.UserFreeTimeListItem> list) {
        this.list = list;
        notifyDatasetChanged();
    }

    public List<GetUsersMutualFreeTime.UserFreeTimeListItem> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.create_invitation_people_item, parent, false);
    }

    @Override
    public void fillValues(final int position, View convertView) {
        final GetUsersMutualFreeTime.UserFreeTimeListItem item = list.get(position);
        final TextView name = (TextView) convertView.findViewById(R.id.user_name);
        final ImageView avatar = (ImageView) convertView.findViewById(R.id.user_avatar);
        TextView status = (TextView) convertView.findViewById(R.id.free_status);
        status.setText(statusText(item.Status));
        status.setTextColor(mContext.getResources().getColor(item.Status == UserFreeStatus.Free
                ? R.color.new_appointment_free_text_color : R.color.new_appointment_busy_text_color));
        convertView.setTag(item.UserId);
        name.setText("");
        avatar.setImageResource(R.drawable.default_avatar);
        final View row = convertView;
        CollaborationHeart.getDirectoryRepository().getUser(item.UserId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                if (user != null && item.UserId.equals(row.getTag())) {
                    name.setText(user.name);
                    BOImageLoader.getInstance().DisplayImage(CollaborationHeart.getDirectoryImageHub().getImageUrl(
                            user.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png"), avatar);
                }
            }

            @Override
            public void onFailure() {
            }
        });
        convertView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAllItems();
                if (listener != null) {
                    listener.onSwipeLayoutClicked(position, item);
                }
            }
        });
    }

    private String statusText(int status) {
        int textResId;
        if (status == UserFreeStatus.Free) {
            textResId = isAllDay ? R.string.invitation_people_free_all_day : R.string.invitation_people_free;
        } else if (status == UserFreeStatus.Tentative) {
            textResId = R.string.invitation_people_tentative;
        } else if (status == UserFreeStatus.OutOfOffice) {
            textResId = R.string.invitation_people_out_of_office;
        } else if (status == UserFreeStatus.Busy) {
            textResId = isAllDay ? R.string.invitation_people_busy_all_day : R.string.invitation_people_busy;
        } else {
            textResId = R.string.invitation_people_unknown;
        }
        return mContext.getString(textResId);
    }
}
