/*
 * Shows a search box over a list of past search keys, filtered live as the user types, and turns
 * any chosen or submitted key into a search. onCreate wires things in a fixed order: context
 * fields first, then views and the list adapter, then listeners, then the subclass's getData. The
 * list and its header row are fed by one ArrayAdapter over keys from WWSearchHistoryHelper. Every
 * pick, whether submitted text, the header row or a history row, is first stored through addKey
 * and then passed to the subclass's startActivity(String).
 */
package mimeno.wishingwell.ui.search;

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

import mimeno.wishingwell.ui.R;

import collaboration.infrastructure.ui.util.KeyboardManager;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.lang.reflect.Field;
import java.util.List;

public abstract class WWBaseSearchHistoryActivity extends Activity{
	private Activity mActivity;
	private Context mContext;
	private SearchView searchView;
	private ListView searchHistoryListView;
	private ImageView backIv;
	private RelativeLayout searchHeader;
	private TextView searchHeaderTv;
	private ArrayAdapter arrayAdapter;;
	private List<String> results;
	private String searchHeaderHint;
	private WWSearchHistoryHelper wwSearchHistoryHelper;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ww_base_search_activity);
        // initData must run first, because initListView inflates the header with mActivity and
        // fetches the helper with it.
        initData();
        initView();
        // Listeners go on after initView because they attach to backIv, searchView and the header
        // views that initView creates.
        setWidgetListener();
        getData(getIntent());
    }
	
	private void initData(){
		mActivity = this;
		mContext  = getApplicationContext();
        searchHeaderHint = getString(R.string.ww_search_header_hint);
	}
	
	private void initView(){
		initListView();
		backIv = (ImageView)findViewById(R.id.iv_back);
		searchView = (SearchView)findViewById(R.id.sv);
		searchView.onActionViewExpanded();
		searchView.setQueryHint(getString(R.string.ww_search_hint));
		setSearchViewBackground();
	}
	
	private void initListView(){
		searchHistoryListView = (ListView)findViewById(R.id.search_history);
        // The header row holds the entry that searches for the typed text; it starts hidden and
        // only shows once the query is non-empty.
        RelativeLayout header = (RelativeLayout)View.inflate(mActivity, R.layout.ww_search_history_list_header, null);
        searchHeader = (RelativeLayout)header.findViewById(R.id.rl_search_header);
        searchHeaderTv = (TextView)header.findViewById(R.id.search_header_tv);
        searchHeader.setVisibility(View.GONE);
        // As a list header it takes position 0, so history items begin at position 1.
        searchHistoryListView.addHeaderView(header);
        wwSearchHistoryHelper = WWSearchHistoryHelper.getInstance(mActivity);
        // Before anything is typed, the list shows up to ten of the most recently used keys.
        results = wwSearchHistoryHelper.loadTopTenKey();
        arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.ww_search_history_list_item, R.id.text,results);
        // With notify-on-change set, the clear and addAll calls in onQueryTextChange refresh the
        // list without a separate notifyDataSetChanged.
        arrayAdapter.setNotifyOnChange(true);
        searchHistoryListView.setAdapter(arrayAdapter);
        searchHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// If Search Header Click add to history key and goto result activity
                if(position == 0){
                    // The header row has no adapter item, so the current query is read back from
                    // the tag set in onQueryTextChange.
                    wwSearchHistoryHelper.addKey((String)searchHeaderTv.getTag());
                    startActivity((String)searchHeaderTv.getTag());
                }else{
                    // getItemAtPosition goes through the list's header-aware adapter, so position
                    // already counts the header and maps to the right history key.
                    wwSearchHistoryHelper.addKey((String)parent.getItemAtPosition(position));
                    startActivity((String)parent.getItemAtPosition(position));
                }
            }
        });
	}
	
	private void setWidgetListener(){
		backIv.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// The keyboard is hidden before leaving, and the whole action is skipped when
				// Utils.isFastDoubleClick() returns true.
				if (!Utils.isFastDoubleClick()){
					KeyboardManager.hideKeyboard(mContext);
					onBackPressed();
				}
            }
        });
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
            public boolean onQueryTextSubmit(String query){
				// Returning true marks the submit as handled here, so the SearchView does not run
				// its own default search action.
				wwSearchHistoryHelper.addKey(query);
                startActivity(query);
                return true;
            }

			@Override
            public boolean onQueryTextChange(String query){
                // Clearing the box restores the recent-ten list. Any other text shows the header
                // entry for that text and replaces the list with up to ten stored keys containing
                // it.
                if (TextUtils.isEmpty(query)){
                	searchHeader.setVisibility(View.GONE);
                    results = wwSearchHistoryHelper.loadTopTenKey();
                    arrayAdapter.clear();
                    arrayAdapter.addAll(results);
                }else{
                	searchHeader.setVisibility(View.VISIBLE);
                	// searchHeaderHint is used as a format string, with the query as its one
                	// argument.
                	searchHeaderTv.setText(String.format(searchHeaderHint,query));
                	// The tag keeps the raw query for the header click handler, separate from the
                	// formatted label.
                	searchHeaderTv.setTag(query);
                    List<String> result = wwSearchHistoryHelper.loadTopTenKey(query);
                    arrayAdapter.clear();
                    arrayAdapter.addAll(result);
                }
                return true;
            }
        });
		
		
	}
	
	/**
	 * Sets the SearchView input background
	 */
	private void setSearchViewBackground(){
		try{ 
			// mSearchPlate is a private field of the platform SearchView, read by reflection. If
			// the field is missing or access fails, the exception is printed and the default
			// background stays.
			Field searchPlateField = searchView.getClass().getDeclaredField("mSearchPlate"); 
			searchPlateField.setAccessible(true); 
			View searchPlate = (View)searchPlateField.get(searchView);    
			searchPlate.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ww_search_input)); 
		}catch(Exception e){
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Called with the chosen key after it has been saved to history; subclasses decide how to show
	 * the results.
	 */
	abstract protected void startActivity(String KeyWord);

	@Override
    protected void onDestroy() {
        super.onDestroy();
        mActivity = null;
        mContext = null;
        searchView = null;
        searchHistoryListView = null;
        arrayAdapter = null;
        results = null;
        setContentView(R.layout.view_null);
    }
	
	/**
	 * Receives the launch intent as the last step of onCreate, after all views and listeners are
	 * ready.
	 */
	abstract protected void getData(Intent intent);

}
