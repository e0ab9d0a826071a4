package collaboration.infrastructure.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.FrequentUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;

/**
 * Frequent contacts in the order given. A row holds only the user id, so the name, title and
 * avatar are looked up in the directory repository as the row is drawn.
 */
public class FrequentContactsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<FrequentUser> frequentUsers = new ArrayList<FrequentUser>();

    public FrequentContactsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * A null list shows no rows.
     */
    public void setData(ArrayList<FrequentUser> frequentUsers) {
        this.frequentUsers = frequentUsers == null ? new ArrayList<FrequentUser>() : frequentUsers;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return frequentUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return frequentUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.user_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.user_name);
            holder.title = (TextView) convertView.findViewById(R.id.user_department);
            holder.email = (TextView) convertView.findViewById(R.id.user_email);
            holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.user_icon_image_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Guid userId = frequentUsers.get(position).id;
        holder.userId = userId;
        holder.name.setText("");
        holder.title.setText("");
        holder.email.setText("");
        holder.avatar.setImageResource(R.drawable.default_avatar);
        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                // The row may have been rebound to another user while the lookup ran.
                if (!userId.equals(holder.userId)) {
                    return;
                }
                holder.name.setText(user.name);
                holder.title.setText(user.title);
                holder.email.setText(user.email);
                holder.avatar.setTag(userId);
                String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7,
                        Constants.portraitSizeS, Constants.portraitSizeS, "png");
                BOImageLoader.getInstance().DisplayImage(url, holder.avatar, new OnLoadImageCompleted() {
                    @Override
                    public void OnLoadImageCompleted(View view, Bitmap bitmap) {
                        if (bitmap != null && userId.equals((Guid) view.getTag())) {
                            ((ImageView) view).setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void OnLoadImageFailed() {
                    }
                });
            }

            @Override
            public void onFailure() {
            }
        });
        return convertView;
    }

    private class ViewHolder {
        TextView name;
        TextView title;
        TextView email;
        BitmapMemoryImageView avatar;
        Guid userId;
    }
}
