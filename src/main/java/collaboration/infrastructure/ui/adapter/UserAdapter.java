/*
 * Lists users with name, email, title and portrait. The constructor keeps the caller's list
 * itself, so setData later clears and refills that same list. setData sends no change
 * notification, so the caller must call notifyDataSetChanged for the list to redraw.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter {
	/**
	 * The field initializer runs before this body, so the empty list is replaced here by
	 * userInfos.
	 */
	public UserAdapter(Context context, LayoutInflater layoutInflater, ArrayList<DirectoryUser> userInfos, int width) {
		_inflater = layoutInflater;
		_users = userInfos;
		_width = width;
		_context = context;
	}

	private ArrayList<DirectoryUser> _users = new ArrayList<DirectoryUser>();
	private LayoutInflater _inflater;
	int _width;
	Context _context;

	public void setData(ArrayList<DirectoryUser> data) {
		// Without this check, clear() would empty data too, since it is the same list, and addAll
		// would then add nothing.
		if (data == _users) {
			return;
		}
		// This mutates the list passed to the constructor, so the caller sees its contents
		// replaced.
		_users.clear();
		_users.addAll(data);
	}

	@Override
	public int getCount() {
		return _users.size();
	}

	@Override
	public DirectoryUser getItem(int position) {
		return _users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.user_item, null);
			holder.userName = (TextView) convertView.findViewById(R.id.user_name);
			holder.userDepartment = (TextView) convertView.findViewById(R.id.user_department);
			holder.userEmail = (TextView) convertView.findViewById(R.id.user_email);
			holder.userIcon = (BitmapMemoryImageView) convertView.findViewById(R.id.user_icon_image_view);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DirectoryUser userInfo = _users.get(position);

		holder.userName.setText(userInfo.name);
		// The email goes in the email field, and the title goes in the department field.
		holder.userEmail.setText(userInfo.email);
		holder.userDepartment.setText(userInfo.title);
		// The default avatar shows until the loader replaces it.
		holder.userIcon.setImageResource(R.drawable.default_avatar);

		String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(userInfo.portraitId,
				7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
		// This overload takes no callback, so the loader sets the image into the view itself.
		BOImageLoader.getInstance().DisplayImage(portraitUrl, holder.userIcon);

		holder.userId = userInfo.id;
		holder.portraitId = userInfo.portraitId;
		return convertView;
	}

	class ViewHolder {
		TextView userName;
		TextView userEmail;
		TextView userDepartment;
		BitmapMemoryImageView userIcon;
		Guid userId;
		Guid portraitId;
	}
}
