/*
 * Shared search screen: onCreate inflates activity_search, binds the title bar, lists and
 * SearchView, and wires their listeners before calling the initView hook. Text changes call
 * query(val, false) and show the history list. A non-empty submission calls query(val, true),
 * hides the history and the keyboard. A history tap calls startResultActivity. Subclasses supply
 * behaviour by overriding query, startResultActivity and initView, which here are empty or only
 * store keyword.
 */
package collaboration.infrastructure.ui;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class SearchBaseActivity extends BaseActivity
{
	protected LinearLayout noContent;

	public SearchView searchView;

	protected PullToRefreshListView mList;

	protected ListView searchHistory;

	protected ListView list;

	protected String keyword;

	protected AbTitleBar mAbTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_search);
		mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setLogo(R.drawable.btn_iface_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		// The title-bar logo acts as a back button and closes the screen.
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		noContent = (LinearLayout) findViewById(R.id.no_content);
		list = (ListView) this.findViewById(R.id.task_list);
		mList = (PullToRefreshListView) findViewById(R.id.task_pulltorefreshlist);
		// Results use the plain ListView; the pull-to-refresh list from the same layout is kept
		// hidden.
		list.setVisibility(ListView.VISIBLE);
		mList.setVisibility(PullToRefreshListView.GONE);
		// All views are bound before the listeners are set up, and initView runs last, so subclass
		// overrides see every field already assigned.
		aboutSearchHistory();
		aboutSearchView();
		initView();
	}

	protected void initView()
	{

	}

	private void aboutSearchHistory()
	{
		searchHistory = (ListView) findViewById(R.id.history);
		searchHistory.setVisibility(ListView.VISIBLE);
		searchHistory.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The history adapter holds plain strings, so the tapped row is the keyword
				// itself.
				String history = (String) parent.getItemAtPosition(position);
				startResultActivity(history);
				searchHistory.setVisibility(ListView.GONE);
			}
		});

	}

	private void aboutSearchView()
	{
		// The keyboard opens with the screen and the window resizes around it; a successful submit
		// switches this to ALWAYS_HIDDEN.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		searchView = (SearchView) findViewById(R.id.search_view);
		// Expanding here makes the SearchView open as an editable field instead of a collapsed
		// icon.
		searchView.onActionViewExpanded();

		ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
		searchButton.setImageResource(R.drawable.actionbar_itask_search);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(String val)
			{
				query(val, false);
				searchHistory.setVisibility(ListView.VISIBLE);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String val)
			{
				// A null or empty submission only shows a toast; query is not called, so nothing
				// is saved or searched.
				if (TextUtils.isEmpty(val))
				{
					showToast(getString(R.string.input_search_key));
				}
				else
				{
					query(val, true);
					searchHistory.setVisibility(ListView.GONE);
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				return true;
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose()
			{
				// Returning true overrides SearchView's default close handling, so the close
				// action neither clears nor collapses the view.
				return true;
			}
		});
	}

	protected void query(String val, boolean fromSearch)
	{

	}

	protected void startResultActivity(String val)
	{
		// Subclasses call this first so keyword holds the latest value before they act on it.
		this.keyword = val;
	}

	@Override
	protected void onDestroy()
	{
		// The views are nulled so that callbacks arriving after destruction see null and skip UI
		// work. The content view is swapped for an empty layout before the framework teardown.
		searchHistory = null;
		list = null;
		searchView = null;
		setContentView(R.layout.view_null);
		super.onDestroy();
	}

}
