/*
 * Result screen for a directory user search. getData reads the keyword, CheckType, color and
 * module, then posts notification 8302 with the keyword. initView builds the user adapter and
 * registers for notification 8303, whose List of SelectedUser fills the list, or shows the
 * no-result image when the list is empty. A tap behaves by CheckType. NOTRETURN opens the user's
 * detail screen. SINGLE posts 8304 with the user and finishes, and the history screen also
 * finishes on 8304. MULITI toggles the selection and posts 8304 while staying open.
 */
package collaboration.infrastructure.ui.search.atSearch;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.AtPickUserActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.adapter.AtUserSearchListAdapter;
import collaboration.infrastructure.ui.adapter.SelectedUser;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AtDirectoryUserSearchResultActivity extends AtBaseSearchResultActivity {
	private String keyWord;
	private AtPickUserActivity.CheckType checkType;
	private int mLeftBackButtonResourceId;
	private AtUserSearchListAdapter userAdapter;
	private int mMainColorResourceId;
	@SuppressWarnings("unused")
	private int mAtFromModule;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressWarnings("unchecked")
	private Observer observerSearchResult = new Observer() {
		public void update(Observable observable, Object data) {
			if ((data instanceof List)) {
				List<SelectedUser> users = (List<SelectedUser>) data;
				if ((users != null) && (users.size() != 0)) {
					AtDirectoryUserSearchResultActivity.this.setNoResultBackgroundVisible(false);

					AtDirectoryUserSearchResultActivity.this.userAdapter.setData((ArrayList<SelectedUser>) users);
					AtDirectoryUserSearchResultActivity.this.userAdapter.notifyDataSetChanged();
				} else {
					AtDirectoryUserSearchResultActivity.this.setNoResultBackgroundVisible(true);
				}
			}
		}
	};

	protected void initAbTitleBar() {
		// The base already set a default logo; this replaces it based on mAtFromModule, which
		// getData filled earlier in onCreate.
		super.initAbTitleBar();
		if (this.mAbTitleBar != null) {
			switch (AtDirectoryUserSearchResultActivity.this.mAtFromModule) {
			case 1:
			case 3:
			case 4:
			default:
				this.mLeftBackButtonResourceId = R.drawable.menu_itask_back_selector;
				break;
			case 2:
				this.mLeftBackButtonResourceId = R.drawable.back_button_talk_time_selector;
			}
			this.mAbTitleBar.setLogo(this.mLeftBackButtonResourceId);
		}
	}

	protected void initView() {
		// checkType and mMainColorResourceId are set by getData, which runs before initView.
		this.userAdapter = new AtUserSearchListAdapter(getActivity(), this.checkType, this.mMainColorResourceId);

		setAdapter(this.userAdapter);

		// The observer is registered only after userAdapter exists, because update writes into it;
		// it is removed in onDestroy.
		NotificationCenter.getInstance().addObserver(8303, this.observerSearchResult);

		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No header is added to this list in these classes, so position indexes the
				// adapter directly.
				SelectedUser selectedUser = (SelectedUser) AtDirectoryUserSearchResultActivity.this.userAdapter.getItem(position);

				DirectoryUser user = selectedUser.user;
				if (user != null) {
					Guid currentUserId;
					switch (AtDirectoryUserSearchResultActivity.this.checkType) {
					case NOTRETURN:
						AtDirectoryUserSearchResultActivity.this.startActivity(CollaborationIntentCenter.createUserDetailIntent(AtDirectoryUserSearchResultActivity.this, user.id));

						break;
					case SINGLE:
						// In SINGLE mode, tapping the signed-in user does nothing; any other user
						// is posted and this screen closes.
						currentUserId = DirectoryConfiguration.getUserId(AtDirectoryUserSearchResultActivity.this.getActivity());
						if (!currentUserId.equals(user.id)) {
							NotificationCenter.getInstance().postNotification(8304, selectedUser);

							AtDirectoryUserSearchResultActivity.this.finish();
						}

						break;
					case MULITI:
						currentUserId = DirectoryConfiguration.getUserId(AtDirectoryUserSearchResultActivity.this.getActivity());
						if (!currentUserId.equals(user.id)) {
							// The same SelectedUser object is toggled and then posted, so
							// receivers see its current isSelected. Tapping twice posts it as
							// selected, then as unselected.
							selectedUser.isSelected = (!selectedUser.isSelected);
							AtDirectoryUserSearchResultActivity.this.userAdapter.notifyDataSetChanged();
							NotificationCenter.getInstance().postNotification(8304, selectedUser);
						}
						break;
					}
				}
			}
		});
	}

	protected void getData(Intent intent) {
		this.keyWord = intent.getStringExtra("KeyWord");
		this.checkType = ((AtPickUserActivity.CheckType) intent.getSerializableExtra("CheckType"));

		if (intent.hasExtra("MainColorResourceId")) {
			this.mMainColorResourceId = intent.getIntExtra("MainColorResourceId", 0);
		} else {
			// When the extra is absent, the color defaults to R.color.directory.
			this.mMainColorResourceId = R.color.directory;
		}

		if (intent.hasExtra("AtFromModule")) {
			this.mAtFromModule = intent.getIntExtra("AtFromModule", 0);
		}

		// The keyword is posted from inside getData, before the title bar, adapter and 8303
		// observer are set up. A null or empty keyword is sent as "".
		NotificationCenter.getInstance().postNotification(8302, TextUtils.isEmpty(this.keyWord) ? "" : this.keyWord);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops 8303 posts from reaching an adapter whose list was dropped by
		// super.onDestroy.
		NotificationCenter.getInstance().removeObserver(8303, this.observerSearchResult);
	}
}
