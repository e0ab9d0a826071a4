/*
 * Lists the users from an appointment's response list, and tapping a row opens UserDetailDialog
 * for that user. onCreate reads the title and the user Guids from the launching Intent, then
 * builds the title bar and the list view and fills the list through
 * AppointmentResponseListAdapter.
 */
package mimeno.app.calendarcenterui;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import mimeno.app.R;
import mimeno.app.calendarcenterui.adapter.AppointmentResponseListAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.UserDetailDialog;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import java.util.ArrayList;

public class AppointmentResponseListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private String title;

	private ListView managerListView;
	private Activity mActivity;

	private Guid groupId;

	private ArrayList<Guid> managerListId = new ArrayList<Guid>();

	private AppointmentResponseListAdapter appointmentResponseListAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;

		setAbContentView(R.layout.appointment_response_list);

		// getIntentData must run first, because initAbTitleBar uses title and showManagerList uses
		// managerListId.
		getIntentData();
		initAbTitleBar();
		initView();
		setListener();
		showManagerList();
	}

	/**
	 * Initialize title bar view
	 */
	private void initAbTitleBar() {
		// Get title bar object
		getTitleBar();
		AbTitleBar abTitleBar = getTitleBar();
		abTitleBar.setTitleText(title);
		abTitleBar.setLogo(R.drawable.event_detail_back_selector);
		mAbTitleBar.clearRightView();
	}

	/**
	 * Get intent data
	 */
	private void getIntentData() {
		title = this.getIntent().getStringExtra("Title");
		// This replaces the empty initial list and yields null when the "ResponseList" extra is
		// absent.
		managerListId = (ArrayList<Guid>) this.getIntent().getSerializableExtra("ResponseList");
	}

	/**
	 * Initialize view
	 */
	private void initView() {
		managerListView = (ListView) this.findViewById(R.id.response_list);

		managerListView.setDividerHeight(0);
	}

	/**
	 * Set listener
	 */
	private void setListener() {
		managerListView.setOnItemClickListener(this);
	}

	/**
	 * 显示管理员列表
	 */

	private void showManagerList() {
		// When the list is null or empty, no adapter is created and the list view stays empty.
		if (managerListId != null && managerListId.size() > 0) {
			if (this.appointmentResponseListAdapter == null) {
				this.appointmentResponseListAdapter = new AppointmentResponseListAdapter(this, this.managerListId);
				managerListView.setAdapter(this.appointmentResponseListAdapter);
			} else {
				this.appointmentResponseListAdapter.setManagers(this.managerListId);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, UserDetailDialog.class);
		// The adapter maps the clicked position to that user's Guid, which is passed on in the
		// "UserId" extra.
		intent.putExtra("UserId", appointmentResponseListAdapter.getItemGuid(position));
		startActivity(intent);
	}
}
