/*
 * Shows directory users as a sectioned list with pinned headers, where each row has a selection
 * mark. initGroupUser sorts the users and builds the index list and the section map together, and
 * every section method looks up a section number through indexes and then the map, so the two must
 * stay in step. getUserItem, getUserPosition and getIndexPosition convert between a flat list
 * position, which counts one header row per section, and a user or section. setItemSelected flips
 * one user's mark and returns every user that is now selected.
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
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.sort.UserSortRule;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * Groups users into sections keyed by the first character of their index string, with '#' for
 * users whose index string is empty. Section order follows indexes, which is filled in sorted-user
 * order.
 */
public class SelectedIndexUserAdapter extends PinnedHeaderListSectionedBaseAdapter {
	/**
	 * Maps each section character to its users, in sorted order; a new map is built on every
	 * initGroupUser call.
	 */
	private HashMap<Character, ArrayList<SelectedUser>> _groupedUsers;
	/**
	 * A section number is a position in this list. A new list is created on each rebuild, so a
	 * reference held from outside goes stale after setData.
	 */
	public ArrayList<Character> indexes;
	private LayoutInflater inflater;
	private BOImageLoader _Lazy_imageLoader;
	private int _mainColorRes;
	private Context _context;
	private LayerDrawable _selectedBackground;
	/**
	 * Read only when a row view is first inflated, so a recycled row keeps the visibility it had
	 * when it was created.
	 */
	private boolean isMarkVisible;

	public SelectedIndexUserAdapter(Context context, ArrayList<DirectoryUser> data, BOImageLoader imageLoader,
			int mainColorRes, LayerDrawable selectedBackground) {
		inflater = LayoutInflater.from(context);
		_Lazy_imageLoader = imageLoader;
		_mainColorRes = mainColorRes;
		_context = context;
		_selectedBackground = selectedBackground;
		// Collections.sort inside initGroupUser reorders the caller's list in place.
		initGroupUser(data);
	}

	/**
	 * Builds new SelectedUser wrappers, so any earlier isSelected and enable flags are dropped.
	 */
	public void setData(ArrayList<DirectoryUser> data) {
		initGroupUser(data);
	};

	private void initGroupUser(ArrayList<DirectoryUser> data) {
		_groupedUsers = new HashMap<Character, ArrayList<SelectedUser>>();
		indexes = new ArrayList<Character>();
		// Sorting first makes both the section order in indexes and the order within each section
		// follow UserSortRule.
		Collections.sort(data, new UserSortRule());
		for (DirectoryUser ui : data) {
			if (TextUtils.isEmpty(DirectoryUser.getIndexString(ui.name))) {
				if (!indexes.contains('#')) {
					indexes.add('#');

					_groupedUsers.put('#', new ArrayList<SelectedUser>());

				}
				// Each wrapper starts enabled and unselected.
				_groupedUsers.get('#').add(new SelectedUser(ui.id, ui));
				continue;
			}

			// charAt(0) cannot fail here because the empty case was handled and skipped just
			// above.
			Character headChar = DirectoryUser.getIndexString(ui.name).charAt(0);

			if (!indexes.contains(headChar)) {
				indexes.add(headChar);

				_groupedUsers.put(headChar, new ArrayList<SelectedUser>());

			}

			_groupedUsers.get(headChar).add(new SelectedUser(ui.id, ui));
		}

		notifyDataSetChanged();
	}

	public SelectedUser getItem(int section, int position) {
		// Throws IndexOutOfBoundsException if the section or the position is out of range.
		return _groupedUsers.get(indexes.get(section)).get(position);
	};

	public long getItemId(int section, int position) {
		// The id is the position inside the section, so different sections reuse the same ids.
		return position;
	};

	/**
	 * This equals indexes.size(), since every key added to the map is also added to indexes.
	 */
	public int getSectionCount() {
		return _groupedUsers.size();
	};

