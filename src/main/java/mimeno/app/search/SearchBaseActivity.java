/*
 * Base screen for search pages: it lays out a search view above a history list and a plain result
 * list, and routes user input to overridable hooks. Submitting a non-empty query calls query with
 * fromKeyBoard true and hides the history and the keyboard. Typing calls query with false and
 * shows the history, and tapping a history entry calls startResultActivity. Subclasses fill in
 * initView, query and startResultActivity; the base versions do nothing beyond storing the
 * keyword.
 */
package mimeno.app.search;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import mimeno.app.R;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class SearchBaseActivity extends BaseActivity{

	protected AbTitleBar 				mAbTitleBar;
	public SearchView 					searchView;
	protected ListView 					searchHistory;
	protected ListView 					list;
	protected PullToRefreshListView 	mList;
	protected String 					keyword;
	protected LinearLayout noContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setAbContentView(R.layout.activity_search);
		
		mAbTitleBar = getTitleBar();
		mAbTitleBar.setLogo(R.drawable.btn_iface_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		noContent = (LinearLayout) findViewById(R.id.no_content);
		list = (ListView) findViewById(R.id.task_list);
		mList = (PullToRefreshListView)findViewById(R.id.task_pulltorefreshlist);
		
		list.setVisibility(View.VISIBLE);
		mList.setVisibility(View.GONE);
		
		aboutSearchHistory();
		aboutSearchView();
		// initView runs last, so overrides can use searchView, searchHistory and the lists already
		// bound.
		initView();
	}
	
	protected void initView() {
	}
	
	private void aboutSearchHistory() {
		searchHistory = (ListView) findViewById(R.id.history);
		searchHistory.setVisibility(View.VISIBLE);
		searchHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row item is cast straight to a String and used as the query.
				startResultActivity((String) parent.getItemAtPosition(position));
				searchHistory.setVisibility(View.GONE);
			}
		});
	}


	private void aboutSearchView() {
		// Resizing the window keeps the lists above the keyboard, and the keyboard opens with the
		// screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		searchView = (SearchView) findViewById(R.id.search_view);
		// Expanding at once shows the text field without a tap on the search icon.
		searchView.onActionViewExpanded();
		((ImageView)searchView.findViewById(R.id.search_button)).setImageResource(R.drawable.actionbar_itask_search);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// An empty submit only shows a prompt and leaves the history and keyboard as they
				// are.
				if (TextUtils.isEmpty(query)) {
					showToast(getString(R.string.input_search_key));
				} else {
					SearchBaseActivity.this.query(query, true);
					searchHistory.setVisibility(View.GONE);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				SearchBaseActivity.this.query(newText, false);
				searchHistory.setVisibility(View.VISIBLE);
				return true;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				// Returning true consumes the close request, so the search field is neither
				// cleared nor collapsed.
				return true;
			}
		});
	}

	protected void query(String query, boolean fromKeyBoard) {
	}
	
	protected void startResultActivity(String query){
		keyword = query;
	}

	@Override
	protected void onDestroy() {
		searchHistory = null;
		list = null;
		searchView = null;
		// References are dropped and an empty layout is set before the base teardown runs.
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
}
