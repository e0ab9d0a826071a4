/*
 * Lists users found by a search, showing name, title, mobile number and portrait. setData copies
 * the users into the adapter's own list but sends no change notification. Each row's avatar is
 * tagged with the user id at bind time, and the image callback checks that tag so a late load for
 * a recycled row does not show the wrong face.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;
import java.util.List;

public class UserSearchListAdapter extends BaseAdapter {
	/**
	 * Owned by the adapter; setData copies contents into it instead of keeping the caller's list.
	 */
	private List<DirectoryUser> mUsers = new ArrayList<>();
	private Context mContext;

	public UserSearchListAdapter(Context context) {
		mContext = context;
	}

	public void setData(ArrayList<DirectoryUser> data) {
		mUsers.clear();
		mUsers.addAll(data);
	};

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A convertView that is not a LinearLayout is not reused, and a fresh row is inflated
		// instead.
		if (convertView == null || !(convertView instanceof LinearLayout)) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.user_item, null);

			holder.name = (TextView) convertView.findViewById(R.id.user_name);
			holder.email = (TextView) convertView.findViewById(R.id.user_email);
			holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.user_icon_image_view);
			holder.department = (TextView) convertView.findViewById(R.id.user_department);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Final so the callback can compare this user's id with the tag on the view when the load
		// completes.
		final DirectoryUser userInfo = mUsers.get(position);
		String name = userInfo.name;
		holder.name.setText(name);
		// The title is shown in the email field, and the mobile number in the department field.
		holder.email.setText(userInfo.title);
		holder.department.setText(userInfo.mobile);
		holder.avatar.setImageResource(R.drawable.default_avatar);
		// This tag is the value the load callback compares against userInfo.id.
		holder.avatar.setTag(userInfo.id);

		String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(userInfo.portraitId,
				7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
		BOImageLoader.getInstance().DisplayImage(portraitUrl, holder.avatar, new OnLoadImageCompleted() {
			@Override
			public void OnLoadImageCompleted(View v, Bitmap bitmap) {
				// The view may have been recycled for another user meanwhile.
				Guid userId = (Guid) v.getTag();
				if (userInfo.id.equals(userId)) {
					((ImageView) v).setImageBitmap(bitmap);
				} else {
					((ImageView) v).setImageResource(R.drawable.default_avatar);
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

	class ViewHolder {
		TextView name;
		TextView email;
		TextView department;
		BitmapMemoryImageView avatar;
		Guid userId;
		Guid portraitId;
	}

}
