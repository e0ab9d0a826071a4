package mimeno.app.search;

/**
 * The app's search history screen: the infrastructure's search box over past keys, keeping its
 * keys in the app's SearchHistoryHelper. A screen sets its hint with setSearchHint once onCreate
 * has run.
 */
public abstract class BaseSearchHistoryActivity
		extends collaboration.infrastructure.ui.search.base.BaseSearchHistoryActivity {

	@Override
	public void initSearchHistoryHelper() {
		setSearchHistoryHelper(SearchHistoryHelper.getInstance(getApplicationContext(), "SearchHistory.db"));
	}

	@Override
	public void initSearchHint() {
	}
}
