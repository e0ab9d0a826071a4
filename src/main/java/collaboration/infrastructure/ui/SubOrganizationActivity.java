/*
 * Shows one organization from the directory: its member users and its sub-organizations with their
 * statistics. onCreate reads the organization id, name and mode flags from the Intent extras. In
 * user-only mode it fetches just the users through an asynchronous engine call. Otherwise
 * GetSubOrganizationsTask fetches users, sub-organizations and statistics on a background thread
 * and fills both lists afterwards. Tapping a group opens this same activity for the child
 * organization. Tapping a user either opens the user's details or, in picking mode, returns the
 * user to the caller.
 */
package collaboration.infrastructure.ui;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.threads.BOAsyncTask;
import android.common.threads.ParallelAsyncTask;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryOrganizationsStatistics;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetOrganizationUsers;
import collaboration.infrastructure.invokeitems.GetSubOrganizations;
import collaboration.infrastructure.invokeitems.GetSubOrganizationsStatistics;
import collaboration.infrastructure.ui.adapter.GroupAdapter;
import collaboration.infrastructure.ui.adapter.UserAdapter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;

import java.util.ArrayList;

public class SubOrganizationActivity extends BaseActivity
{
	private Guid organizationId = Guid.empty;

	private String organizationName = "";

	private GroupAdapter adapter;

	private ListView groupList;

	private ListView userList;

	private LayoutInflater inflater;

	/**
	 * When true, only the organization's users are loaded and sub-organizations are not requested.
	 */
	private boolean _isUserOnly;

	/**
	 * 50 dp converted to pixels once, then passed to every UserAdapter created here.
	 */
	private int width;

