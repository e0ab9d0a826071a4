/*
 * Lists the participants of a report template passed in by the caller, titled as viewers or
 * writers along with their count. The list and the role flag are read from the intent first,
 * because the title and adapter both use them.
 */
package mimeno.datacube.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import mimeno.datacube.entity.ReportTemplateParticipant;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.DCUserListAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;

public class DCUserListActivity extends BaseActivity {

	ArrayList<ReportTemplateParticipant> roleList;
	boolean isViewRole;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setAbContentView(R.layout.dc_activity_user_list);

		init();
		initActionBar();
		initView();
	}

	private void init() {

		roleList = getIntent().getParcelableArrayListExtra(
				"viewRoleList");
		// A missing "IsViewRole" extra defaults to false, which gives the writer title.
		isViewRole = getIntent()
				.getBooleanExtra("IsViewRole",
						false);
	}

	private void initActionBar() {

		AbTitleBar abTitleBar = getTitleBar();
		abTitleBar.setLogo(R.drawable.dc_menu_back_icon);

		if (isViewRole) {
			// The list size is formatted into the title, so "viewRoleList" has to be in the
			// intent.
			abTitleBar.setTitleText(getString(R.string.dc_only_read_viewer, roleList.size()));
		} else {
			abTitleBar.setTitleText(getString(R.string.dc_only_read_writer, roleList.size()));
		}
		abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
				R.drawable.actionbar_datacube_backbg));

		responseToBack(getTitleBar());
	}

	private void initView() {
		ListView listView = (ListView) findViewById(R.id.listView);
		DCUserListAdapter adapter = new DCUserListAdapter(this, R.layout.dc_activity_user_list_item);
		listView.setAdapter(adapter);
		adapter.setData(roleList);
		
	}

	private void responseToBack(AbTitleBar abTitleBar) {
		abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fast double taps on the back logo are ignored.
				if (!Utils.isFastDoubleClick()) {
					onBackPressed();
				}
			}
		});
	}
}
