/*
 * Groups external users into lettered sections for a list with pinned headers. setData sorts the
 * given list with ExternalUserSortRule, then buckets each user under the first character of
 * DirectoryUser.getIndexString(name), or '#' when that string is empty. Sections appear in the
 * order their first member shows up after sorting, and indexes and groupExternalUsers are always
 * rebuilt together. getSelection turns a letter into a flat list position that counts header rows,
 * and deleteExternalUser removes one user and rebuilds every group.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.graphics.Bitmap;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalUserAdapter extends PinnedHeaderListSectionedBaseAdapter {

	/**
	 * Holds the caller's list itself; setData sorts it in place and deleteExternalUser removes
	 * from it, so the caller sees both changes.
	 */
	private ArrayList<DirectoryExternalUser> allUsers;
	/**
	 * Section keys in display order; each key has a matching list in groupExternalUsers.
	 */
	private ArrayList<Character> indexes;
	private HashMap<Character, ArrayList<DirectoryExternalUser>> groupExternalUsers;
	private LayoutInflater mInflater;
	private Context mContext;

	public ExternalUserAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		allUsers = new ArrayList<DirectoryExternalUser>();
		indexes = new ArrayList<Character>();
		groupExternalUsers = new HashMap<Character, ArrayList<DirectoryExternalUser>>();
	}

	public void setData(ArrayList<DirectoryExternalUser> allUsers) {
		this.allUsers = allUsers;
		initGroupUser(allUsers);
	}

	private void initGroupUser(ArrayList<DirectoryExternalUser> allUsers) {
		// Clearing first keeps repeated calls from adding duplicate sections or users.
		this.indexes.clear();
		this.groupExternalUsers.clear();

		if (allUsers.size() > 0) {
			// Sorting before grouping makes both the section order and the order inside each
			// section follow ExternalUserSortRule.
			Collections.sort(allUsers, new ExternalUserSortRule());

			for (DirectoryExternalUser userInfo : allUsers) {
				// Users whose index string is empty all share the single '#' section, created on
				// first use.
				if (TextUtils.isEmpty(DirectoryUser.getIndexString(userInfo.name))) {
					if (indexes.contains('#') == false) {
						indexes.add('#');
						groupExternalUsers.put('#', new ArrayList<DirectoryExternalUser>());
					}
					groupExternalUsers.get('#').add(userInfo);
				} else {
					// Sections are keyed on the exact first character, so characters that differ
					// only in case form separate sections.
					Character c = DirectoryUser.getIndexString(userInfo.name).charAt(0);
					if (indexes.contains(c) == false) {
						indexes.add(c);
						groupExternalUsers.put(c, new ArrayList<DirectoryExternalUser>());
					}
					groupExternalUsers.get(c).add(userInfo);
				}
			}

		}
		notifyDataSetChanged();
	}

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
		// Every key in indexes has a group, since both are filled together in initGroupUser.
		return groupExternalUsers.get(indexes.get(section)).size();
	}

	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {
		View view;
		final ExternalUserAdapter.ViewHolder holder;
		// A recycled view is reused only if it is a LinearLayout; otherwise a new user_item row is
		// inflated and its children are cached in a holder tag.
		if (convertView == null || !(convertView instanceof LinearLayout)) {
			holder = new ExternalUserAdapter.ViewHolder();
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.user_item, null);
			holder.name = (TextView) view.findViewById(R.id.user_name);
			// The company name is shown in the view with id user_email.
			holder.companyName = (TextView) view.findViewById(R.id.user_email);
			holder.avatar = (BitmapMemoryImageView) view.findViewById(R.id.user_icon_image_view);
			holder.department = (TextView) view.findViewById(R.id.user_department);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ExternalUserAdapter.ViewHolder) view.getTag();
		}

		// Section and position index into the grouped lists, not into allUsers.
		final DirectoryExternalUser externalUser = groupExternalUsers.get(indexes.get(section)).get(position);
		try {
			holder.name.setText(externalUser.name);
			// Company name comes from the JSON field "Name"; if parsing fails, the name has still
			// been set and the company text is cleared.
			JSONObject jsonObject = new JSONObject(externalUser.externalCorporation);
			holder.companyName.setText(jsonObject.optString("Name"));
		} catch (JSONException e) {
			holder.companyName.setText("");
			e.printStackTrace();
		}
		// Resetting to the default avatar first stops a recycled row from briefly showing the
		// previous user's portrait.
		holder.avatar.setImageResource(R.drawable.default_avatar);
		holder.avatar.setTag(externalUser.id);
		String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(externalUser.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS,
				"png");
		BOImageLoader.getInstance().DisplayImage(portraitUrl, holder.avatar, new OnLoadImageCompleted() {
			@Override
			public void OnLoadImageCompleted(View view, Bitmap img) {
				Guid id = (Guid) view.getTag();
				// If the view was rebound to another user before the load finished, the tag
				// differs and the default avatar is kept.
				if (externalUser.id.equals(id)) {
					ImageView imageView = (ImageView) view;
					imageView.setImageBitmap(img);
				} else {
					ImageView imageView = (ImageView) view;					
					imageView.setImageResource(R.drawable.default_avatar);
				}
			}

			@Override
			public void OnLoadImageFailed() {
			}
		});

		holder.userId = externalUser.id;
		holder.portraitId = externalUser.portraitId;

		return view;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = this.mInflater.inflate(R.layout.header_item, null);
		}
		((TextView) convertView.findViewById(R.id.textItem)).setText(indexes.get(section) + "");
		return convertView;
	}

	/**
	 * Returns -2 for an empty query or no sections, and -1 when no section matches. Otherwise it
	 * returns the flat position of the section header, counting each earlier section's users plus
	 * its header.
	 */
	public int getSelection(String indexString) {
		int count = 0;
		int position = -1;
		if (TextUtils.isEmpty(indexString) || indexes == null || indexes.size() == 0) {
			return -2;
		}
		// 如果首字母和indexes中的第一个字符相同，直接返回0
		if (indexString.charAt(0) == indexes.get(0)) {
			return 0;
		}
		// Example: indexes [A, B, C] with 2 and 3 users gives 'C' the position (2+1)+(3+1) = 7.
		for (Character c : indexes) {
			// 直到找到对于的字母位置
			if (indexString.charAt(0) == c) {
				position = count;
				break;
			}
			// 加上这项的长度
			count += groupExternalUsers.get(c).size() + 1;
		}
		return position;
	}

	public DirectoryExternalUser getExternalUserForPosition(int section, int position) {
		// Same indexing as getItemView; an out-of-range section or position throws.
		return groupExternalUsers.get(indexes.get(section)).get(position);
	}

	public void deleteExternalUser(Guid externalUserId) {
		// Only the first user with a matching id is removed.
		for (int i = 0; i < allUsers.size(); i++) {
			DirectoryExternalUser user = allUsers.get(i);
			if (user.id.equals(externalUserId)) {
				allUsers.remove(i);
				break;
			}
		}

		// Regrouping runs even when no user matched, which still re-sorts and refreshes the list.
		initGroupUser(allUsers);
	}

	private class ViewHolder {
		TextView name;
		TextView companyName;
		TextView department;
		BitmapMemoryImageView avatar;

		/**
		 * Copied from the bound user on each getItemView call.
		 */
		Guid userId;
		Guid portraitId;
	}

}
