/*
 * Groups a list of external users into lettered sections for a pinned-header list and renders each
 * row with name, company, mobile number, avatar and a selection mark. setData sorts the incoming
 * list and rebuilds the indexes list and the groupExternalUsers map together, and every count,
 * view and lookup method reads from those two. Several helpers convert between a flat list
 * position and a user, counting each section header as one position before its rows. Selection
 * comes from the map of chosen user ids given to setSelectUser and is applied again each time a
 * row is bound.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.directory.ExternalUser.ExternalUserSortRule;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sectioned list of external users grouped by the first character of each user's index string,
 * shown with a selection mark per row. Rows are read through indexes, then groupExternalUsers, so
 * the two must always hold the same keys.
 */
public class ExternalUserSelectedAdapter extends PinnedHeaderListSectionedBaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Section keys in display order, which is the order in which each first character first
     * appears among the sorted users. A key's place in this list is its section number.
     */
    private ArrayList<Character> indexes;
    /**
     * Maps each index character to its rows in sorted order. Every character in indexes has an
     * entry here, because initGroupUser adds both together.
     */
    private HashMap<Character, ArrayList<SelectedUser>> groupExternalUsers;
    //key为已经选中的用户guid
    private Map<Guid, SelectedUser> selectedUsers = new HashMap<Guid, SelectedUser>();

    /**
     * Drawn behind the mark only for rows that are both selected and enabled; every other row gets
     * the selector resource.
     */
    private LayerDrawable selectedBackground;

    public ExternalUserSelectedAdapter(Context context, LayerDrawable selectedBackgroundDrawable) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        indexes = new ArrayList<Character>();
        groupExternalUsers = new HashMap<Character, ArrayList<SelectedUser>>();
        selectedBackground = selectedBackgroundDrawable;
    }

    /**
     * initGroupUser sorts the given list in place, so the caller's own list order changes too.
     */
    public void setData(ArrayList<DirectoryExternalUser> users) {
        initGroupUser(users);

    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes to that map show on the
     * next bind. A null argument keeps the previous map but still refreshes the list.
     */
    public void setSelectUser(Map<Guid, SelectedUser> hasSelectUser) {
        if (hasSelectUser != null) {
            selectedUsers = hasSelectUser;
        }
        notifyDataSetChanged();
    }

    /**
     * Calls size() on users, so users must not be null. Each user goes into the section for the
     * first character of its index string, or '#' when that string is empty. Because the list is
     * sorted first, rows inside a section keep the sort order. For example, if the sorted users'
     * index strings start with a, b, empty, b, the sections are a, b, # and section b holds two
     * rows.
     */
    private void initGroupUser(ArrayList<DirectoryExternalUser> users) {
        indexes.clear();
        groupExternalUsers.clear();

        if (users.size() > 0) {
            Collections.sort(users, new ExternalUserSortRule());
        }
        for (DirectoryExternalUser user : users) {
            String userIndexStr = DirectoryUser.getIndexString(user.name);
            if (TextUtils.isEmpty(userIndexStr)) {
                if (!indexes.contains('#')) {
                    indexes.add('#');
                    groupExternalUsers.put('#', new ArrayList<SelectedUser>());
                }
                groupExternalUsers.get('#').add(new SelectedUser(user.id, user));
            } else {
                Character c = userIndexStr.charAt(0);
                if (!indexes.contains(c)) {
                    indexes.add(c);
                    groupExternalUsers.put(c, new ArrayList<SelectedUser>());
                }
                groupExternalUsers.get(c).add(new SelectedUser(user.id, user));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Rows are not exposed here; getExternalUserForPosition and getUserItem return them.
     */
    @Override
    public Object getItem(int section, int position) {
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        return indexes.size();
    }

    @Override
    public int getCountForSection(int section) {
        // Throws if section is outside 0..getSectionCount()-1, since indexes.get is not
        // range-checked.
        return groupExternalUsers.get(indexes.get(section)).size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled view that is not a LinearLayout is not reused as a row, and a fresh row is
        // inflated instead. A reused row already carries its ViewHolder in its tag.
        if (convertView == null || (!(convertView instanceof LinearLayout))) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) parent.getContext().
                    getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.selected_user_item, null);
            holder.name = (TextView) convertView.findViewById(R.id.user_name);
            holder.companyName = (TextView) convertView.findViewById(R.id.user_email);
            holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.user_icon_image_view);
            holder.department = (TextView) convertView.findViewById(R.id.user_department);
            holder.mark = (ImageView) convertView.findViewById(R.id.selected_mark);
            holder.markBackground = convertView.findViewById(R.id.selected_mark_background);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SelectedUser selectedExternalUser = groupExternalUsers.get(indexes.get(section)).get(position);
        final DirectoryExternalUser userInfo = (DirectoryExternalUser) selectedExternalUser.user;

        try {
            holder.name.setText(userInfo.name);
            // An unparsable externalCorporation throws JSONException, which clears the company
            // text for the row. The selection mark, mobile and avatar are still set after the catch.
            JSONObject jsonObject = new JSONObject(userInfo.externalCorporation);
            holder.companyName.setText(jsonObject.optString("Name"));
        } catch (JSONException e) {
            holder.companyName.setText("");
            e.printStackTrace();
        }
        {

            // Selection is worked out again from selectedUsers on every bind and replaces whatever
            // isSelected the SelectedUser held before. enable is set to true in both branches.
            if (selectedUsers.containsKey(selectedExternalUser.userId)) {
                selectedExternalUser.isSelected = true;
                selectedExternalUser.enable = true;
            } else {
                selectedExternalUser.isSelected = false;
                selectedExternalUser.enable = true;
            }
            holder.mark.setSelected(selectedExternalUser.isSelected);
            holder.mark.setEnabled(selectedExternalUser.enable);
            if (holder.mark.isSelected() && holder.mark.isEnabled()) {
                holder.markBackground.setBackgroundDrawable(selectedBackground);
            } else {
                holder.markBackground.setBackgroundResource(R.drawable.selected_user_mark_bg_selector);
            }

        }
        holder.department.setText(userInfo.mobile);

        // The default image and the user id tag are set before the load starts, so a recycled row
        // does not keep the previous user's portrait. The loader callback compares the tag with
        // this user's id and shows the default image if the view has since been bound to someone
        // else.
        holder.avatar.setImageResource(R.drawable.default_avatar);
        holder.avatar.setTag(userInfo.id);
        String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(userInfo.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
        BOImageLoader.getInstance().DisplayImage(url, holder.avatar, new OnLoadImageCompleted() {
            @Override
            public void OnLoadImageCompleted(View view, Bitmap bitmap) {
                Guid guid = (Guid) view.getTag();
                if (userInfo.id.equals(guid)) {
                    ((ImageView) view).setImageBitmap(bitmap);
                } else {
                    ((ImageView) view).setImageResource(R.drawable.default_avatar);
                }
            }

            @Override
            public void OnLoadImageFailed() {

            }
        });
        holder.userId = userInfo.id;
        holder.portraitId = userInfo.portraitId;

        return convertView;
    }

    private class ViewHolder {

        TextView name;
        TextView companyName;
        BitmapMemoryImageView avatar;
        TextView department;
        ImageView mark;
        View markBackground;
        Guid userId;
        Guid portraitId;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

        // A recycled header view is reused as it is; only its text is reset to the section's
        // character.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.header_item, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.textItem);
        tv.setText(String.valueOf(indexes.get(section)));
        return convertView;
    }


    /**
     * Returns the flat position of the header of the section whose character equals the name's
     * first character, counting one slot per header plus one per row in the sections before it.
     * Returns -2 for an empty name or no sections, -1 when no section matches, and 0 for the first
     * section. Example: with section A holding 2 rows and B holding 1, the name "Bea" gives 0 + 2
     * + 1 = 3.
     */
    public int getSelection(String username) {
        int index = -2;

        if (!TextUtils.isEmpty(username) && indexes != null && indexes.size() != 0) {
            index = 0;
            if (username.charAt(0) == indexes.get(0)) {

            } else {
                for (Character c : indexes) {
                    if (username.charAt(0) == c) {
                        return index;
                    } else {
                        index += groupExternalUsers.get(c).size() + 1;
                    }
                }
                index = -1;
            }
        }
        return index;
    }

    /**
     * Throws when section or position is out of range, because neither list lookup is guarded.
     */
    public SelectedUser getExternalUserForPosition(final int section, final int position) {
        return groupExternalUsers.get(indexes.get(section)).get(position);
    }

    /**
     * Removes at most one matching row per section. A section that becomes empty stays in place,
     * so its header still counts in flat positions. The list is not refreshed here.
     */
    public void deleteExternalUser(Guid userId) {
        for (Character c : indexes) {
            ArrayList<SelectedUser> users = groupExternalUsers.get(c);
            for (int i = 0; i < users.size(); i++) {
                SelectedUser selectedUser = users.get(i);
                if (selectedUser.userId.equals(userId)) {
                    users.remove(i);
                    break;
                }
            }

        }

    }

    public boolean isSelectItem(Guid userId) {
        return selectedUsers.containsKey(userId);
    }

    /**
     * Gives the flat position of the user's row, with one slot for each header, or -1 when the
     * user is absent. With A holding a1 and a2 and B holding b1, the positions are A header 0, a1
     * 1, a2 2, B header 3, so b1 returns 4. The local selectedUsers here is one section's rows and
     * hides the field of the same name.
     */
    public int getUserPosition(Guid userId) {
        int position = 0;//indexes 项占的位置
        for (Character c : indexes) {
            position++;//加上一个索引项的位置
            ArrayList<SelectedUser> selectedUsers = groupExternalUsers.get(c);
            for (SelectedUser selectedUser : selectedUsers) {
                if (selectedUser.user.id.equals(userId)) {
                    return position;
                } else {
                    position++;
                }
            }
        }

        return -1;
    }

    /**
     * Reverses getUserPosition by walking the sections and subtracting each section's rows plus
     * its header until the remaining offset fits. An offset of 0 lands on a header and returns
     * null; an offset of k returns the k-th row. With A of size 2 and B of size 1, position 4
     * becomes 4 - 3 = 1 in B and returns b1, while position 3 becomes 0 and returns null. Negative
     * positions and positions past the end also return null.
     */
    public SelectedUser getUserItem(int position) {
        if (position >= 0) {
            for (Character c : indexes) {
                if (groupExternalUsers.get(c).size() >= position) {
                    return position > 0 ? groupExternalUsers.get(c).get(position - 1) : null;
                } else {
                    position = position - groupExternalUsers.get(c).size() - 1;
                }
            }
        }
        return null;
    }

    /**
     * Changes only the SelectedUser object, then refreshes. When the row is next bound, isSelected
     * is recomputed from selectedUsers and enable is set back to true, so the mark that is drawn
     * follows the map. Returns null for a header or an out-of-range position.
     */
    public SelectedUser setItemSelected(int position, boolean isSelected, boolean enableClick) {
        SelectedUser selectedUser = getUserItem(position);
        if (selectedUser != null) {
            selectedUser.isSelected = isSelected;
            selectedUser.enable = enableClick;

        }
        notifyDataSetChanged();
        return selectedUser;
    }


}
