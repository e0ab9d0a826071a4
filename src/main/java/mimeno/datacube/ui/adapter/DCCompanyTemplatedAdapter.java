/*
 * Shows report templates in a swipeable list: each row shows the template name, its creator's name
 * (looked up asynchronously from the directory) and a public or non-public marker, and has copy
 * and delete buttons. generateView inflates a row and attaches a ViewHolder as its tag, and
 * fillValues reads that tag to bind the row for a position. Row, copy and delete clicks close
 * every open swipe row and then go to the OnSwipeLayoutListener. Admin status or being the creator
 * decides whether the delete button shows, and the helper methods add, remove or replace entries
 * in the shared dataList.
 */
package mimeno.datacube.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mimeno.datacube.entity.Report;
import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.enums.ReportTemplateVisibility;
import mimeno.datacube.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DCCompanyTemplatedAdapter extends BaseSwipeAdapter {

	/**
	 * Backing list for every row; null counts as empty for getCount and getItemGuid, but
	 * fillValues and replace index into it directly.
	 */
	private List<ReportTemplate> dataList;
	/**
	 * When true, checkEditPermit grants delete rights on every template, not only on the user's
	 * own.
	 */
	private boolean isAdmin = false;

	private Context mContext;
	private OnSwipeLayoutListener listener;

	/**
	 * Receives row actions; each callback gets the bound position and template after the open
	 * swipe rows have been closed.
	 */
	public interface OnSwipeLayoutListener {
		void onShowReportClicked(int position, ReportTemplate data);

		void onCopyReportClicked(int position, ReportTemplate data);

		void onDeleteReportClicked(int position, ReportTemplate data);

		void setPublic(ReportTemplate data);
	}

	private Guid userId;

	/**
	 * Cached child views of one inflated row, created once in generateView and reused through the
	 * view tag.
	 */
	private class ViewHolder {
		SwipeLayout swipeLayout;
		RelativeLayout itemLayout;
		LinearLayout llPublic;
		Button copyView;
		Button deleteView;

		TextView tvFormName;
		TextView tvCreateorName;
		ImageView ivPublic;
		TextView tvPublic;

		private ViewHolder(View view, int position) {
			swipeLayout = (SwipeLayout) view
					.findViewById(getSwipeLayoutResourceId(position));
			itemLayout = (RelativeLayout) view.findViewById(R.id.rlListItem);
			llPublic = (LinearLayout) view.findViewById(R.id.llPublic);
			copyView = (Button) view.findViewById(R.id.copy);
			deleteView = (Button) view.findViewById(R.id.delete);

			tvFormName = (TextView) view.findViewById(R.id.tvFormName);
			tvCreateorName = (TextView) view.findViewById(R.id.tvCreateorName);
			ivPublic = (ImageView) view.findViewById(R.id.ivPublic);
			tvPublic = (TextView) view.findViewById(R.id.tvPublic);
		}
	}

	public DCCompanyTemplatedAdapter(Context context) {
		this.mContext = context;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList == null ? null : dataList.get(position);
	}

	/**
	 * Every row reports id 0, so row identity comes from getItemGuid instead.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Returns Guid.empty when no list has been set; otherwise the id of the template at pos.
	 */
	public Guid getItemGuid(int pos) {
		return dataList == null ? Guid.empty : dataList.get(pos).getId();
	}

	/**
	 * Every row uses the same swipe container id, so the position argument is ignored.
	 */
	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe;
	}

	@Override
	public void fillValues(final int position, View convertView) {
		// The tag is set in generateView, so this cast relies on the row coming from that method.
		final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		final ReportTemplate item = dataList.get(position);

		viewHolder.tvFormName.setText(item.getName());

		// The text is blanked and the tag set to the creator id before the lookup, which lets the
		// callback check whether the row still shows this template.
		viewHolder.tvCreateorName.setText("");
		viewHolder.tvCreateorName.setTag(item.getCreatorUserId());
		if (!Guid.isNullOrEmpty(item.getCreatorUserId())) {
			CollaborationHeart
					.getDirectoryRepository()
					.getUser(item.getCreatorUserId(),
							new DirectoryRepository.OnUserData() {

								@Override
								public void onSuccess(DirectoryUser user,
										boolean fromNetwork) {
									// The callback may arrive after this row view was rebound to
									// another item, so the name is written only if the row still
									// shows this creator.
									if (item.getCreatorUserId().equals(
											viewHolder.tvCreateorName.getTag()))
										viewHolder.tvCreateorName.setText(user.name);
								}

								@Override
								public void onFailure() {
								}
							});
		} else {
			// A template with no creator id gets a fixed label instead of a user name.
			viewHolder.tvCreateorName.setText(mContext
					.getString(R.string.dc_template_service_create));
		}

		if (item.getVisibility() == ReportTemplateVisibility.Public) {
			viewHolder.ivPublic
					.setImageResource(R.drawable.dc_enterprise_public_icon);
			viewHolder.tvPublic.setText(R.string.dc_manage_template_public);
		} else {
			viewHolder.ivPublic
					.setImageResource(R.drawable.dc_enterprise_nopublic_icon);
			viewHolder.tvPublic.setText(R.string.dc_manage_template_nopublic);
		}

		viewHolder.copyView.setTag(viewHolder.swipeLayout);

		// Delete is shown only to admins or to the template's creator; copy stays visible on every
		// row.
		if (checkEditPermit(item))
			viewHolder.deleteView.setVisibility(View.VISIBLE);
		else
			viewHolder.deleteView.setVisibility(View.GONE);

		viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (listener != null) {
					if (checkIsAllClose()) {// 当所有都关闭状态才进入模板内容并浏览
						closeAllItems();
						listener.onShowReportClicked(position, item);
					} else {
						closeAllItems();// 把已经打开的收回
					}
				}
			}
		});
		viewHolder.copyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					closeAllItems();
					listener.onCopyReportClicked(position, item);
				}
			}
		});
		viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					closeAllItems();
					listener.onDeleteReportClicked(position, item);
				}
			}
		});

	}

	@Override
	public View generateView(final int position, final ViewGroup parent) {
		View v = LayoutInflater.from(mContext).inflate(
				R.layout.dc_activity_manage_report_listview_item, null);
		v.setTag(new ViewHolder(v, position));
		return v;
	}

	/**
	 * 
	 * @return 数据集合
	 */
	public List<ReportTemplate> getDataList() {
		return dataList;
	}

	/**
	 * 
	 * @param dataList
	 *            数据集合
	 */
	public void setDataList(List<ReportTemplate> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	/**
	 * Appends only templates not already present, comparing with ReportTemplate.equals. Example:
	 * current [A, B] and added [B, C] give a common part of [B], so added becomes [C] and the list
	 * becomes [A, B, C]. The argument list is changed in place, and when no list exists yet it is
	 * kept as the backing list itself.
	 */
	public void addDataList(List<ReportTemplate> addDataList) {
		if (addDataList == null || addDataList.size() == 0)
			return;
		if (this.dataList == null) {
			this.dataList = addDataList;
		} else {
			List<ReportTemplate> tempDataList = new ArrayList<ReportTemplate>(
					this.dataList);

			tempDataList.retainAll(addDataList);

			if (tempDataList.size() > 0) {
				addDataList.removeAll(tempDataList);
			}

			this.dataList.addAll(addDataList);

		}

		notifyDataSetChanged();
	}

	public void removeItemData(Report report) {
		if (this.dataList != null) {
			this.dataList.remove(report);
		}
		notifyDataSetChanged();
	}

	/**
	 * An empty id does nothing and does not refresh; otherwise every matching template is removed
	 * and null entries are skipped.
	 */
	public void removeItemData(Guid reportId) {
		if (reportId.isEmpty())
			return;

		if (this.dataList != null) {

			Iterator<ReportTemplate> iterator = this.dataList.iterator();

			while (iterator.hasNext()) {
				ReportTemplate kReport = iterator.next();
				if (kReport != null && kReport.getId().equals(reportId)) {
					iterator.remove();
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Finds the template with the same id as item and puts item in its slot, keeping its position
	 * in the list.
	 */
	public void replace(final ReportTemplate item) {
		if (item != null) {
			int i = 0;

			for (ReportTemplate data : dataList) {
				if (data.getId().equals(item.getId())) {
					break;
				}
				i++;
			}
			dataList.set(i, item);
			notifyDatasetChanged();
		}
	}

	public void remove(ReportTemplate item) {
		dataList.remove(item);
		notifyDatasetChanged();
	}

	public void clearData() {
		if (this.dataList != null) {
			this.dataList.clear();
		}
		notifyDataSetChanged();
	}

	/**
	 * Unlike the no-argument form, this one also closes all rows as soon as it finds an open one;
	 * the view argument is not read.
	 */
	public boolean checkIsAllClose(View view) {
		for (int position = 0; position < getCount(); position++) {
			if (isOpen(position)) {
				closeAllItems();
				return false;
			}
		}
		return true;
	}

	public boolean checkIsAllClose() {

		for (int position = 0; position < getCount(); position++) {
			if (isOpen(position))
				return false;
		}
		return true;
	}

	/**
	 * Compares the stored current user id with the template's creator id.
	 */
	private boolean checkEditPermit(ReportTemplate item) {

		if (isAdmin) {
			return true;
		} else {
			return DirectoryConfiguration.getUserId(mContext).equals(
					item.getCreatorUserId());
		}
	}

	public OnSwipeLayoutListener getListener() {
		return listener;
	}

	public void setListener(OnSwipeLayoutListener listener) {
		this.listener = listener;
	}
}
