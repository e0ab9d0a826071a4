package collaboration.infrastructure.ui.adapter;

import android.common.DensityUtils;
import android.common.Guid;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.AtPickUserActivity;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The picker's list: SelectedUser rows in sections under the first character of the index string.
 * In MULITI mode each row shows its selection mark, filled with the main colour when selected.
 */
public class AtFirstCharacterIndexUserAdapter extends PinnedHeaderListSectionedBaseAdapter {

    public interface OnAddColleagueClickListener {
        void onAddColleagueClick(View v);
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private AtPickUserActivity.CheckType checkType;
    private int mainColorRes;
    private LayerDrawable selectedBackground;
    private ArrayList<Character> indexes = new ArrayList<Character>();
    private HashMap<Character, ArrayList<SelectedUser>> groupedUsers = new HashMap<Character, ArrayList<SelectedUser>>();
    private OnAddColleagueClickListener onAddColleagueClickListener;

    public AtFirstCharacterIndexUserAdapter(Context context, AtPickUserActivity.CheckType checkType, int mainColorRes) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.checkType = checkType;
        this.mainColorRes = mainColorRes == 0 ? R.color.directory : mainColorRes;
        int width = DensityUtils.dp2px(20);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.setIntrinsicHeight(width);
        circle.setIntrinsicWidth(width);
        circle.setBounds(new Rect(0, 0, width, width));
        circle.getPaint().setColor(context.getResources().getColor(this.mainColorRes));
        selectedBackground = new LayerDrawable(new Drawable[]{circle});
    }

    public void setOnAddColleagueClickListener(OnAddColleagueClickListener listener) {
        onAddColleagueClickListener = listener;
    }

    /**
     * Kept by reference, so selections made on the SelectedUser objects show on the next draw.
     */
    public void setData(ArrayList<Character> indexes, HashMap<Character, ArrayList<SelectedUser>> groupedUsers) {
        this.indexes = indexes;
        this.groupedUsers = groupedUsers;
        notifyDataSetChanged();
    }

    @Override
    public SelectedUser getItem(int section, int position) {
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
        return groupedUsers.get(indexes.get(section)).size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = mInflater.inflate(R.layout.selected_user_list_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.user_name);
            holder.position = (TextView) convertView.findViewById(R.id.user_position);
            holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.avatar);
            holder.mark = (ImageView) convertView.findViewById(R.id.selected_mark);
            holder.markBackground = convertView.findViewById(R.id.selected_mark_background);
            int markVisibility = checkType == AtPickUserActivity.CheckType.MULITI ? View.VISIBLE : View.GONE;
            holder.mark.setVisibility(markVisibility);
            holder.markBackground.setVisibility(markVisibility);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SelectedUser selectedUser = getItem(section, position);
        holder.name.setText(selectedUser.user.name);
        if (TextUtils.isEmpty(selectedUser.user.title)) {
            holder.position.setVisibility(View.GONE);
        } else {
            holder.position.setVisibility(View.VISIBLE);
            holder.position.setText(selectedUser.user.title);
        }
        holder.mark.setSelected(selectedUser.isSelected);
        holder.mark.setEnabled(selectedUser.enable);
        if (selectedUser.isSelected && selectedUser.enable) {
            holder.markBackground.setBackgroundDrawable(selectedBackground);
        } else {
            holder.markBackground.setBackgroundResource(R.drawable.selected_user_mark_bg_selector);
        }

        holder.avatar.setImageResource(R.drawable.default_avatar);
        holder.avatar.setTag(selectedUser.userId);
        String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(selectedUser.user.portraitId, 7,
                Constants.portraitSizeS, Constants.portraitSizeS, "png");
        BOImageLoader.getInstance().DisplayImage(url, holder.avatar, new OnLoadImageCompleted() {
            @Override
            public void OnLoadImageCompleted(View view, Bitmap bitmap) {
                if (bitmap != null && selectedUser.userId.equals((Guid) view.getTag())) {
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
        textView.setTextColor(mContext.getResources().getColor(mainColorRes));
        return convertView;
    }

    /**
     * The flat position of the matching section's header: -2 for an empty index or no sections,
     * -1 when no section matches.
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
            position += groupedUsers.get(c).size() + 1;
        }
        return -1;
    }

    private class ViewHolder {
        TextView name;
        TextView position;
        BitmapMemoryImageView avatar;
        ImageView mark;
        View markBackground;
    }
}
