package mimeno.app.calendarcenterui.adapter;

import android.common.Guid;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.images.BOImageLoader;

import java.util.ArrayList;

/**
 * The people who gave one answer to an appointment, each with portrait and name from the
 * directory.
 */
public class AppointmentResponseListAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<Guid> userIds;

    public AppointmentResponseListAdapter(Context context, ArrayList<Guid> userIds) {
        this.mContext = context;
        this.userIds = userIds;
    }

    public void setManagers(ArrayList<Guid> userIds) {
        this.userIds = userIds;
        notifyDataSetChanged();
    }

    public Guid getItemGuid(int position) {
        return userIds.get(position);
    }

    @Override
    public int getCount() {
        return userIds == null ? 0 : userIds.size();
    }

    @Override
    public Object getItem(int position) {
        return userIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.appointment_response_list_item, parent, false);
        }
        final Guid userId = userIds.get(position);
        final TextView name = (TextView) view.findViewById(R.id.user_name);
        final ImageView avatar = (ImageView) view.findViewById(R.id.user_avatar);
        // The row may be reused for another person before the directory answers.
        view.setTag(userId);
        name.setText("");
        avatar.setImageResource(R.drawable.default_avatar);
        final View row = view;
        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                if (user != null && userId.equals(row.getTag())) {
                    name.setText(user.name);
                    String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7,
                            Constants.portraitSizeS, Constants.portraitSizeS, "png");
                    BOImageLoader.getInstance().DisplayImage(portraitUrl, avatar);
                }
            }

            @Override
            public void onFailure() {
            }
        });
        return view;
    }
}
