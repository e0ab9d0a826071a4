/*
 * Shows, for one breeze whose Guid arrives in the intent extra "BreezeId", which users have read
 * it and which have not, in an expandable list. onCreate builds the title bar and views, attaches
 * the click listeners, reads the id and then requests the breeze detail asynchronously. The
 * success callback splits the returned read users into read and unread lists and hands them to the
 * adapter as one statistics object. Every missing, empty or failed result ends in setNoData, which
 * swaps the list for the empty-content text only while the adapter holds nothing.
 */
package mimeno.conchshell.ui;

import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.conchshell.entity.Breeze;
import mimeno.conchshell.entity.BreezeInfo;
import mimeno.conchshell.entity.BreezeReadStatistics;
import mimeno.conchshell.entity.BreezeReadUser;
import mimeno.conchshell.httpinvokeitems.GetBreezeDetail;
import mimeno.conchshell.ui.adapter.BreezeReadUserAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import java.util.ArrayList;

public class NotificationReadUserListActivity extends BaseActivity implements ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener {

	private ExpandableListView userList;
	private HttpEngine httpEngine;
	private BreezeReadUserAdapter breezeReadUserAdapter;
	private TextView noData;
	private Guid breezeId;

	/**
	 * The order matters: getIntentData must run before loadData, which reads breezeId, and
	 * initView must run before setListener and loadData, which use userList and httpEngine.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.notification_read_user_list);
		initActionBar();
		initView();
		setListener();
		getIntentData();
		loadData();
	}

	private void initActionBar() {
		AbTitleBar mAbTitleBar = getTitleBar();
		mAbTitleBar.setTitleText(R.string.read_statistics);
		mAbTitleBar.setLogo(R.drawable.btn_setting_back);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setBackgroundColor(getResources().getColor(R.color.white));
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationReadUserListActivity.this.onBackPressed();
			}
		});
		mAbTitleBar.clearRightView();
	}

	private void initView() {
		httpEngine = ConchShellApplication.getConchShellEngineInstance();
		userList = (ExpandableListView) findViewById(R.id.read_list);
		noData = (TextView) findViewById(R.id.tv_no_content);
	}

	private void setListener() {
		userList.setOnChildClickListener(this);
		userList.setOnGroupClickListener(this);
	}

	private void getIntentData() {
		breezeId = (Guid) getIntent().getSerializableExtra("BreezeId");
	}
	
	private void loadData() {
		// A null or empty id skips the request entirely and shows the empty view at once, without
		// the loading overlay.
		if (breezeId == null || breezeId.isEmpty()) {
			setNoData();
			return;
		}
		LoadingView.show(this, this);
		GetBreezeDetail getBreezeDetail = new GetBreezeDetail(breezeId, true);
		if (httpEngine != null) {
			httpEngine.invokeAsync(getBreezeDetail, 3, true, new HttpEngineHandleStatusCallBack(
					NotificationReadUserListActivity.this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
				@Override
				public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
					LoadingView.dismiss();
					BreezeInfo breezeInfo = ((GetBreezeDetail) item).getOutput();
					// Code 0 means usable data, -10 shows the cannot-find message and any other
					// code shows the generic load error; every path without data ends in
					// setNoData.
					int resultCode = breezeInfo.getCode();
					if (resultCode == 0) {
						Breeze breeze = breezeInfo.getBreeze();
						if (breeze == null) {
							setNoData();
							return;
						}
						ArrayList<BreezeReadUser> readUsers = breeze.getReadUsers();
						if (readUsers == null || readUsers.isEmpty()) {
							setNoData();
						} else {
							analysisData(readUsers);
						}
					} else if (resultCode == -10) {
						Toast.makeText(NotificationReadUserListActivity.this, R.string.cannot_find_breeze,
								Toast.LENGTH_SHORT).show();
						setNoData();
					} else {
						Toast.makeText(NotificationReadUserListActivity.this, R.string.loadingdata_http_error,
								Toast.LENGTH_SHORT).show();
						setNoData();
					}
				}

				@Override
				public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
					// A failure on the cached result keeps the loading overlay up; only a failure
					// that is not from cache dismisses it and shows the empty view.
					if (isCache) {
						LoadingView.show(NotificationReadUserListActivity.this, NotificationReadUserListActivity.this);
					} else {
						LoadingView.dismiss();
						setNoData();
					}
				}
			});

		}
	}

	private void setNoData() {
		// If an earlier response already filled the adapter, the list stays visible; the empty
		// text replaces it only when nothing has been shown.
		if (breezeReadUserAdapter == null || breezeReadUserAdapter.getCount() == 0) {
			userList.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);
		}
	}

	private void analysisData(ArrayList<BreezeReadUser> readUsers) {
		// Partitions by isHasRead and keeps the server order within each list; for example, users
		// A (read), B (unread) and C (read) give read [A, C] and unread [B].
		ArrayList<BreezeReadUser> hasReadUsers = new ArrayList<BreezeReadUser>();
		ArrayList<BreezeReadUser> notReadUsers = new ArrayList<BreezeReadUser>();

		for (BreezeReadUser item : readUsers) {
			if (item.isHasRead()) {
				hasReadUsers.add(item);
			} else {
				notReadUsers.add(item);
			}
		}
		BreezeReadStatistics breezeReadStatistics = new BreezeReadStatistics();
		breezeReadStatistics.setHasReadUsers(hasReadUsers);
		breezeReadStatistics.setNotReadUsers(notReadUsers);
		// The first result creates and attaches the adapter; later results replace its statistics
		// and call notifyDataSetChanged instead of attaching it again.
		if (breezeReadUserAdapter == null) {
			breezeReadUserAdapter = new BreezeReadUserAdapter(this);
			breezeReadUserAdapter.setBreezeReadStatistics(breezeReadStatistics);
			userList.setAdapter(breezeReadUserAdapter);
		} else {
			breezeReadUserAdapter.setBreezeReadStatistics(breezeReadStatistics);
			breezeReadUserAdapter.notifyDataSetChanged();
		}
		// Expands groups 0 and 1 after the data is set; because onGroupClick consumes group
		// clicks, they stay open.
		userList.expandGroup(0);
		userList.expandGroup(1);
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// 拦截组点击，使分组保持展开
		return true;
	}

	/**
	 * Returning false leaves child clicks unhandled here.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}

}
