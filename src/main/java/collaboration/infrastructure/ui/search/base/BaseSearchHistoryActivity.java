package collaboration.infrastructure.ui.search.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.andbase.AbViewUtil;
import collaboration.infrastructure.ui.search.historydb.SearchHistoryHelperInterface;

/**
 * A search box over the keys searched for before. A key typed and submitted, or picked from the
 * list, is kept by the screen's history helper and handed to startActivity(String), which opens
 * the results.
 */
public abstract class BaseSearchHistoryActivity extends Activity {

    protected SearchView searchView;
    protected ImageView backIv;
    private ListView searchHistoryListView;
    private View searchHeader;
    private TextView searchHeaderTv;
    private ArrayAdapter<String> arrayAdapter;
    private SearchHistoryHelperInterface searchHistoryHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_base_search_history);
        getData(getIntent());
        initSearchHistoryHelper();
        initView();
        initSearchHint();
        setWidgetListener();
    }

    public Activity getActivity() {
        return this;
    }

    public void setSearchHistoryHelper(SearchHistoryHelperInterface helper) {
        searchHistoryHelper = helper;
    }

    public void setSearchHint(String hint) {
        searchView.setQueryHint(hint);
    }

    protected void initView() {
        backIv = (ImageView) findViewById(R.id.search_history_back);
        searchView = (SearchView) findViewById(R.id.search_history_search_view);
        searchView.onActionViewExpanded();
        searchHistoryListView = (ListView) findViewById(R.id.search_history_list);
        View header = View.inflate(this, R.layout.layout_base_search_history_header, null);
        searchHeader = header.findViewById(R.id.search_history_header);
        searchHeaderTv = (TextView) header.findViewById(R.id.search_history_header_text);
        searchHeader.setVisibility(View.GONE);
        searchHistoryListView.addHeaderView(header);
        arrayAdapter = new ArrayAdapter<String>(this, R.layout.layout_dialog_list_item, R.id.dialog_list_item,
                new ArrayList<String>(searchHistoryHelper.loadTopTenKey()));
        searchHistoryListView.setAdapter(arrayAdapter);
        searchHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String key = position < searchHistoryListView.getHeaderViewsCount()
                        ? (String) searchHeaderTv.getTag() : (String) parent.getItemAtPosition(position);
                if (!TextUtils.isEmpty(key)) {
                    startActivity(key);
                }
            }
        });
    }

    private void setWidgetListener() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AbViewUtil.isFastDoubleClick()) {
                    onBackPressed();
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchHistoryHelper.addKey(query);
                startActivity(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                List<String> keys;
                if (TextUtils.isEmpty(newText)) {
                    searchHeader.setVisibility(View.GONE);
                    keys = searchHistoryHelper.loadTopTenKey();
                } else {
                    searchHeader.setVisibility(View.VISIBLE);
                    searchHeaderTv.setText(getString(R.string.search_history_search_for, newText));
                    searchHeaderTv.setTag(newText);
                    keys = searchHistoryHelper.loadTopTenKey(newText);
                }
                arrayAdapter.clear();
                arrayAdapter.addAll(keys);
                return true;
            }
        });
    }

    /**
     * Reads what the screen was opened with, before anything else is set up.
     */
    protected abstract void getData(Intent intent);

    /**
     * Sets the screen's history helper with setSearchHistoryHelper.
     */
    public abstract void initSearchHistoryHelper();

    /**
     * Sets the search box's hint with setSearchHint.
     */
    public abstract void initSearchHint();

    /**
     * Opens the results for the key.
     */
    protected abstract void startActivity(String keyWord);
}
