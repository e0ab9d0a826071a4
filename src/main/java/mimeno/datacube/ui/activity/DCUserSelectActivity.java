/*
 * Shows a selectable list of report writers for one report template and returns the user's choice
 * to the caller. onCreate reads the template summary and a JSON filter string from the intent,
 * turns the filter's creator ids into the initial selection, builds the title bar and list, and
 * then requests the template's participants and its current creators asynchronously. handleUser
 * splits those users into "has written" and "not yet written" groups for the pinned-header adapter
 * and marks each one selected or not. The adapter reports its selection state back through
 * setSelectStatus, which enables or greys out both confirm controls. Confirming returns the
 * adapter's list only when the selection differs from the one it started with.
 */
package mimeno.datacube.ui.activity;

import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.entity.ReportTemplateParticipant;
import mimeno.datacube.entity.ReportTemplateSummary;
import mimeno.datacube.enums.ReportTemplateParticipantRole;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.GetReportCreatorUsersInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.DCPinnedHeaderAdapter;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's OnSelectListener so the adapter can drive setSelectStatus; the single
 * onClick serves both the bottom finish button and the title-bar confirm text.
 */
public class DCUserSelectActivity extends BaseActivity implements
		DCPinnedHeaderAdapter.OnSelectListener, View.OnClickListener {

	private ListView listView;
	private DCPinnedHeaderAdapter pinnedAdapter;

	private ReportTemplateSummary summary;
	/**
	 * Filled only by handleUser and only ever appended to; it is the source for group splitting,
	 * selection flags and the total-user label.
	 */
	private List<ReportTemplateParticipant> allUserList;
	private ImageView ivSelect;
	/**
	 * Creator ids taken from the incoming filter. An empty list means no creator restriction,
	 * which handleUser treats as every user selected.
	 */
	private List<Guid> selectUserIds;
	private Button btSelectFinish;
	private TextView rightTextView;
	/**
	 * Raw JSON filter from the intent; it is parsed locally and also forwarded unchanged in the
	 * server request.
	 */
	private String simpleFilterStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.dc_activity_user_select);
		// Order matters: initView wires rightTextView, which initActionBar creates, and initData
		// needs both summary from init and the adapter from initView.
		init();
		initActionBar();
		initView();
		initData();
	}

	private void init() {
		summary = getIntent().getParcelableExtra("ReportTemplateSummary");
		simpleFilterStr = getIntent().getStringExtra("SimpleFilter");

		// 获取创建者
		selectUserIds = getSelectUserId(simpleFilterStr);

		allUserList = new ArrayList<ReportTemplateParticipant>();
	}

	private void initActionBar() {
		AbTitleBar abTitleBar = getTitleBar();
		abTitleBar.setLogo(R.drawable.dc_time_back_icon_selector);
		abTitleBar.setTitleText(getString(R.string.dc_fragment_select_writer));
		abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
				R.drawable.actionbar_datacube_backbg));

		responseToBack(getTitleBar());

		View rightView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_right_view_layout, null);
		rightTextView = (TextView) rightView.findViewById(R.id.tvRight);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setText(R.string.dc_base_report_ok);

		abTitleBar.clearRightView();
		abTitleBar.addRightView(rightView);
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listView);

		btSelectFinish = (Button) findViewById(R.id.btSelectFinish);
		pinnedAdapter = new DCPinnedHeaderAdapter(this);
		ivSelect = (ImageView) findViewById(R.id.ivSelect);

		listView.setAdapter(pinnedAdapter);
		// 直接赋予监听
		pinnedAdapter.setOnSelectListener(this);

		responseToChangeAllUser();
		responseToFinish();
	}

	private void responseToFinish() {
		btSelectFinish.setOnClickListener(this);
		rightTextView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Ignores rapid repeat taps so the result cannot be set or finish be called twice.
		if (Utils.isFastDoubleClick()) {
			return;
		}

		// Confirming with nothing selected only shows a toast and keeps the screen open.
		if (pinnedAdapter.getSelectCount() <= 0) {
			DCUIHelper.showToast(R.string.dc_fragment_select_writer_permit,
					mtoast);
		} else {
			boolean selectionUnchanged = isSelectionUnchanged();
			// With an unchanged selection the activity closes without setResult, so the caller
			// receives RESULT_CANCELED and keeps its current filter.
			if (selectionUnchanged) {
				finish();
				overridePendingTransition(R.anim.dc_not_move,
						R.anim.dc_top_out);
			} else {
				Intent intent = new Intent();
				// Sends the whole adapter list, unselected entries included, each carrying its own
				// select flag; the cast relies on getData returning an ArrayList.
				intent.putParcelableArrayListExtra("UserList",
						(ArrayList<? extends Parcelable>) pinnedAdapter
								.getData());
				setResult(RESULT_OK, intent);

				finish();
				overridePendingTransition(R.anim.dc_not_move,
						R.anim.dc_top_out);
			}
		}
	}

	/**
	 * Collects selected ids in adapter order and compares them with List.equals, which needs the
	 * same elements in the same order. For example, a start of [A, B] against an adapter order of
	 * [B, A] counts as changed. An empty starting filter with everyone selected also counts as
	 * changed.
	 */
	private boolean isSelectionUnchanged() {
		List<Guid> UserIds = new ArrayList<Guid>();

		for (ReportTemplateParticipant rtp : pinnedAdapter.getData()) {
			if (rtp.isSelect()) {
				UserIds.add(rtp.getUserId());
			}
		}

		return UserIds.equals(selectUserIds);
	}

	private void responseToChangeAllUser() {
		findViewById(R.id.ivSelect).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick())
					return;

				// Toggles everything: with 3 of 5 selected, all 5 become selected, and with 5 of 5
				// selected, all are cleared. The count is set before checkSelectCount runs.
				int selectCount = pinnedAdapter.getSelectCount();
				if (selectCount < pinnedAdapter.getData().size()) {
					pinnedAdapter.setSelectCount(pinnedAdapter.getData().size());
					for (ReportTemplateParticipant u : pinnedAdapter.getData()) {
						u.setSelect(true);
					}
				} else {
					pinnedAdapter.setSelectCount(0);
					for (ReportTemplateParticipant u : pinnedAdapter.getData()) {
						u.setSelect(false);
					}
				}

				pinnedAdapter.notifyDataSetChanged();
				pinnedAdapter.checkSelectCount();
			}
		});
	}

	private void responseToBack(AbTitleBar abTitleBar) {
		abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
					return;
				}
				finish();
				overridePendingTransition(R.anim.dc_not_move, R.anim.dc_top_out);
			}
		});
	}

	/**
	 * The hardware back key closes the screen like the logo does, with the same exit animation and
	 * no result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.dc_not_move, R.anim.dc_top_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Expects {"Filter":{"CreatorUserIds":[...]}}. A JSONException stops parsing and returns the
	 * ids gathered so far, and an empty list later means all users are selected.
	 */
	private List<Guid> getSelectUserId(String simpleFilterStr) {
		List<Guid> selectUserIds = new ArrayList<Guid>();

		try {
			JSONObject jsonObject = new JSONObject(simpleFilterStr);
			JSONArray jsonArray = jsonObject.getJSONObject("Filter")
					.getJSONArray("CreatorUserIds");
			for (int i = 0; i < jsonArray.length(); i++) {
				String userIdStr = jsonArray.getString(i);
				Guid userid = Guid.parse(userIdStr);
				selectUserIds.add(userid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return selectUserIds;
	}

	/**
	 * Builds the adapter's groups from the template participants and the ids of users who have
	 * already written.
	 */
	private void handleUser(ReportTemplate template, List<Guid> writers) {
		for (ReportTemplateParticipant filterUser : template.getParticipants()) {
			int role = ReportTemplateParticipantRole.toInt(filterUser.getRole());
			// Keeps only participants whose role converts to 0 or 10, and clears their flag before
			// selection is decided below.
			if (role == 0 || role == 10) {
				filterUser.setSelect(false);
				allUserList.add(filterUser);
			}
		}

		List<Guid> allUserIdList = getIds(allUserList);
		// A writer who is not among the kept participants is added as an OptionalReporter entry
		// carrying only its user id, so every writer shows up in the list.
		for (Guid guid : writers) {
			if (!allUserIdList.contains(guid)) {
				ReportTemplateParticipant creatorParticipant = new ReportTemplateParticipant();
				creatorParticipant.setUserId(guid);
				creatorParticipant.setRole(ReportTemplateParticipantRole
						.toInt(ReportTemplateParticipantRole.OptionalReporter));
				allUserList.add(creatorParticipant);
			}
		}

		List<ReportTemplateParticipant> hasWriter = new ArrayList<ReportTemplateParticipant>();
		List<ReportTemplateParticipant> toWriter = new ArrayList<ReportTemplateParticipant>();

		// Split into users who have already written (in writers) and users who have not; each
		// participant falls into exactly one group.
		for (ReportTemplateParticipant u : allUserList) {
			if (writers.contains(u.getUserId())) {
				hasWriter.add(u);
			} else {
				toWriter.add(u);
			}
		}

		// 从创建者设置已选
		for (ReportTemplateParticipant ru : allUserList) {
			// With filter [A] and users A and B, A is selected and B is not. With an empty filter
			// both are selected.
			if (!selectUserIds.contains(ru.getUserId())
					&& selectUserIds.size() != 0) {
				ru.setSelect(false);
			} else {
				ru.setSelect(true);
			}
		}

		// groupName fixes the header order, with already-written users first, and the map is keyed
		// by those same formatted header strings. An empty group gets no header.
		List<String> groupName = new ArrayList<String>();
		Map<String, ArrayList<ReportTemplateParticipant>> groupExternalUsers = new HashMap<String, ArrayList<ReportTemplateParticipant>>();

		String strTo = getString(R.string.dc_view_report_to_writer,
				toWriter.size()); // 未填写
		String strHas = getString(R.string.dc_view_report_has_writer,
				hasWriter.size()); // 已填写

		if (!hasWriter.isEmpty()) {
			groupName.add(strHas);
			// The cast holds because hasWriter and toWriter were created as ArrayList.
			groupExternalUsers.put(strHas,
					(ArrayList<ReportTemplateParticipant>) hasWriter);
		}
		if (!toWriter.isEmpty()) {
			groupName.add(strTo);
			groupExternalUsers.put(strTo,
					(ArrayList<ReportTemplateParticipant>) toWriter);
		}

		pinnedAdapter.setGroupName(groupName);
		pinnedAdapter.setGroupExternalUsers(groupExternalUsers);

		// An empty filter gives allUserList.size(), which matches the all-selected flags set
		// above. Otherwise the count is the number of filter ids.
		pinnedAdapter
				.setSelectCount(selectUserIds.size() == 0 ? allUserList.size()
						: selectUserIds.size());

		pinnedAdapter.notifyDataSetChanged();
		pinnedAdapter.checkSelectCount();

		((TextView) findViewById(R.id.tvAllUser))
				.setText(getString(R.string.dc_view_report_all_user,
						allUserList.size()));
	}

	private List<Guid> getIds(List<ReportTemplateParticipant> allUserList) {
		List<Guid> allUserIds = new ArrayList<Guid>();

		for (ReportTemplateParticipant u : allUserList) {
			allUserIds.add(u.getUserId());
		}

		return allUserIds;
	}

	/**
	 * Shows the loading view before the request; summary from init must be non-null because its id
	 * and timestamp are read here.
	 */
	private void initData() {
		HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
		Guid templateId = summary.getId();
		String timeStamp = summary.getTimestamp();
		LoadingView.show(mContext, this);
		GetReportCreatorUsersInvokeItem item = new GetReportCreatorUsersInvokeItem(
				templateId, timeStamp, simpleFilterStr);
		if (dataCubeEngine != null) {
			dataCubeEngine.invokeAsync(item, 3,
					true, new HttpEngineHandleStatusCallBack(mContext,
							HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
						@Override
						public void handleStatusSuccess(HttpInvokeItem item,
								boolean isCache) {
							GetReportCreatorUsersInvokeItem getReportCreatorUsersInvokeItem = (GetReportCreatorUsersInvokeItem) item;
							BaseHttpInvokeItem.RequestResult result = getReportCreatorUsersInvokeItem
									.getResult();
							// Only a result code of 0 populates the list, taking the template from
							// "ReportTemplate" and the writer ids from "CreatorUsers". The loading
							// view is dismissed whatever the code is.
							if (result.code == 0) {

								// 可用参与者
								ReportTemplate template = (ReportTemplate) result.result
										.get("ReportTemplate");

								// 已写日报用户
								List<Guid> writers = (List<Guid>) result.result
										.get("CreatorUsers");

								handleUser(template, writers);
							}
							LoadingView.dismiss();
						}

						@Override
						public void handleStatusFailure(HttpInvokeItem item,
								boolean isCache) {
							// On failure the loading view is dismissed only while mContext is
							// non-null, and the list stays empty.
							if (mContext != null) {
								LoadingView.dismiss();
							}
						}

					});
		}
	}

	@Override
	public void setSelectStatus(int status) {
		if (status == DCPinnedHeaderAdapter.SELECT_STATUS_UN_CHECK) {
			ivSelect.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.dc_uncheck_icon));
			btSelectFinish.setClickable(false);
			btSelectFinish.setBackgroundResource(R.color.dc_gray_bc);
			rightTextView.setClickable(false);
			rightTextView.setTextColor(getResources().getColor(
					R.color.dc_gray_bc));
		} else if (status == DCPinnedHeaderAdapter.SELECT_STATUS_PART_CHECK) {
			ivSelect.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.dc_partcheck_icon));

			btSelectFinish.setClickable(true);
			btSelectFinish.setBackgroundResource(R.drawable.dc_btn_bg_color);
			rightTextView.setClickable(true);
			rightTextView.setTextColor(getResources().getColor(
					R.color.dc_right_view_color));
		} else if (status == DCPinnedHeaderAdapter.SELECT_STATUS_ALL_CHECK) {
			ivSelect.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.dc_check_icon));

			btSelectFinish.setClickable(true);
			btSelectFinish.setBackgroundResource(R.drawable.dc_btn_bg_color);
			rightTextView.setClickable(true);
			rightTextView.setTextColor(getResources().getColor(
					R.color.dc_right_view_color));
		}
	}
}
