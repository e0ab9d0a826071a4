/*
 * Directory user search screen built on SearchBaseActivity. Typing refills the history list with
 * the stored keywords that loadTopTenKey returns for the current text. A submitted query is saved
 * to history and sent to the server as a SearchUser request. startResultActivity records the
 * keyword in the base class and then calls searchKeyword, which shows a loading dialog and fills
 * list with a UserAdapter when the asynchronous call succeeds. Tapping a result opens
 * UserDetailActivity for that user's id.
 */
package collaboration.infrastructure.ui;

import android.common.DensityUtils;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.SearchUser;
import collaboration.infrastructure.ui.adapter.UserAdapter;
import collaboration.infrastructure.ui.searchhistory.DirectorySearchHistoryHelper;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends SearchBaseActivity
{

	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The base onCreate has already inflated the layout and bound mAbTitleBar, searchView and
		// list, so they can be restyled here.
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
				R.drawable.actionbar_iface_bg));
		mAbTitleBar.setTitleText(R.string.action_directory_search);
		searchView.setQueryHint(getString(R.string.action_directory_search_hint));
		inflater = LayoutInflater.from(this);
		// Only searchKeyword's success callback sets the adapter on list, so the cast to
		// UserAdapter below relies on results having arrived first.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(SearchActivity.this, UserDetailActivity.class);
				Bundle bundle = new Bundle();
				// Only the user's id is passed to the detail screen, under the "UserId" key.
				bundle.putSerializable("UserId", ((UserAdapter) list.getAdapter()).getItem(position).id);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	public void query(String val, boolean isSearch)
	{
		super.query(val, isSearch);
		DirectorySearchHistoryHelper directorySearchHistoryHelper = DirectorySearchHistoryHelper
				.getInstance(this);

		// isSearch is true on submit and false on each text change. History taps go straight to
		// startResultActivity and never reach this method, so they are not passed to addKey.
		if (isSearch)
		{
			directorySearchHistoryHelper.addKey(val);
			startResultActivity(val);
		}
		else
		{
			// A new ArrayAdapter is built on every keystroke from the keywords matching the
			// current text.
			List<String> result = directorySearchHistoryHelper.loadTopTenKey(val);
			searchHistory.setAdapter(new ArrayAdapter<String>(this,
					R.layout.search_history_list_item, R.id.text, result));
		}
	}

	@Override
	protected void startResultActivity(String val)
	{
		// The base call stores val in keyword before the server search starts.
		super.startResultActivity(val);
		searchKeyword(val);
	}

	private ArrayList<DirectoryUser> Filter(ArrayList<DirectoryUser> data, String val)
	{
		ArrayList<DirectoryUser> resultData = new ArrayList<DirectoryUser>();
		String upperValue = val.toUpperCase();
		for (DirectoryUser user : data)
		{
			if (user.mobile.contains(upperValue) || user.name.toUpperCase().contains(upperValue)
					|| DirectoryUser.getIndexString(user.name).contains(upperValue)
					|| user.englishName.toUpperCase().contains(upperValue)
					|| user.email.toUpperCase().contains(upperValue))
			{
				resultData.add(user);
			}
		}
		return resultData;
	}

	private void searchKeyword(String val)
	{
		LoadingView.show(this, this, R.string.dialog_searching);
		SearchUser item = new SearchUser(DirectoryConfiguration.getUserId(this), val);
		// When no engine is available, the else branch closes the dialog opened above and shows
		// the HTTP error toast.
		HttpEngine instance = DirectoryApplication.getDirectoryEngineInstance();
		if (instance != null)
		{
			instance.invokeAsync(item, 4, true,
					new HttpEngineCallback()
					{
						@Override
						public void handleSuccess(HttpInvokeItem item, boolean isCache)
						{
							LoadingView.dismiss();
							// onDestroy in the base class nulls list, so a response arriving after
							// the screen closed only dismisses the dialog and touches no views.
							if (list == null)
								return;
							list.setVisibility(View.VISIBLE);
							ArrayList<DirectoryUser> data = ((SearchUser) item).getOutput();
							// The adapter is replaced with the returned data even when it is
							// empty, so earlier results disappear before the no-user toast is
							// shown.
							list.setAdapter(new UserAdapter(SearchActivity.this,
									SearchActivity.this.inflater, data, DensityUtils.dp2px(50)));
							if (data == null || data.size() == 0)
								Toast.makeText(SearchActivity.this,
										getString(R.string.no_user_found), Toast.LENGTH_SHORT)
										.show();
						}

						@Override
						public void handleFailure(HttpInvokeItem item, boolean isCache)
						{
							// The loading dialog is dismissed and the network toast shown only
							// when isCache is false; when isCache is true, the dialog stays up.
							if (!isCache)
							{
								LoadingView.dismiss();
								Toast.makeText(SearchActivity.this,
										getString(R.string.network_disable), Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
		}
		else
		{
			LoadingView.dismiss();
			Toast.makeText(this, this.getString(R.string.loadingdata_http_error),
					Toast.LENGTH_SHORT).show();
		}
	}
}
