/*
 * Shows a search box over a list of saved search keywords and hands the chosen keyword to a
 * subclass. onCreate sets the layout, fills mActivity and mContext, builds the list from
 * TaskSearchHistoryHelper and attaches the listeners, then calls the subclass hook getData.
 * initData must run before initView, because inflating the header and swapping the search
 * background use those two fields. Typing reloads the list from the helper, and a non-empty query
 * also shows a header row that echoes it. Submitting, or tapping the header, stores the keyword
 * through the helper before calling startActivity(String); tapping a history row passes its text
 * without storing it.
 */
package mimeno.taskforce.ui.search;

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

import mimeno.taskforce.ui.R;
import mimeno.taskforce.ui.searchhistory.TaskSearchHistoryHelper;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.lang.reflect.Field;
import java.util.List;

/**
 * 任务搜索历史界面
 * <p/>
 * 显示搜索历史，提交关键字或点击历史项后由子类打开搜索结果界面。
 */
public abstract class TaskBaseSearchHistoryActivity extends Activity {

    private Activity mActivity;

    private Context mContext;

    protected SearchView searchView;

    private ImageView backIv;

    private ListView searchHistoryListView;

    /**
     * Backed by results when it is built. setNotifyOnChange(true) makes each clear and addAll in
     * onQueryTextChange redraw the list at once.
     */
    private ArrayAdapter arrayAdapter;

    private List<String> results;

    private RelativeLayout searchHeader;

    private TextView searchHeaderTv;

    /**
     * Used as a String.format pattern whose single argument is the current query; the result is
     * the header row's text.
     */
    private String searchHeaderHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_task_base_search_activity);
        initData();
        initView();
        setWidgetListener();
        getData(getIntent());
    }

    private void initData() {
        mActivity = this;
        mContext = getApplicationContext();
        searchHeaderHint = getString(R.string.task_search_header_hint);
    }

    private void initView() {
        initListView();
        backIv = (ImageView) findViewById(R.id.iv_back);
        searchView = (SearchView) findViewById(R.id.sv);
        // Expands the SearchView so its input field shows right away instead of the collapsed
        // search icon.
        searchView.onActionViewExpanded();
        setSearchViewBackground();
    }

    private void initListView() {
        searchHistoryListView = (ListView) findViewById(R.id.search_history);
        RelativeLayout header = (RelativeLayout) View.inflate(mActivity, R.layout.layout_task_search_history_list_header, null);
        searchHeader = (RelativeLayout) header.findViewById(R.id.rl_search_header);
        searchHeaderTv = (TextView) header.findViewById(R.id.search_header_tv);
        searchHeader.setVisibility(View.GONE);
        // The header is added before setAdapter, which older platform versions require for
        // addHeaderView.
        searchHistoryListView.addHeaderView(header);
        final TaskSearchHistoryHelper taskSearchHistoryHelper = TaskSearchHistoryHelper.getInstance(mActivity);
        results = taskSearchHistoryHelper.loadTopTenKey();
        arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.layout_task_search_history_list_item, R.id.text, results);
        arrayAdapter.setNotifyOnChange(true);
        searchHistoryListView.setAdapter(arrayAdapter);
        searchHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 第 0 项是显示当前输入关键字的列表头
                if (0 == position) {
                    // The raw keyword comes from the tag set in onQueryTextChange, not from the
                    // formatted header text. The header is only visible after a non-empty query,
                    // so the tag holds that query.
                    String keyWords = (String) searchHeaderTv.getTag();
                    taskSearchHistoryHelper.addKey(keyWords);
                    startActivity(keyWords);
                } else {
                    // parent.getItemAtPosition accounts for the header row, so position 1 returns
                    // the first keyword in the adapter.
                    startActivity((String) parent.getItemAtPosition(position));
                }
            }
        });
    }

    private void setWidgetListener() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap in quick succession is ignored by Utils.isFastDoubleClick.
                if (!Utils.isFastDoubleClick()) {
                    onBackPressed();
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            TaskSearchHistoryHelper taskSearchHistoryHelper = TaskSearchHistoryHelper.getInstance(mActivity);

            @Override
            public boolean onQueryTextSubmit(String query) {

                // The submitted query is saved to history before the subclass opens the results.
                // Returning true tells the SearchView the submit was handled.
                taskSearchHistoryHelper.addKey(query);
                startActivity(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // An empty query hides the header and reloads the unfiltered history. Otherwise
                // the list shows what the helper returns for that query.
                if (TextUtils.isEmpty(query)) {
                    searchHeader.setVisibility(View.GONE);
                    results = taskSearchHistoryHelper.loadTopTenKey();
                    arrayAdapter.clear();
                    arrayAdapter.addAll(results);
                } else {
                    searchHeader.setVisibility(View.VISIBLE);
                    searchHeaderTv.setText(String.format(searchHeaderHint, query));
                    searchHeaderTv.setTag(query);
                    // This local list shadows the field, so results keeps the last unfiltered
                    // load.
                    List<String> results = taskSearchHistoryHelper.loadTopTenKey(query);
                    arrayAdapter.clear();
                    arrayAdapter.addAll(results);
                }
                return true;
            }
        });
    }

    // 通过反射替换 SearchView 内部输入框的背景
    private void setSearchViewBackground() {
        try {
            // Reads the SearchView's private mSearchPlate field by name. If that field is absent
            // or inaccessible, the exception is printed and the default background stays.
            Field ownField = searchView.getClass().getDeclaredField("mSearchPlate");
            ownField.setAccessible(true);
            View mView = (View) ownField.get(searchView);
            mView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.task_search_input_bg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivity = null;
        mContext = null;
        searchView = null;
        searchHistoryListView = null;
        arrayAdapter = null;
        results = null;
        // After the references are cleared, the content is replaced with the view_null layout.
        setContentView(R.layout.view_null);
    }

    /**
     * Called at the end of onCreate with the launching intent, after all views and listeners
     * exist.
     */
    protected abstract void getData(Intent intent);

    /**
     * Receives the keyword picked by submit, header tap or history tap. This String overload is
     * separate from Activity.startActivity(Intent).
     */
    protected abstract void startActivity(String keyWord);
}
