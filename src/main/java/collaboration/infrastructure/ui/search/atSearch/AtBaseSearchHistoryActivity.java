/*
 * Builds a search screen that lists previously searched keys and hands a chosen query to a
 * subclass. onCreate runs the subclass hooks and the private setup in a fixed order: getData,
 * initSearchHistoryHelper, initData, initView, initSearchHint, setWidgetListener. The history list
 * comes from the SearchHistoryHelperInterface that the subclass installs. Typing filters that list
 * and shows a header row offering the raw text. A query is passed to the abstract
 * startActivity(String) from three places: a keyboard submit, a tap on the header row, or a tap on
 * a history item.
 */
package collaboration.infrastructure.ui.search.atSearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.search.historydb.SearchHistoryHelperInterface;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.lang.reflect.Field;
import java.util.List;

public abstract class AtBaseSearchHistoryActivity extends Activity {
	protected SearchView searchView;
	private ListView searchHistoryListView;
	private RelativeLayout searchHeader;
	private TextView searchHeaderTv;
	private String searchHeaderHint;
	private ArrayAdapter arrayAdapter;
	private List<String> results;
	protected ImageView backIv;
	private Context mContext;
	private Activity mActivity;
	private SearchHistoryHelperInterface searchHistoryHelper;
	private int mLeftBackButtonResourceId;
	@SuppressWarnings("unused")
	private int mAtFromModule;
	@SuppressWarnings("unused")
	private int mMainColorResourceId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mActivity = this;
		setContentView(R.layout.layout_user_base_search_activity);
		getData(getIntent());
		// This must run before initView, because initListView calls loadTopTenKey on
		// searchHistoryHelper, and that field stays null until the subclass calls
		// setSearchHistoryHelper here.
		initSearchHistoryHelper();
		initData();
		initView();
		// This runs after initView because setSearchHint writes to searchView, which initView
		// looks up.
		initSearchHint();
		// Listeners are attached last because they dereference backIv and searchView, which are
		// both assigned in initView.
		setWidgetListener();
	}

	public Activity getActivity() {
		// Holds this activity; it is set at the start of onCreate and nulled in onDestroy, so it
		// returns null after destruction.
		return this.mActivity;
	}

	public void setSearchHistoryHelper(SearchHistoryHelperInterface sourceHelper) {
		this.searchHistoryHelper = sourceHelper;
	}

	public void setSearchHint(String searchHint) {
		// Only valid once initView has assigned searchView.
		this.searchView.setQueryHint(searchHint);
	}

	private void initData() {
		this.mContext = getApplicationContext();
		this.searchHeaderHint = getString(R.string.user_search_header_hint);
	}

	protected void initView() {
		initListView();
		this.backIv = ((ImageView) findViewById(R.id.iv_back));
		this.searchView = ((SearchView) findViewById(R.id.sv));
		this.searchView.onActionViewExpanded();// 使自己的SearchView永久展开
		setSearchViewBackground();
	}

	private void initListView() {
		this.searchHistoryListView = ((ListView) findViewById(R.id.search_history));

		// The header is inflated on its own and added with addHeaderView, so it takes list
		// position 0 and shifts every history item down by one.
		RelativeLayout header = ((RelativeLayout) View.inflate(this.mActivity, R.layout.layout_user_search_history_list_header, null));
		this.searchHeader = ((RelativeLayout) header.findViewById(R.id.rl_search_header));

		this.searchHeaderTv = ((TextView) header.findViewById(R.id.search_header_tv));

		// The "search for" header row stays hidden until there is typed text.
		this.searchHeader.setVisibility(View.GONE);
		this.searchHistoryListView.addHeaderView(header);

		// The initial list is the helper's unfiltered keys, shown before anything is typed.
		this.results = this.searchHistoryHelper.loadTopTenKey();
		this.arrayAdapter = new ArrayAdapter(this.mActivity, R.layout.layout_user_search_history_list_item, R.id.text, this.results);
		// With notify-on-change enabled, the clear and addAll calls in onQueryTextChange refresh
		// the list without a separate notifyDataSetChanged.
		this.arrayAdapter.setNotifyOnChange(true);
		this.searchHistoryListView.setAdapter(this.arrayAdapter);
		this.searchHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header row, whose tag holds the raw typed text. Other
				// positions go through the ListView, which skips the header: tapping position 3
				// yields adapter item 2.
				if (position == 0) {

					AtBaseSearchHistoryActivity.this.startActivity((String) AtBaseSearchHistoryActivity.this.searchHeaderTv.getTag());
				} else {

					// Unlike a keyboard submit, choosing a row here does not call addKey.
					AtBaseSearchHistoryActivity.this.startActivity((String) parent.getItemAtPosition(position));
				}
			}
		});
	}

	private void setWidgetListener() {
		this.backIv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The fast-double-click guard keeps a double tap from triggering back twice.
				if (!Utils.isFastDoubleClick())
					AtBaseSearchHistoryActivity.this.onBackPressed();
			}
		});
		this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
				// The query is recorded before navigating, so it appears in history the next time
				// the list reloads.
				AtBaseSearchHistoryActivity.this.searchHistoryHelper.addKey(query);

				AtBaseSearchHistoryActivity.this.startActivity(query);
				// Returning true marks the submit as handled by this listener, so SearchView skips
				// its default action.
				return true;
			}

			public boolean onQueryTextChange(String newText) {
				// Empty text hides the header row and refills the adapter with unfiltered keys.
				// Clear comes before addAll so rows are replaced, not appended.
				if (TextUtils.isEmpty(newText)) {
					AtBaseSearchHistoryActivity.this.searchHeader.setVisibility(View.GONE);

					AtBaseSearchHistoryActivity.this.results = AtBaseSearchHistoryActivity.this.searchHistoryHelper.loadTopTenKey();
					AtBaseSearchHistoryActivity.this.arrayAdapter.clear();
					AtBaseSearchHistoryActivity.this.arrayAdapter.addAll(AtBaseSearchHistoryActivity.this.results);
				} else {
					// The tag keeps the raw text for a header click, since the
					// shown label is formatted.
					AtBaseSearchHistoryActivity.this.searchHeader.setVisibility(View.VISIBLE);

					// searchHeaderHint is a format string from resources. Typing "plan" shows that
					// string with "plan" substituted for its placeholder.
					AtBaseSearchHistoryActivity.this.searchHeaderTv.setText(String.format(AtBaseSearchHistoryActivity.this.searchHeaderHint, new Object[] { newText }));

					AtBaseSearchHistoryActivity.this.searchHeaderTv.setTag(newText);
					// This calls the filtered overload, so the list holds only keys the helper
					// matches against the typed text.
					List<String> results = AtBaseSearchHistoryActivity.this.searchHistoryHelper.loadTopTenKey(newText);
					AtBaseSearchHistoryActivity.this.arrayAdapter.clear();
					AtBaseSearchHistoryActivity.this.arrayAdapter.addAll(results);
				}
				return true;
			}
		});
	}

	private void setSearchViewBackground() {
		try {
			// The private field mSearchPlate is read by reflection on the runtime class of
			// searchView. Any exception is caught and printed, leaving the default background in
			// place.
			Field ownField = this.searchView.getClass().getDeclaredField("mSearchPlate");

			ownField.setAccessible(true);
			View mView = (View) ownField.get(this.searchView);
			mView.setBackgroundDrawable(this.mContext.getResources().getDrawable(R.drawable.user_search_input_bg));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the launching intent before any view or helper exists.
	 */
	protected abstract void getData(Intent intent);

	/**
	 * Implementations must call setSearchHistoryHelper here, or initListView fails.
	 */
	public abstract void initSearchHistoryHelper();

	public abstract void initSearchHint();

	/**
	 * Receives a query from a submit, a header tap or a history tap.
	 */
	protected abstract void startActivity(String query);

	protected void onDestroy() {
		super.onDestroy();
		this.mActivity = null;
		this.mContext = null;
		this.searchView = null;
		this.searchHistoryListView = null;
		this.arrayAdapter = null;
		this.results = null;
		// After super.onDestroy, references are dropped and the content view is swapped for the
		// view_null layout.
		setContentView(R.layout.view_null);
	}
}
