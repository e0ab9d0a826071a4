/*
 * Searches a list of users passed in through the userList intent extra. Typing without submitting
 * shows matching keys from the directory search history; submitting stores the key, and
 * startResultActivity then lists the users whose name contains the query. Tapping a result opens
 * UserDetailActivity with that user's id.
 */
package mimeno.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import mimeno.app.adapter.UserManageAdapter;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.entity.DisableUser;
import collaboration.infrastructure.ui.SearchBaseActivity;
import collaboration.infrastructure.ui.UserDetailActivity;
import collaboration.infrastructure.ui.adapter.UserAdapter;
import collaboration.infrastructure.ui.searchhistory.DirectorySearchHistoryHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends SearchBaseActivity {
	private LayoutInflater inflater;
	private UserManageAdapter adapter;

	private List<DisableUser> userList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The list comes only from the extra; search iterates it directly.
		userList = getIntent().getParcelableArrayListExtra("userList");

		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_iface_bg));
		mAbTitleBar.setTitleText(R.string.action_directory_search);

		searchView.setQueryHint("请输入姓名");

		inflater = LayoutInflater.from(this);
		adapter = new UserManageAdapter(mContext, R.layout.activity_user_manage_list_item);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(SearchActivity.this, UserDetailActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("UserId", ((UserAdapter) list.getAdapter()).getItem(position).id);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
	}

	@Override
	public void query(String query, boolean submit) {
		super.query(query, submit);
	
		DirectorySearchHistoryHelper directorySearchHistoryHelper = DirectorySearchHistoryHelper.getInstance(this);

		// Submitting records the key and runs the search; typing only refreshes the history
		// suggestions.
		if (submit) {
			directorySearchHistoryHelper.addKey(query);
			startResultActivity(query);
		} else {
			List<String> topKeys = directorySearchHistoryHelper.loadTopTenKey(query);
			searchHistory.setAdapter(new ArrayAdapter<String>(this, R.layout.search_history_list_item, R.id.text, topKeys));
		}
	}

	@Override
	protected void startResultActivity(String query) {
		super.startResultActivity(query);

		// Filtering happens locally on userList after the base-class handling.
		search(query);
	}

	/**
	 * Returns each user once, at the first field that contains the upper-cased query, in the order
	 * mobile, name, name index string, English name, email; e.g. "li" becomes "LI" and matches a
	 * name "Li Wei". The mobile number is not upper-cased.
	 */
	private ArrayList<DirectoryUser> filterKeyword(ArrayList<DirectoryUser> users, String query) {

		ArrayList<DirectoryUser> queryList = new ArrayList<DirectoryUser>();
		String upperQuery = query.toUpperCase();
		String name;
		String pyName;
		for (DirectoryUser user : users) {

			if (user.mobile.contains(upperQuery)) {
				queryList.add(user);
				continue;
			}

			name = user.name.toUpperCase();
			if (name.contains(upperQuery)) {
				queryList.add(user);
				continue;
			}

			pyName = DirectoryUser.getIndexString(user.name);
			if (pyName.contains(upperQuery)) {
				queryList.add(user);
				continue;
			}

			name = user.englishName.toUpperCase();
			if (name.contains(upperQuery)) {
				queryList.add(user);
				continue;
			}

			name = user.email.toUpperCase();
			if (name.contains(upperQuery)) {
				queryList.add(user);
			}
		}

		return queryList;
	}

	private void search(String query) {
		List<DisableUser> searchResultList = new ArrayList<>();
		for(DisableUser user: userList){
			// Case-sensitive substring match on the name; an empty query matches every user, since
			// contains("") is true.
			if(user.getName().contains(query)){
				searchResultList.add(user);
			}
		}

		adapter.setData(searchResultList);

		list.setVisibility(View.VISIBLE);

		// The list stays visible when nothing matches; only a toast reports it.
		if (searchResultList.size() == 0) {
			Toast.makeText(this, getString(R.string.no_user_found), Toast.LENGTH_SHORT).show();
		}
	}
}