	public int getCountForSection(int section) {
		return _groupedUsers.get(indexes.get(section)).size();
	}

	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Mark visibility is set only on this branch, when the row view is first created.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.selected_user_list_item, null);

			holder.name = (TextView) convertView.findViewById(R.id.user_name);
			holder.email = (TextView) convertView.findViewById(R.id.user_position);
			holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.avatar);
			holder.mark = (ImageView) convertView.findViewById(R.id.selected_mark);
			holder.markBackground = convertView.findViewById(R.id.selected_mark_background);
			if (isMarkVisible) {
				holder.mark.setVisibility(View.VISIBLE);
				holder.markBackground.setVisibility(View.VISIBLE);
			} else {
				holder.mark.setVisibility(View.GONE);
				holder.markBackground.setVisibility(View.GONE);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SelectedUser userInfo = _groupedUsers.get(indexes.get(section)).get(position);
		holder.name.setText(userInfo.user.name);

		holder.email.setVisibility(View.GONE);
		// The default avatar is set before the load starts, so a recycled row does not keep
		// showing the previous user's portrait.
		holder.avatar.setImageResource(R.drawable.default_avatar);
		holder.mark.setSelected(userInfo.isSelected);
		holder.mark.setEnabled(userInfo.enable);
		// The custom selected background is used only when the row is both selected and enabled;
		// every other state uses the selector drawable.
		if (holder.mark.isSelected() && holder.mark.isEnabled()) {
			holder.markBackground.setBackgroundDrawable(_selectedBackground);
		} else {
			holder.markBackground.setBackgroundResource(R.drawable.selected_user_mark_bg_selector);
		}

		String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(userInfo.user.portraitId,
				7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
		final ViewHolder holder1 = holder;
		// When the load succeeds the bitmap goes into the avatar of the captured holder; on
		// failure the default avatar stays.
		_Lazy_imageLoader.DisplayImage(url, holder.avatar, new OnLoadImageCompleted() {
			@Override
			public void OnLoadImageCompleted(View v, Bitmap bitmap) {
				if (bitmap != null) {
					holder1.avatar.setImageBitmap(bitmap);
				}
			}

			@Override
			public void OnLoadImageFailed() {
			}
		});

		holder.userId = userInfo.user.id;
		holder.portraitId = userInfo.user.portraitId;

		return convertView;
	}
	/**
	 * Affects only rows inflated after this call.
	 */
	public void setMarkIsVisible(boolean isMarkVisible){
		this.isMarkVisible = isMarkVisible;
	}
	
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		LinearLayout layout = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflater.inflate(R.layout.header_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}

		TextView textView = (TextView) layout.findViewById(R.id.textItem);
		textView.setText(String.valueOf(indexes.get(section)));
		// A _mainColorRes of 0 means no colour was given, so R.color.directory is used.
		textView.setTextColor(_mainColorRes != 0 ? _context.getResources().getColor(_mainColorRes) : _context
				.getResources().getColor(R.color.directory));

		return layout;
	}

	// Flat list position, where each section starts with one header row.
	public SelectedUser getUserItem(int position) {
		SelectedUser userInfo = null;
		// Worked example, with section A holding 2 users and section B holding 3 (flat rows: 0 A
		// header, 1-2 A users, 3 B header, 4-6 B users). For position 4, A's size 2 is less than
		// 4, so position becomes 4-2-1=1; B's size 3 is at least 1, so B.get(0) is returned. For
		// position 3, position becomes 0 in B and null is returned for the header. A position past
		// the end falls through and returns null.
		if(position>=0){
			for(Character hc:indexes){
				if(_groupedUsers.get(hc).size()>=position){
					return position>0?_groupedUsers.get(hc).get(position-1):null;
				}
				else{
					position=position-_groupedUsers.get(hc).size()-1;
				}
			}
		}
		return userInfo;
	};

	/**
	 * Returns a flat position in the same layout that getUserItem reads. With A={a0,a1} and
	 * B={b0,...}, the steps go header A→1, a0→2, a1→3, header B→4, and b0 matches at 4. Returns -1
	 * if no user has that id.
	 */
	public int getUserPosition(Guid uid) {
		int position = 0;
		for (Character hc : indexes) {

			position++;
			ArrayList<SelectedUser> uis = _groupedUsers.get(hc);
			for (SelectedUser ui : uis) {
				if (ui.user.id.equals(uid)) {
					return position;
				}

				position++;
			}

		}

		return -1;
	};

	class ViewHolder {
		TextView name;
		TextView email;
		BitmapMemoryImageView avatar;
		ImageView mark;
		Guid userId;
		Guid portraitId;
		View markBackground;
	}

	/**
	 * Returns the flat position of the header row for the section that matches select's first
	 * character. With A holding 2 users, "B" gives 0+2+1=3. An empty select throws on charAt(0).
	 * If there are no sections or no match, the result is -1.
	 */
	public int getIndexPosition(String select) {
		int selection = 0;
		if (indexes.size() > 0) {
			if (select.charAt(0) == indexes.get(0))
				return 0;

			for (Character hc : indexes) {
				if (select.charAt(0) == hc)
					return selection;

				selection = selection + _groupedUsers.get(hc).size() + 1;
			}
		}

		return -1;
	};
	
	/**
	 * If the position is a header row or out of range, no user changes, but the selected users are
	 * still collected and returned. The returned list holds the same SelectedUser objects as the
	 * adapter. Because it walks the HashMap's key set, it follows hash order, not section order.
	 */
	public ArrayList<SelectedUser> setItemSelected(int position,boolean enable){
		ArrayList<SelectedUser> result =new ArrayList<SelectedUser>();
		Set<Character> set =_groupedUsers.keySet();
		SelectedUser user =getUserItem(position);
			if(user!=null){
				user.isSelected=!getUserItem(position).isSelected;
				user.enable=enable;
			}
		
		notifyDataSetChanged();
		
		for(Character s:set){
			ArrayList<SelectedUser> items =_groupedUsers.get(s);
			for(SelectedUser item:items){
				if(item.isSelected){
					result.add(item);
				}
			}
		}
		return result;
	};
}
