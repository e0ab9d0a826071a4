/*
 * Shows a department's direct sub-departments and its members as a sectioned list of swipeable
 * rows. setOrganizationData keeps the three lists and rebuilds up to two sections, departments
 * first and users second. It leaves out any section whose list is empty and maps each section's
 * Group to its list in childMap. Section counts come from childMap, while getItemData,
 * generateView, fillValues and the header switch on the section's groupKey and read the lists
 * directly. generateView inflates a row and tags it with a holder; fillValues reads that holder
 * back to bind data and attach button handlers, which forward the row position to optional
 * listeners.
 */
package collaboration.infrastructure.ui.adapter;

import android.app.Activity;
import android.common.Guid;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryOrganizationsStatistics;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;

import com.editswipe.SwipeLayout;
import com.editswipe.adapters.BaseSwipeAdapter;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class EditDepartmentAdapter extends BaseSwipeAdapter
{
	/**
	 * Section keys: GROUP_1 marks the department section, GROUP_2 the user section; they are not
	 * section indexes.
	 */
	private static final int                               GROUP_1 = 1;
	private static final int                               GROUP_2 = 2;
	                                                       
	private ArrayList<Group>                               groupList;                                           // 二级列表分组
	private HashMap<Group, Object>                         childMap;                                            // 二级列表子项内容
	                                                       
	private ButtonEditUserDetailClickListener              buttonEditUserDetailClickListener;
	private ButtonDeleteDepartmentClickListener            buttonDeleteDepartmentClickListener;
	private ButtonMoveDepartmentClickListener              buttonMoveDepartmentClickListener;
	private ButtonMoveUserClickListener                    buttonMoveUserClickListener;
	                                                       
	private SwipeLayout                                    swipeLayout;                                         //滑动控件
	                                                       
	/**
	 * Shared field that generateView overwrites with each new row before returning it; fillValues
	 * uses its own parameter of the same name instead.
	 */
	private View                                           convertView;
	                                                       
	private Activity                                       mContext;
	                                                       
	/**
	 * Read by index alongside arrayDirectoryOrganizations, so entry n is taken as the statistics
	 * of department n.
	 */
	private ArrayList<DirectoryOrganizationsStatistics>    arrayDirectoryOrganizationsStatisticses;
	private ArrayList<DirectoryOrganization>               arrayDirectoryOrganizations;
	private ArrayList<DirectoryUser>                       arrayUsers;
	                                                       
	public EditDepartmentAdapter(Activity context)
	{
		groupList = new ArrayList<EditDepartmentAdapter.Group>();
		childMap = new HashMap<EditDepartmentAdapter.Group, Object>();
		arrayDirectoryOrganizationsStatisticses = new ArrayList<DirectoryOrganizationsStatistics>();
		arrayDirectoryOrganizations = new ArrayList<DirectoryOrganization>();
		arrayUsers = new ArrayList<DirectoryUser>();
		mContext = context;
	}
	
	/**
	 * 直属子部门及部门下人员信息
	 */
	public void setOrganizationData(ArrayList<DirectoryOrganizationsStatistics> arrayDirectoryOrganizationsStatisticses,
	        ArrayList<DirectoryOrganization> arrayDirectoryOrganizations, ArrayList<DirectoryUser> arrayUsers)
	{
		// The caller's lists are kept by reference, not copied; the organization and user lists
		// must not be null since their sizes are read below.
		this.arrayDirectoryOrganizationsStatisticses = arrayDirectoryOrganizationsStatisticses;
		this.arrayDirectoryOrganizations = arrayDirectoryOrganizations;
		this.arrayUsers = arrayUsers;
		
		Group group1 = new Group();
		group1.groupKey = GROUP_1;
		group1.layoutId = R.id.swipeLayout_department_Department;
		Group group2 = new Group();
		group2.groupKey = GROUP_2;
		group2.layoutId = R.id.swipeLayout_user_Department;
		
		// Groups and mappings from a previous call are dropped so sections never accumulate across
		// reloads.
		groupList.clear();
		childMap.clear();
		
		// With no departments and no users the adapter ends with zero sections.
		if (arrayDirectoryOrganizations.size() == 0 && arrayUsers.size() == 0)
		{
			notifyDatasetChanged();
			return;
		}
		// Example: 0 departments and 3 users gives one section, and section 0 is then the user
		// section; with both lists non-empty, section 0 is departments and section 1 is users.
		if (arrayDirectoryOrganizations.size() == 0 && arrayUsers.size() != 0)
		{
			groupList.add(group2);
			childMap.put(group2, arrayUsers);
		}
		else if (arrayDirectoryOrganizations.size() != 0 && arrayUsers.size() == 0)
		{
			groupList.add(group1);
			childMap.put(group1, arrayDirectoryOrganizations);
		}
		else
		{
			groupList.add(group1);
			groupList.add(group2);
			childMap.put(group1, arrayDirectoryOrganizations);
			childMap.put(group2, arrayUsers);
		}
		notifyDatasetChanged();
	}
	
	@Override
	public Object getItemData(int section, int i)
	{
		// A negative index yields null.
		if (i < 0)
		{
			return null;
		}
		
		// Switches on the key rather than the section index because which list a section index
		// refers to depends on which lists were empty.
		switch (groupList.get(section).groupKey)
		{
			case GROUP_1:
				if (arrayDirectoryOrganizations.size() > i)
				{
					return arrayDirectoryOrganizations.get(i);
				}
			case GROUP_2:
				if (arrayUsers.size() > i)
				{
					return arrayUsers.get(i);
				}
				break;
		}
		return null;
	}
	
	@Override
	public int getSwipeLayoutResourceId(int section, int i)
	{
		// The id recorded for the section's Group in setOrganizationData.
		return groupList.get(section).layoutId;
	}
	
	@Override
	public View generateView(int section, int i, ViewGroup viewGroup)
	{
		View v = null;
		switch (groupList.get(section).groupKey)
		{
			case GROUP_1:
			{
				// Returns null without inflating when the section's list is empty.
				if (arrayDirectoryOrganizations.size() == 0)
				{
					return null;
				}
				// A new holder and row are created on every call; the holder becomes the row's tag
				// so fillValues can reach the child views without looking them up again.
				DepartmentViewHolder departmentHolder = new DepartmentViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.company_department_item, null);
				departmentHolder.departmentName = (TextView) convertView.findViewById(R.id.text_departmentName);
				departmentHolder.departmentUserCount = (TextView) convertView.findViewById(R.id.text_departmentMemberCount);
				departmentHolder.button_delete = (Button) convertView.findViewById(R.id.button_delete);
				departmentHolder.button_move = (Button) convertView.findViewById(R.id.button_move);
				convertView.setTag(departmentHolder);
				v = convertView;
			}
				break;
			case GROUP_2:
				if (arrayUsers.size() == 0)
				{
					return null;
				}
				UserViewHolder userHolder = new UserViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.company_user_item, null);
				userHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
				userHolder.userPost = (TextView) convertView.findViewById(R.id.user_post);
				userHolder.userIconImageView = (ImageView) convertView.findViewById(R.id.user_icon_image_view);
				userHolder.button_move = (Button) convertView.findViewById(R.id.button_move);
				userHolder.button_edit_user_content = (Button) convertView.findViewById(R.id.button_edit_user_content);
				convertView.setTag(userHolder);
				v = convertView;
				break;
		}
		return v;
	}
	
	@Override
	public void fillValues(int section, final int position, final View convertView)
	{
		Object object = convertView.getTag();
		switch (groupList.get(section).groupKey)
		{
			case GROUP_1: // 部门类型
			{
				// Returns when the row's tag is not a department holder, so a view built for the
				// other section is left unbound.
				if (convertView == null || !(object instanceof DepartmentViewHolder))
				{
					return;
				}
				DepartmentViewHolder departmentHolder = null;
				departmentHolder = (DepartmentViewHolder) object;
				// Name, count and buttons are set only when the department entry is non-null and
				// statistics exist; the count is the statistics entry at the same position,
				// formatted into the R.string.ren pattern with MessageFormat.
				if (arrayDirectoryOrganizations.get(position) != null && arrayDirectoryOrganizationsStatisticses.size() != 0)
				{
					departmentHolder.departmentName.setText(arrayDirectoryOrganizations.get(position).name);
					departmentHolder.departmentUserCount.setText(MessageFormat.format(mContext.getString(R.string.ren), arrayDirectoryOrganizationsStatisticses.get(
					        position).userCount));
					departmentHolder.button_move.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							// Clicks that Utils.isFastDoubleClick reports as too quick are
							// ignored; otherwise the row, which must be a SwipeLayout, is closed
							// before the listener hears of it.
							if (!Utils.isFastDoubleClick())
							{
								
								((SwipeLayout) convertView).close();
								// With no listener registered the click only closes the row.
								if (buttonMoveDepartmentClickListener != null)
								{
									buttonMoveDepartmentClickListener.didMoveDepartmentClicked(v, position);
								}
							}
							
						}
					});
					departmentHolder.button_delete.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							if (!Utils.isFastDoubleClick())
							{
								
								((SwipeLayout) convertView).close();
								if (buttonDeleteDepartmentClickListener != null)
								{
									buttonDeleteDepartmentClickListener.didButtonDeleteDepartmentClicked(v, position);
								}
							}
						}
					});
				}
			}
				break;
			case GROUP_2: // 人员信息类型
			{
				// Same guard as the department case, for user holders.
				if (convertView == null || !(object instanceof UserViewHolder))
				{
					return;
				}
				UserViewHolder userHolder = null;
				userHolder = (UserViewHolder) object;
				
				final DirectoryUser user = arrayUsers.get(position);
				userHolder.userName.setText(user.name);
				userHolder.userPost.setText(user.title);
				// The default avatar shows until the loader delivers a portrait, and stays if
				// loading fails, since the failure callback does nothing.
				userHolder.userIconImageView.setImageResource(R.drawable.default_avatar);
				
				// The tag records which user the image view belongs to at this bind, so the load
				// callback can tell whether the view has since been rebound to another user.
				userHolder.userIconImageView.setTag(user.id);
				String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
				BOImageLoader.getInstance().DisplayImage(portraitUrl, userHolder.userIconImageView, new OnLoadImageCompleted()
				{
					
					@Override
					public void OnLoadImageFailed()
					{
						
					}
					
					@Override
					public void OnLoadImageCompleted(View view, Bitmap bitmap)
					{
						// Compares the view's current tag with the user captured for this load; a
						// match shows the bitmap, a mismatch sets the default avatar instead of
						// this user's portrait.
						Guid userId = (Guid) view.getTag();
						if (user.id.equals(userId))
						{
							((ImageView) view).setImageBitmap(bitmap);
						}
						else
						{
							((ImageView) view).setImageResource(R.drawable.default_avatar);
						}
					}
				});
				userHolder.button_move.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						if (!Utils.isFastDoubleClick())
						{
							
							((SwipeLayout) convertView).close();
							if (buttonMoveUserClickListener != null)
							{
								buttonMoveUserClickListener.didMoveUserClicked(v, position);
							}
						}
					}
				});
				// Unlike the other buttons, this one skips the double-click check, does not close
				// the row and reports only the position.
				userHolder.button_edit_user_content.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						if (buttonEditUserDetailClickListener != null)
						{
							buttonEditUserDetailClickListener.didButtonEditUserDetailClickListener(position);
						}
					}
				});
			}
				break;
			default:
				break;
		}
	}
	
	/**
	 * 二级列表子项点击事件接口--修改联系人信息
	 */
	public interface ButtonEditUserDetailClickListener
	{
		public void didButtonEditUserDetailClickListener(int position);
	}
	
	public void setButtonEditUserDetailClickListener(ButtonEditUserDetailClickListener buttonEditUserClick)
	{
		this.buttonEditUserDetailClickListener = buttonEditUserClick;
	}
	
	// 联系人列表
	class UserViewHolder
	{
		TextView  userName;
		TextView  userPost;
		ImageView userIconImageView;
		Button    button_edit_user_content;
		Button    button_move;
	}
	
	/**
	 * 删除部门接口
	 */
	public interface ButtonDeleteDepartmentClickListener
	{
		public void didButtonDeleteDepartmentClicked(View view, int position);
	}
	
	/**
	 * 移动部门接口
	 */
	public interface ButtonMoveDepartmentClickListener
	{
		public void didMoveDepartmentClicked(View view, int position);
	}
	
	/**
	 * 移动人员接口
	 */
	public interface ButtonMoveUserClickListener
	{
		public void didMoveUserClicked(View view, int position);
	}
	
	/**
	 * 删除部门设置
	 */
	public void setButtonDeleteDepartmentClickListener(ButtonDeleteDepartmentClickListener buttonDeleteClick)
	{
		this.buttonDeleteDepartmentClickListener = buttonDeleteClick;
	}
	
	/**
	 * 移动部门设置
	 */
	public void setButtonMoveDepartmentClickListener(ButtonMoveDepartmentClickListener buttonMoveClick)
	{
		this.buttonMoveDepartmentClickListener = buttonMoveClick;
	}
	
	/**
	 * 移动人员设置
	 */
	public void setButtonMoveUserClickListener(ButtonMoveUserClickListener buttonMoveClick)
	{
		this.buttonMoveUserClickListener = buttonMoveClick;
	}
	
	// 部门字段
	class DepartmentViewHolder
	{
		TextView departmentName;
		TextView departmentUserCount;
		Button   button_delete;
		Button   button_move;
	}
	
	/**
	 * Has no equals or hashCode override, so childMap finds a section only through the same Group
	 * instance stored in groupList.
	 */
	public class Group
	{
		public int groupKey;
		public int layoutId;
	}
	
	@Override
	public Object getItem(int section, int position)
	{
		return swipeLayout;
	}
	
	@Override
	public long getItemId(int section, int position)
	{
		return 0;
	}
	
	@Override
	public int getSectionCount()
	{
		return groupList.size();
	}
	
	@Override
	public int getCountForSection(int i)
	{
		// The cast holds because setOrganizationData puts only ArrayLists into childMap; a section
		// index outside groupList throws.
		return ((ArrayList<?>) childMap.get(groupList.get(i))).size();
	}
	
	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup viewGroup)
	{
		View v = null;
		// Both sections use the same divider layout as their header; an empty list yields no
		// header.
		switch (groupList.get(section).groupKey)
		{
			case GROUP_1:
				if (arrayDirectoryOrganizations.size() == 0)
				{
					return null;
				}
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.deit_deaprtment_list_view_divider,
				        null);
				break;
			case GROUP_2:
				if (arrayUsers.size() == 0)
				{
					return null;
				}
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.deit_deaprtment_list_view_divider,
				        null);
				break;
		}
		return v;
	}
	
	@Override
	public boolean isEnabled(int groupPosition)
	{
		return super.isEnabled(groupPosition);
	}
	
}
