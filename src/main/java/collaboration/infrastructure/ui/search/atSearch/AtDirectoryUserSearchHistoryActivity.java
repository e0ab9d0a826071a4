/*
 * Concrete history screen for picking directory users. It installs the shared
 * AtDirectoryUserSearchHistoryHelper and a search hint, and reads the CheckType, color and module
 * extras. It then forwards each query, with those values, to AtDirectoryUserSearchResultActivity.
 * It also listens for notification 8304, which the result screen posts when a user is picked, and
 * finishes itself when that notification arrives; the observer is added in onCreate and removed in
 * onDestroy.
 */
package collaboration.infrastructure.ui.search.atSearch;

import android.common.Utils.NotificationCenter;
import android.content.Intent;
import android.os.Bundle;

import collaboration.infrastructure.ui.AtPickUserActivity;
import collaboration.infrastructure.ui.R;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.Observable;
import java.util.Observer;

public class AtDirectoryUserSearchHistoryActivity extends AtBaseSearchHistoryActivity {
	/**
	 * These fields are separate from the base class's private fields of the same names; getData
	 * fills these.
	 */
	private int mLeftBackButtonResourceId;
	private int mAtFromModule;
	private int mMainColorResourceId;
	/**
	 * getData overwrites this default with the CheckType extra.
	 */
	private AtPickUserActivity.CheckType checkType = AtPickUserActivity.CheckType.NOTRETURN;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The observer field is set by the instance initializer before onCreate runs, so it is
		// non-null when registered here.
		NotificationCenter.getInstance().addObserver(8304, this.observerSearchResult);
	}

	private Observer observerSearchResult = new Observer() {
		// Finishes on any 8304 post and ignores the data.
		public void update(Observable observable, Object data) {
			AtDirectoryUserSearchHistoryActivity.this.finish();
		}
	};

	protected void initView() {
		super.initView();
		if (this.backIv != null) {
			// mAtFromModule is set by getData, which the base onCreate calls before initView.
			// Module 2 selects the talk-time back icon; every other value selects the default
			// icon, including 0 when the extra was absent.
			switch (AtDirectoryUserSearchHistoryActivity.this.mAtFromModule) {
			case 1:
			case 3:
			case 4:
			default:
				this.mLeftBackButtonResourceId = R.drawable.menu_itask_back_selector;

				break;
			case 2:
				this.mLeftBackButtonResourceId = R.drawable.back_button_talk_time_selector;

				break;
			}
			this.backIv.setImageResource(this.mLeftBackButtonResourceId);
		}
	}

	public void initSearchHistoryHelper() {
		AtDirectoryUserSearchHistoryHelper directoryUserSearchHistoryHelper = AtDirectoryUserSearchHistoryHelper.getInstance(getActivity());
		setSearchHistoryHelper(directoryUserSearchHistoryHelper);
	}

	public void initSearchHint() {
		String searchHint = getString(R.string.search_text);

		setSearchHint(searchHint);
	}

	protected void startActivity(String query) {
		if (!Utils.isFastDoubleClick()) {
			Intent intent = new Intent(getActivity(), AtDirectoryUserSearchResultActivity.class);
			intent.putExtra("KeyWord", query);
			intent.putExtra("CheckType", this.checkType);

			intent.putExtra("TitleName", getString(R.string.default_pick_user_title));

			intent.putExtra("AtFromModule", AtDirectoryUserSearchHistoryActivity.this.mAtFromModule);

			// A value of 0 means no color extra arrived, so talk_time is sent instead: launched
			// without MainColorResourceId, the result screen gets R.color.talk_time.
			intent.putExtra("MainColorResourceId", AtDirectoryUserSearchHistoryActivity.this.mMainColorResourceId == 0 ? R.color.talk_time : AtDirectoryUserSearchHistoryActivity.this.mMainColorResourceId);

			// This calls the platform startActivity(Intent) overload, not the abstract
			// startActivity(String).
			startActivity(intent);
		}
	}

	protected void getData(Intent intent) {
		this.checkType = ((AtPickUserActivity.CheckType) intent.getSerializableExtra("CheckType"));

		// The hasExtra checks leave the fields at 0 when an extra is missing.
		if (intent.hasExtra("MainColorResourceId")) {
			this.mMainColorResourceId = intent.getIntExtra("MainColorResourceId", 0);
		}

		if (intent.hasExtra("AtFromModule"))
			this.mAtFromModule = intent.getIntExtra("AtFromModule", 0);
	}

	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.getInstance().removeObserver(8304, this.observerSearchResult);
	}
}
