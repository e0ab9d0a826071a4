/*
 * Shows users as fixed-size cells with a name and a square avatar, all sized from one itemWidth
 * computed in the constructor. The portrait is requested at itemWidth pixels on each side. Each
 * cell is itemWidth wide and itemWidth plus 20dp tall, which leaves room for the name below the
 * avatar.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.DensityUtils;
import android.common.Guid;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;

public class SubordinatesAdapter extends BaseAdapter {
	private ArrayList<DirectoryUser> _users = new ArrayList<DirectoryUser>();
	private LayoutInflater _inflater;
	private Context _context;
	/**
	 * Cell and avatar edge in pixels. Example: width 1040 with dp2px(40)=120 gives (120+1040)/4 =
	 * 290, and the integer division drops any remainder.
	 */
	int itemWidth;

	public SubordinatesAdapter(Context context, int width) {
		_inflater = LayoutInflater.from(context);
		itemWidth = (DensityUtils.dp2px(40) + width) / 4;

		_context = context;
	}

	public void setData(ArrayList<DirectoryUser> data) {
		// Stores the caller's list itself rather than a copy.
		_users = data;
		notifyDataSetChanged();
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.subordinates_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.avatar);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DirectoryUser user = _users.get(position);
		holder.name.setText(user.name);

		// New layout params are set on every bind, so recycled cells always get the current
		// itemWidth.
		RelativeLayout.LayoutParams imageparams = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
		holder.avatar.setLayoutParams(imageparams);
		// The default avatar shows until the load finishes, and it stays if the load fails.
		holder.avatar.setImageResource(R.drawable.default_avatar);
		// The portrait is requested at the cell's own pixel size.
		String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId,
				7, itemWidth, itemWidth, "png");

		final ViewHolder holder1 = holder;
		// Uses the shared BOImageLoader instance instead of one passed in.
		BOImageLoader.getInstance().DisplayImage(portraitUrl, holder.avatar, new OnLoadImageCompleted() {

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

		// The height adds 20dp below the square avatar for the name.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(new AbsListView.LayoutParams(itemWidth,
				itemWidth + DensityUtils.dp2px(20)));

		convertView.setLayoutParams(layoutParams);

		holder.userId = user.id;
		holder.portraitId = user.portraitId;

		return convertView;
	}

	class ViewHolder {
		TextView name;
		BitmapMemoryImageView avatar;
		Guid userId;
		Guid portraitId;
	}
}
