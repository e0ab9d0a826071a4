/*
 * Search-history screen for closed tasks. getData stores the participant role from the launching
 * intent, and startActivity(String) opens ClosedTaskSearchResultActivity with the typed keyword
 * and that role under the "KeyWord" and "TaskParticipantRole" extras.
 */
package mimeno.taskforce.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mimeno.taskforce.ui.R;

import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.handmark.pulltorefresh.library.internal.Utils;

public class ClosedTaskSearchHistoryActivity extends TaskBaseSearchHistoryActivity {

	private Activity mActivity;
	private TaskParticipantRole role;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		searchView.setQueryHint(getString(R.string.closed_search_hint));
	}

	@Override
	protected void startActivity(String filterText) {
        // Ignores rapid repeat taps so that only one result screen is opened.
        if(!Utils.isFastDoubleClick()) {
            Intent intent = new Intent(mActivity, ClosedTaskSearchResultActivity.class);
            intent.putExtra("KeyWord", filterText);
            // Passes whatever getData stored, which is null if the extra was absent.
            intent.putExtra("TaskParticipantRole", role);
            startActivity(intent);
        }
	}

	@Override
	protected void getData(Intent intent) {
		role = (TaskParticipantRole)intent.getSerializableExtra("TaskParticipantRole");
	}
}
