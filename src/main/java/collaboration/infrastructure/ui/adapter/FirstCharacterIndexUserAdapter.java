package collaboration.infrastructure.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The colleagues list: users in sections under the first character of their index string, in the
 * order of the indexes the caller built. The last section ends with one more row that invites a
 * colleague.
 */
public class FirstCharacterIndexUserAdapter extends PinnedHeaderListSectionedBaseAdapter {

    public interface OnAddColleagueClickListener {
        void onAddColleagueClick(View v);
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Character> indexes = new ArrayList<Character>();
    private HashMap<Character, ArrayList<DirectoryUser>> groupedUsers = new HashMap<Character, ArrayList<DirectoryUser>>();
    private OnAddColleagueClickListener onAddColleagueClickListener;

    public FirstCharacterIndexUserAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setOnAddColleagueClickListener(OnAddColleagueClickListener listener) {
        onAddColleagueClickListener = listener;
    }

    /**
     * The grouping is the caller's and is kept by reference; users is the whole list it was
     * built from.
     */
    public void setData(ArrayList<DirectoryUser> users, ArrayList<Character> indexes,
                        HashMap<Character, ArrayList<DirectoryUser>> groupedUsers) {
        this.indexes = indexes;
        this.groupedUsers = groupedUsers;
        notifyDataSetChanged();
    }

    private boolean isAddColleagueRow(int section, int position) {
        return section == indexes.size() - 1 && position == groupedUsers.get(indexes.get(section)).size();
    }

    /**
     * Null for the invite row.
     */
    @Override
    public DirectoryUser getItem(int section, int position) {
        if (isAddColleagueRow(section, position)) {
            return null;
        }
        return groupedUsers.get(indexes.get(section)).get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        return position;
    }

    @Override
    public int getSectionCount() {
        return indexes.size();
    }

    @Override
    public int getCountForSection(int section) {
        int count = groupedUsers.get(indexes.get(section)).size();
        return section == indexes.size() - 1 ? count + 1 : count;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        if (isAddColleagueRow(section, position)) {
            View addView = mInflater.inflate(R.layout.directory_add_colleague_item, null);
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onAddColleagueClickListener != null) {
                        onAddColleagueClickListener.onAddColleagueClick(v);
                    }
                }
            });
            return addView;
        }

        final ViewHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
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

        final DirectoryUser user = groupedUsers.get(indexes.get(section)).get(position);
        holder.name.setText(user.name);
        holder.title.setText(user.title);
        holder.email.setText(TextUtils.isEmpty(user.mobile) ? user.email : user.mobile);
        holder.avatar.setImageResource(R.drawable.default_avatar);
        // The tag holds the bound user, so an image that arrives after the row was rebound is
        // dropped.
        holder.avatar.setTag(user.id);
        String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7,
                Constants.portraitSizeS, Constants.portraitSizeS, "png");
        BOImageLoader.getInstance().DisplayImage(url, holder.avatar, new OnLoadImageCompleted() {
            @Override
            public void OnLoadImageCompleted(View view, Bitmap bitmap) {
                if (bitmap != null && user.id.equals((Guid) view.getTag())) {
                    ((ImageView) view).setImageBitmap(bitmap);
                }
            }

            @Override
            public void OnLoadImageFailed() {
            }
        });
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.header_item, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.textItem);
        textView.setText(String.valueOf(indexes.get(section)));
        textView.setTextColor(mContext.getResources().getColor(R.color.directory));
        return convertView;
    }

    /**
     * The flat position of the header of the section whose character is the first of index, one
     * header row counted per section: -2 for an empty index or no sections, -1 when no section
     * matches.
     */
    public int getSelection(String index) {
        if (TextUtils.isEmpty(index) || indexes == null || indexes.isEmpty()) {
            return -2;
        }
        int position = 0;
        for (Character c : indexes) {
            if (index.charAt(0) == c) {
                return position;
            }
            position += getCountForSection(indexes.indexOf(c)) + 1;
        }
        return -1;
    }

    private class ViewHolder {
        TextView name;
        TextView title;
        TextView email;
        BitmapMemoryImageView avatar;
    }
}
