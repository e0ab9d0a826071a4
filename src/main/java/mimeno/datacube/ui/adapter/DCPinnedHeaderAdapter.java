/*
 * Shows report template participants in a sectioned list with pinned group headers, where each row
 * has a checkbox. Sections follow the order of groupName, and the rows of each section come from
 * groupExternalUsers under that same name, so each name needs a map entry. Toggling a checkbox
 * changes the participant's select flag, updates selectCount and reports unchecked, partly checked
 * or all checked through OnSelectListener, and the caller supplies the groups, the listener and
 * the starting count.
 */
package mimeno.datacube.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.datacube.entity.ReportTemplateParticipant;
import mimeno.datacube.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DCPinnedHeaderAdapter extends PinnedHeaderListSectionedBaseAdapter {

	/**
	 * Status codes sent to OnSelectListener.setSelectStatus by checkSelectCount.
	 */
	public static final int SELECT_STATUS_UN_CHECK = 0;
	public static final int SELECT_STATUS_PART_CHECK = 1;
	public static final int SELECT_STATUS_ALL_CHECK = 2;

	/**
	 * Running count of selected participants, changed only by checkbox taps and setSelectCount; it
	 * is not recalculated from the items' select flags.
	 */
	private int selectCount;
	private Context mContext;
	private LayoutInflater mInflater;
	private List<String> groupName;
	private Map<String, ArrayList<ReportTemplateParticipant>> groupExternalUsers;
	private OnSelectListener listener;

	public interface OnSelectListener {
		void setSelectStatus(int selectStatus);
	}

	private class ViewHolder {
		TextView tvUserName;
		ImageView ivSelect;
		View lineMargin;
	}

	public DCPinnedHeaderAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.groupName = new ArrayList<String>();
		this.groupExternalUsers = new HashMap<String, ArrayList<ReportTemplateParticipant>>();
	}

	@Override
	public Object getItem(int section, int position) {
		return groupExternalUsers.get(groupName.get(section)).get(position);
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		return groupName.size();
	}

	@Override
	public int getCountForSection(int section) {
		return groupExternalUsers.get(groupName.get(section)).size();
	}

	@Override
	public View getItemView(final int section, final int position,
			View convertView, ViewGroup parent) {
		final ReportTemplateParticipant item = groupExternalUsers.get(
				groupName.get(section)).get(position);

		ViewHolder holder;
		// Only a LinearLayout is reused as a row view; any other recycled view is replaced by a
		// newly inflated row layout.
		if (convertView == null || !(convertView instanceof LinearLayout)) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.dc_activity_user_list_child, null);

			holder.tvUserName = (TextView) convertView
					.findViewById(R.id.tvUserName);

			holder.ivSelect = (ImageView) convertView
					.findViewById(R.id.ivSelect);
			holder.lineMargin = (View) convertView
					.findViewById(R.id.lineMargin);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The separator is hidden under the last row of each section.
		if (groupExternalUsers.get(groupName.get(section)).size() == position + 1) {
			holder.lineMargin.setVisibility(View.GONE);
		} else {
			holder.lineMargin.setVisibility(View.VISIBLE);
		}

		if (item.isSelect()) {
			holder.ivSelect.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.dc_check_icon));
		} else {
			holder.ivSelect.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.dc_uncheck_icon));
		}
		// Cleared before the async user lookup so a reused row shows no stale name; a late
		// callback for another participant is ignored.
		holder.tvUserName.setText("");
		holder.tvUserName.setTag(item);
		final ViewHolder viewHolder = holder;
		CollaborationHeart.getDirectoryRepository().getUser(item.getUserId(),
				new DirectoryRepository.OnUserData() {

					@Override
					public void onSuccess(DirectoryUser user,
							boolean fromNetwork) {
						if (viewHolder.tvUserName.getTag() == item) {
							viewHolder.tvUserName.setText(user.name);
						}
					}

					@Override
					public void onFailure() {
						if (viewHolder.tvUserName.getTag() == item) {
							viewHolder.tvUserName.setText("");
						}
					}
				});

		// Flips the participant's selection, adjusts the count by one, reports the new overall
		// status and redraws so the check icons match.
		holder.ivSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.isSelect()) {
					item.setSelect(false);
					selectCount--;
					checkSelectCount();
				} else {
					item.setSelect(true);
					selectCount++;
					checkSelectCount();
				}

				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	/**
	 * Clamps selectCount to between 0 and the total number of participants and reports the status.
	 * With 5 participants, a count of 3 reports partly checked, 5 or more reports all checked, and
	 * 0 or below reports unchecked. The listener is called without a null check, so it must be set
	 * before any checkbox tap.
	 */
	public void checkSelectCount() {
		if (selectCount <= 0) {
			selectCount = 0;
			listener.setSelectStatus(SELECT_STATUS_UN_CHECK);
		} else if (selectCount >= getData().size()) {
			selectCount = getData().size();
			listener.setSelectStatus(SELECT_STATUS_ALL_CHECK);
		} else {
			listener.setSelectStatus(SELECT_STATUS_PART_CHECK);
		}
	}

	/**
	 * Builds a new flat list of all participants in section order on each call; checkSelectCount
	 * may call it twice.
	 */
	public List<ReportTemplateParticipant> getData() {
		List<ReportTemplateParticipant> participants = new ArrayList<ReportTemplateParticipant>();

		for (String item : groupName) {
			participants.addAll(groupExternalUsers.get(item));
		}
		return participants;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		// Any non-null recycled view is reused as a header and only its group name text is reset.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dc_activity_user_list_group,
					null);
		}
		TextView indexView = (TextView) convertView
				.findViewById(R.id.tvGroupName);
		indexView.setText(groupName.get(section));
		return convertView;
	}

	public void setOnSelectListener(OnSelectListener listener) {
		this.listener = listener;
	}

	public List<String> getGroupName() {
		return groupName;
	}

	/**
	 * Neither this setter nor setGroupExternalUsers refreshes the list.
	 */
	public void setGroupName(List<String> groupName) {
		this.groupName = groupName;
	}

	public Map<String, ArrayList<ReportTemplateParticipant>> getGroupExternalUsers() {
		return groupExternalUsers;
	}

	public void setGroupExternalUsers(
			Map<String, ArrayList<ReportTemplateParticipant>> groupExternalUsers) {
		this.groupExternalUsers = groupExternalUsers;
	}

	public int getSelectCount() {
		return selectCount;
	}

	/**
	 * Lets the caller start the count in line with participants that are already selected, because
	 * checkSelectCount works only from this number.
	 */
	public void setSelectCount(int selectCount) {
		this.selectCount = selectCount;
	}
}
