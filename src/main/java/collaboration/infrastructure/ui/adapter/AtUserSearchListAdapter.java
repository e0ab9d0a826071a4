/*
 * Feeds a list of SelectedUser rows showing name, title, avatar and a selection mark. setData
 * copies the given users into the adapter's own list. getView inflates a row only when no recycled
 * view is offered, and keeps its child views in a ViewHolder stored as the view's tag. The mark is
 * shown only in MULITI check mode. Its background is one shared filled circle when the user is
 * both selected and enabled.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.DensityUtils;
import android.common.Guid;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.AtPickUserActivity;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.ImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;
import java.util.List;

public class AtUserSearchListAdapter extends BaseAdapter
{

	/**
	 * Fixed at construction; getView reads it only when inflating a new row, so recycled rows keep
	 * the mark visibility they were inflated with.
	 */
	private AtPickUserActivity.CheckType	checkType;
	private Context							mContext;
	private int								mSelectedBackgroundColorId;
	private LayerDrawable					_selectedBackground;
	/**
	 * Owned by the adapter: setData clears it and adds the caller's elements rather than keeping
	 * the caller's list.
	 */
	private List<SelectedUser>				mUsers	= new ArrayList<SelectedUser>();

	/**
	 * Does not notify the list; callers need to call notifyDataSetChanged afterwards for rows to
	 * refresh. Passing null throws from addAll.
	 */
	public void setData(ArrayList<SelectedUser> users)
	{
		mUsers.clear();
		mUsers.addAll(users);
	}

	public AtUserSearchListAdapter(Context context, AtPickUserActivity.CheckType checkType, int selectedBackgroundColorId)
	{
		mContext = context;
		this.checkType = checkType;
		mSelectedBackgroundColorId = selectedBackgroundColorId;
		// Must run after mContext and mSelectedBackgroundColorId are set, since it resolves the
		// color through the context's resources.
		initSelectBackground();
	}

	private void initSelectBackground()
	{

		// The circle is 20 dp square; one instance is built here and reused as the background of
		// every selected row.
		int width = DensityUtils.dp2px(20);
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.setIntrinsicHeight(width);
		circle.setIntrinsicWidth(width);
		circle.setBounds(new Rect(0, 0, width, width));
		circle.getPaint().setColor(mContext.getResources().getColor(mSelectedBackgroundColorId));

		Drawable[] layers = new Drawable[] { circle };
		_selectedBackground = new LayerDrawable(layers);
	}

	@Override
	public int getCount()
	{
		return mUsers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// create holder during first run
		if (convertView == null)
		{
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.selected_user_list_item, null);

			holder.name = (TextView) convertView.findViewById(R.id.user_name);

			holder.mTextViewEmotion = (TextView) convertView.findViewById(R.id.user_position);
			holder.mTextViewPosition = (TextView) convertView.findViewById(R.id.user_email);

			holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.avatar);

			holder.mark = (ImageView) convertView.findViewById(R.id.selected_mark);
			holder.markBackground = convertView.findViewById(R.id.selected_mark_background);
			if (checkType == AtPickUserActivity.CheckType.MULITI)
			{
				holder.mark.setVisibility(View.VISIBLE);
				holder.markBackground.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.mark.setVisibility(View.GONE);
				holder.markBackground.setVisibility(View.GONE);
			}
			convertView.setTag(holder);
		}
		else
		{
			// recycle holder
			holder = (ViewHolder) convertView.getTag();
		}

		SelectedUser userInfo=mUsers.get(position);

		holder.name.setText(userInfo.user.name);
		// The view looked up as user_position is always hidden; the user's title goes into the one
		// looked up as user_email.
		holder.mTextViewEmotion.setVisibility(View.GONE);
		holder.mTextViewPosition.setVisibility(View.VISIBLE);
		holder.mTextViewPosition.setText(userInfo.user.title);
		// Reset to the default avatar first so a recycled row never shows the previous user's
		// portrait while the new one loads.
		holder.avatar.setImageResource(R.drawable.default_avatar);

		holder.mark.setSelected(userInfo.isSelected);
		holder.mark.setEnabled(userInfo.enable);
		// Both states were just set from the user, so the filled circle appears only for entries
		// that are selected and enabled; all others get the selector resource.
		if (holder.mark.isSelected() && holder.mark.isEnabled())
		{
			holder.markBackground.setBackgroundDrawable(_selectedBackground);
		}
		else
		{
			holder.markBackground.setBackgroundResource(R.drawable.selected_user_mark_bg_selector);
		}

		// Builds the portrait URL from the user's portraitId at the small square portrait size in
		// png format.
		String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(userInfo.user.portraitId, 7,
				Constants.portraitSizeS, Constants.portraitSizeS, "png");
		
		ImageLoader.getInstance().DisplayImage(url,  holder.avatar);

		// Records which user the row currently shows; rewritten on every bind.
		holder.userId = userInfo.user.id;
		holder.portraitId = userInfo.user.portraitId;
		return convertView;
	}

	class ViewHolder
	{
		TextView				name;
		BitmapMemoryImageView	avatar;
		ImageView				mark;
		View					markBackground;
		TextView				mTextViewPosition;
		TextView				mTextViewEmotion;
		Guid					userId;
		Guid					portraitId;
	}

}
