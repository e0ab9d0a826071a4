/*
 * Shows a flat list of SelectedUser rows, using the same row layout, mark drawing and avatar
 * loading as the indexed adapter, but with no sections. setData keeps the caller's list rather
 * than copying it, and both setOnSelected overloads flip isSelected on the objects in that list.
 * As a result, toggles here also change any other holder of the same SelectedUser objects, such as
 * the list returned by SelectedIndexUserAdapter.setItemSelected, which shares that adapter's
 * objects.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;

public class SelectedIndexUserResultAdapter extends BaseAdapter {

	/**
	 * Starts as an empty list so getCount returns 0 before setData is called.
	 */
	private ArrayList<SelectedUser> _users = new ArrayList<SelectedUser>();
	private LayoutInflater _inflater;
	private BOImageLoader _Lazy_imageLoader;
	private int _mainColorRes;
	private LayerDrawable _selectedBackground;

	public SelectedIndexUserResultAdapter(Context context, BOImageLoader imageLoader, int mainColorResId,
			LayerDrawable selectedBackground) {
		_inflater = LayoutInflater.from(context);
		_Lazy_imageLoader = imageLoader;
		_mainColorRes = mainColorResId;
		_selectedBackground = selectedBackground;
	}

	public void setData(ArrayList<SelectedUser> data) {
		// Keeps the caller's list itself, so later changes the caller makes to it show up on the
		// next redraw.
		_users = data;
		notifyDataSetChanged();
	}

	public void setOnSelected(int position) {
		// Throws IndexOutOfBoundsException for an out-of-range position.
		_users.get(position).isSelected = !_users.get(position).isSelected;
		notifyDataSetChanged();
	}

	/**
	 * Flips every entry whose user id matches. A null id changes nothing and sends no
	 * notification.
	 */
	public void setOnSelected(Guid userId) {
		if (userId != null) {
			for (int i = 0; i < _users.size(); i++) {
				if (_users.get(i).user.id.equals(userId))
					_users.get(i).isSelected = !_users.get(i).isSelected;
			}

			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return _users.size();
	}

	@Override
	public SelectedUser getItem(int position) {
		return _users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Mark visibility is never set here, so it stays as the layout defines it.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.selected_user_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.user_name);
			holder.email = (TextView) convertView.findViewById(R.id.user_position);
			holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.avatar);
			holder.mark = (ImageView) convertView.findViewById(R.id.selected_mark);
			holder.markBackground = convertView.findViewById(R.id.selected_mark_background);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SelectedUser userInfo = _users.get(position);
		holder.name.setText(userInfo.user.name);
		holder.email.setVisibility(View.GONE);
		// Reset first so a recycled row does not show the previous user's portrait while the new
		// one loads.
		holder.avatar.setImageResource(R.drawable.default_avatar);
		holder.mark.setSelected(userInfo.isSelected);
		holder.mark.setEnabled(userInfo.enable);

		// Uses the custom background only when the row is both selected and enabled.
		if (holder.mark.isSelected() && holder.mark.isEnabled()) {
			holder.markBackground.setBackgroundDrawable(_selectedBackground);
		} else {
			holder.markBackground.setBackgroundResource(R.drawable.selected_user_mark_bg_selector);
		}

		String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(userInfo.user.portraitId,
				7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
		final ViewHolder holder1 = holder;
		// On success the bitmap goes into the captured holder's avatar; on failure the default
		// avatar stays.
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

	class ViewHolder {
		TextView name;
		TextView email;
		BitmapMemoryImageView avatar;
		ImageView mark;
		Guid userId;
		Guid portraitId;
		View markBackground;
	}
}
