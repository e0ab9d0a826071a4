/*
 * Feeds a drag-sort list whose rows follow a fixed layout: a divider at position 0, one row per
 * department, a second divider at departmentList.size()+1, then one row per user.
 * setOrganizationData supplies all lists at once and refreshes the view. getView picks the row
 * layout from that position arithmetic. drop reorders arrayDirectoryOrganizations or arrayUsers in
 * place, and the two getters return those same lists so callers can read the order the user chose.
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
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class EditDepartmentSortAdapter extends BaseAdapter implements DragSortListView.DropListener {

	/**
	 * One key per visible row, dividers included, so its size is the row count; groupKey holds the
	 * keys that mark divider rows.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	private ArrayList<String> groupKey = new ArrayList<String>();
	private ArrayList<String> departmentList = new ArrayList<String>();
	private ArrayList<DirectoryOrganization> arrayDirectoryOrganizations = new ArrayList<DirectoryOrganization>();
	private ArrayList<DirectoryUser> arrayUsers = new ArrayList<DirectoryUser>();
	/**
	 * Replaced with a new holder on every non-divider getView call, so it only ever refers to the
	 * most recently built row.
	 */
	private ViewHolder holder;
	private Context mContext;
	private List<String> contactCategory;
	/**
	 * Overwritten each time a user row is built, which is why getView copies the id into a final
	 * local before the async image callback.
	 */
	private DirectoryUser user;
	
	public EditDepartmentSortAdapter(Context context) {
		mContext = context;
		// Must run after mContext is assigned, because getContactCategory reads string resources
		// through it.
		contactCategory = getContactCategory();

	}
	public void setOrganizationData(ArrayList<String> list,ArrayList<String> groupKey, ArrayList<String> departList, ArrayList<DirectoryOrganization> arrayOrgs, ArrayList<DirectoryUser> arrayUsers) {
		this.list = list;
		this.groupKey = groupKey;
		this.departmentList = departList;
		this.arrayDirectoryOrganizations = arrayOrgs;
		this.arrayUsers = arrayUsers;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Whether a row is a divider is decided by its key being in groupKey, not by its position.
		if (this.groupKey.contains(this.list.get(position))) {
			// With no organizations, the divider at position 0 uses a separate layout.
			if(this.arrayDirectoryOrganizations.size()==0 && position==0)
			{
				view = LayoutInflater.from(mContext).inflate(R.layout.edit_department_list_view_divider_no_sub_organization_sort, null);
				view.setEnabled(false);
			}else
			{
				view = LayoutInflater.from(mContext).inflate(R.layout.deit_deaprtment_list_view_divider, null);
				view.setEnabled(false);
			}
		} else {
			view = LayoutInflater.from(mContext).inflate(R.layout.department_sort_item, null);
			holder = new ViewHolder();
			// A non-divider key at either divider position gets a blank sort item with no holder
			// data bound.
			if(position == 0 || position == this.departmentList.size()+1)
				return view;
			else if (position < this.departmentList.size()+1)
			{
				view.findViewById(R.id.relativeLayout_department).setVisibility(View.VISIBLE);
				view.findViewById(R.id.linearLayout_user).setVisibility(View.GONE);
				holder.departmentName = (TextView) view.findViewById(R.id.text_departmentName);  
				view.setTag(holder);
				// Row positions use departmentList for bounds but arrayDirectoryOrganizations for
				// names, so the latter must have an entry for each department row; position 1
				// reads index 0.
				String departmentName = this.arrayDirectoryOrganizations.get(position - 1).name;
				holder.departmentName.setText(departmentName);
			}
			else
			{
				view.findViewById(R.id.relativeLayout_department).setVisibility(View.GONE);
				view.findViewById(R.id.linearLayout_user).setVisibility(View.VISIBLE);
				holder.userIconImageView = (BitmapMemoryImageView) view.findViewById(R.id.user_icon_image_view);
				holder.userName = (TextView) view.findViewById(R.id.user_name);
				holder.userPost = (TextView) view.findViewById(R.id.user_post);
				view.setTag(holder);
				
				holder.userIconImageView.setImageResource(R.drawable.default_avatar);
				// User index is the position minus the departments and both dividers; with 3
				// departments, position 5 gives index 0.
				user = arrayUsers.get(position - this.departmentList.size() - 2);
				// The tag lets the image callback check that this view still shows the same user
				// when the load finishes.
				holder.userIconImageView.setTag(user.id);
				final Guid userId = user.id;
				String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId,
						7,
						Constants.portraitSizeS, Constants.portraitSizeS, "png");
				BOImageLoader.getInstance().DisplayImage(portraitUrl, holder.userIconImageView, new OnLoadImageCompleted() {
					@Override
					public void OnLoadImageCompleted(View view, Bitmap img) {
						Guid id = (Guid) view.getTag();
						// This compares against the id of the user bound to this row.
						if (userId.equals(id)) {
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
				holder.userName.setText(user.name);
				holder.userPost.setText(user.position);
			}
		}
		return view;
	}

	@Override
	public void drop(int from, int to) {
		// Only a source inside the department block (1 to departmentList.size()) moves an
		// organization.
		if(from > 0 && from < this.departmentList.size()+1)
		{
			// Drops onto a divider, into the user block, or onto the same row are ignored; with 3
			// departments, drop(1, 3) moves index 0 to index 2.
			if(to < this.departmentList.size()+1 && from!=to && to > 0)
			{
				DirectoryOrganization organization = this.arrayDirectoryOrganizations.remove(from - 1);
				this.arrayDirectoryOrganizations.add(to - 1,organization);
				notifyDataSetChanged();
			}
		}else
		{
			// Both ends must be in the user block; anything else, including a drag from a divider,
			// changes nothing.
			if(from > this.departmentList.size()+1 && to > this.departmentList.size()+1)
			{
				DirectoryUser user = this.arrayUsers.remove(from - this.departmentList.size()-2);
				
				// Remove-then-insert shifts later entries; with 3 departments, drop(5, 7) moves
				// user index 0 to index 2.
				this.arrayUsers.add(to - this.departmentList.size()-2,user);
				notifyDataSetChanged();
			}
		}
		
	}
	public int getDivPosition()
	{
		// Returns the total row count, dividers included, the same value as getCount.
		return this.list.size();
	}

	/**
	 * Item rows fill either departmentName or the three user fields, depending on the row type.
	 */
	class ViewHolder {
		TextView departmentName;
		ImageView userIconImageView;
		TextView userName;
		TextView userPost;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they change whenever drop reorders rows.
		return position;
	}

	/**
	 * 通信录类型（部门、用户）
	 */
	public List<String> getContactCategory() {
		// Two labels, department then member, read from string resources.
		List<String> list = new ArrayList<String>();
		list.add(mContext.getString(R.string.department));
		list.add(mContext.getString(R.string.member));
		return list;
	}
	
	public ArrayList<DirectoryUser> getArrayUsers()
	{
		// Returns the live list that drop reorders, not a copy.
		return this.arrayUsers;
	}
	public ArrayList<DirectoryOrganization> getArrayDirectoryOrganizations()
	{
		return this.arrayDirectoryOrganizations;
	}
}