	/**
	 * In picking mode a user tap ends the screen with a result instead of opening the user's
	 * details.
	 */
	private boolean isForPickingUser;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_sub_organization);
		AbTitleBar mAbTitleBar = getTitleBar();
		mAbTitleBar.setTitleText("");
		mAbTitleBar.setLogo(R.drawable.btn_iface_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setLogo2(R.drawable.icon_menu_iface);
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
				R.drawable.actionbar_iface_bg));
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		width = DensityUtils.dp2px(50);
		_isUserOnly = getIntent().getBooleanExtra("UserOnly", false);
		// These extras replace the field defaults. A child screen opened from groupList receives
		// them from the group click handler below.
		organizationId = (Guid) getIntent().getSerializableExtra("organizationId");
		organizationName = getIntent().getStringExtra("organizationName");
		isForPickingUser = getIntent().getBooleanExtra("isForPickingUser", false);
		mAbTitleBar.setTitleText(organizationName);
		inflater = LayoutInflater.from(this);
		userList = (ListView) findViewById(R.id.user_list);
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The result is RESULT_OK with the user's id under "pickUserId" and the display
				// name under "name".
				if (isForPickingUser)
				{
					DirectoryUser selectedUser = ((UserAdapter) userList.getAdapter()).getItem(position);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("pickUserId", selectedUser.id);
					intent.putExtras(bundle);
					intent.putExtra("name", selectedUser.name);
					setResult(RESULT_OK, intent);
					finish();
				}
				else
				{
					Guid userId = ((UserAdapter) userList.getAdapter()).getItem(position).id;
					
					startActivity(CollaborationIntentCenter.createUserDetailIntent(SubOrganizationActivity.this, userId));
				}
			}
		});
		groupList = (ListView) findViewById(R.id.group_list);
		// The adapter starts empty; onPostExecute of GetSubOrganizationsTask fills it once data
		// arrives.
		adapter = new GroupAdapter(inflater);
		groupList.setAdapter(adapter);
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				Intent intent = new Intent(SubOrganizationActivity.this, SubOrganizationActivity.class);
				// GroupAdapter items pair each organization with its statistics, so the click
				// handler can read both.
				GroupAdapter.OrganizationAndStatistics selectedData = (GroupAdapter.OrganizationAndStatistics) parent.getItemAtPosition(index);
				intent.putExtra("organizationId", selectedData.directoryOrganization.id);
				intent.putExtra("organizationName", selectedData.directoryOrganization.name);
				// For example, a child with subOrganizationCount 0 opens with UserOnly true and
				// fetches only its users. A child with 3 opens with UserOnly false and runs the
				// full task.
				intent.putExtra("UserOnly", selectedData.directoryOrganizationsStatistics.subOrganizationCount == 0 ? true : false);
				startActivity(intent);
			}
		});
		// The mode chosen here decides whether one asynchronous request runs or the three-call
		// background task runs.
		if (_isUserOnly)
			getSubOrganizationUsers();
		else
			getSubOrganization();
	}

	private void getSubOrganization()
	{
		ParallelAsyncTask.executeAsyncTask(new GetSubOrganizationsTask());
	}

	private void getSubOrganizationUsers()
	{
		GetOrganizationUsers item = new GetOrganizationUsers(organizationId);
		HttpEngine instance = DirectoryApplication.getDirectoryEngineInstance();
		if (instance != null)
		{
			instance.invokeAsync(item, 4, true,
					new HttpEngineCallback() {

						@Override
						public void handleSuccess(HttpInvokeItem item, boolean isCache)
						{
							LoadingView.dismiss();
							ArrayList<DirectoryUser> data = ((GetOrganizationUsers) item).getOutput();
							// userList is nulled in onDestroy, so a late response is dropped after
							// the dialog is dismissed.
							if (userList != null)
							{
								userList.setVisibility(ListView.VISIBLE);
								userList.setAdapter(new UserAdapter(SubOrganizationActivity.this, inflater, data, width));
							}
						}

						@Override
						public void handleFailure(HttpInvokeItem item, boolean isCache)
						{
							// A failed cache read shows the loading dialog. Any other failure
							// dismisses it and shows the network toast.
							if (isCache)
							{
								LoadingView.show(SubOrganizationActivity.this, SubOrganizationActivity.this);
							}
							else
							{
								LoadingView.dismiss();
								Toast.makeText(SubOrganizationActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
		else
		{
			// Without an engine, this path only shows a toast.
			Toast.makeText(this, R.string.loadingdata_http_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The three result lists are written in doInBackground and read in onPostExecute, which runs
	 * on the UI thread after the background work ends.
	 */
	private class GetSubOrganizationsTask extends BOAsyncTask<Void, Void, Void>
	{
		private ArrayList<DirectoryOrganization> subOrganizations = null;
		private ArrayList<DirectoryOrganizationsStatistics> statistics = null;
		private ArrayList<DirectoryUser> users = null;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			LoadingView.show(SubOrganizationActivity.this, SubOrganizationActivity.this);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Get users in This Organization
			GetOrganizationUsers userDatas = new GetOrganizationUsers(organizationId);
			// Each invoke blocks the background thread until it returns, so the users,
			// sub-organizations and statistics are fetched one after another in this order.
			userDatas = (GetOrganizationUsers) DirectoryApplication.getDirectoryEngineInstance().invoke(userDatas, 1);
			users = userDatas.getOutput();

			// Get sub organizations
			GetSubOrganizations item = new GetSubOrganizations(organizationId);
			item = (GetSubOrganizations) DirectoryApplication.getDirectoryEngineInstance().invoke(item, 1);
			subOrganizations = item.getOutput();
			// Get every Organization Statistics Info
			GetSubOrganizationsStatistics orgStatistics = new GetSubOrganizationsStatistics(organizationId);
			orgStatistics = (GetSubOrganizationsStatistics) DirectoryApplication.getDirectoryEngineInstance().invoke(orgStatistics, 1);
			statistics = orgStatistics.getOutput();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			LoadingView.dismiss();
			// Null or empty users leave userList untouched, so it keeps the visibility the layout
			// gives it.
			if (userList != null && users != null && !users.isEmpty())
			{
				userList.setVisibility(ListView.VISIBLE);
				userList.setAdapter(new UserAdapter(SubOrganizationActivity.this, inflater, users, width));
			}
			// adapter is nulled in onDestroy. The organization and statistics lists are each
			// handed over only when non-empty, independently of each other.
			if (adapter != null)
			{
				if (subOrganizations != null && !subOrganizations.isEmpty())
				{
					adapter.setOrganizationData(subOrganizations);
				}
				if (statistics != null && !statistics.isEmpty())
					adapter.setStatisticsData(statistics);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// The view fields are cleared so the null checks in the callbacks skip UI work once the
		// screen is gone.
		groupList = null;
		userList = null;
		adapter = null;
		inflater = null;
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
}
