/*
 * Shows a flat, unsectioned list of external users, such as search results. Each row is bound the
 * same way as in ExternalUserAdapter: name, company name from the JSON "Name" field, and an async
 * portrait that is only applied if the row still shows the same user.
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
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalUserSearchListAdapter extends BaseAdapter {

	/**
	 * Owned by the adapter; setData copies entries into it rather than keeping the caller's list.
	 */
	private ArrayList<DirectoryExternalUser> allUsers;

	private Context mContext;

	public ExternalUserSearchListAdapter(Context context) {
		this.mContext = context;
		allUsers = new ArrayList<DirectoryExternalUser>();
	}

	/**
	 * Later changes to the caller's list do not affect this one, and this method does not call
	 * notifyDataSetChanged itself.
	 */
	public void setData(ArrayList<DirectoryExternalUser> allUsers) {
		this.allUsers.clear();
		this.allUsers.addAll(allUsers);
	}

	@Override
	public int getCount() {
		return allUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return allUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		final ExternalUserSearchListAdapter.ViewHolder holder;
		// Only LinearLayout views are recycled; anything else causes a fresh user_item row with a
		// new holder tag.
		if (convertView == null || !(convertView instanceof LinearLayout)) {
			holder = new ExternalUserSearchListAdapter.ViewHolder();
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.user_item, null);
			holder.name = (TextView) view.findViewById(R.id.user_name);
			holder.companyName = (TextView) view.findViewById(R.id.user_email);
			holder.avatar = (BitmapMemoryImageView) view.findViewById(R.id.user_icon_image_view);
			holder.department = (TextView) view.findViewById(R.id.user_department);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ExternalUserSearchListAdapter.ViewHolder) view.getTag();
		}

		final DirectoryExternalUser externalUser = allUsers.get(position);
		try {
			holder.name.setText(externalUser.name);
			
			// If externalCorporation is not valid JSON the company text is cleared.
			JSONObject jsonObject = new JSONObject(externalUser.externalCorporation);
			holder.companyName.setText(jsonObject.optString("Name"));
		} catch (JSONException e) {
			holder.companyName.setText("");
			e.printStackTrace();
		}
		// The default avatar is set and the row is tagged with the user id before the load, so a
		// late callback for a recycled row can be detected.
		holder.avatar.setImageResource(R.drawable.default_avatar);
		holder.avatar.setTag(externalUser.id);
		String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(externalUser.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS,
				"png");
		BOImageLoader.getInstance().DisplayImage(portraitUrl, holder.avatar, new OnLoadImageCompleted() {
			@Override
			public void OnLoadImageCompleted(View view, Bitmap img) {
				Guid id = (Guid) view.getTag();
				// A mismatch means the row now belongs to a different user, so the default avatar
				// stays instead of the stale bitmap.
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

		// Filled on every bind, so a recycled holder always refers to the user currently shown.
		holder.userId = externalUser.id;
		holder.portraitId = externalUser.portraitId;

		return view;
	}

	private class ViewHolder {
		TextView name;
		TextView companyName;
		TextView department;
		BitmapMemoryImageView avatar;

		Guid userId;
		Guid portraitId;
	}

}
