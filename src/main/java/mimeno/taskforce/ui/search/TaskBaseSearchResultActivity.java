/*
 * Base screen for search results. onCreate sets the layout under the title bar, makes the
 * title-bar logo a back button, looks up the result list and the no-result image, then calls the
 * subclass hook getData with the launching intent. Subclasses fill the list and react to it
 * through the protected helpers. These work only after onCreate has run initView and before
 * onDestroy clears mResultList.
 */
package mimeno.taskforce.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import mimeno.taskforce.ui.R;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.handmark.pulltorefresh.library.internal.Utils;

/**
 * 任务搜索结果界面
 */
public abstract class TaskBaseSearchResultActivity extends BaseActivity {

    private ListView mResultList;


    private ImageView noResultIv;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setAbContentView(R.layout.layout_task_base_search_result_activity);
        initAbTitleBar();
        initView();
        getData(getIntent());
    }

    private void initAbTitleBar() {
        AbTitleBar mAbTitleBar = this.getTitleBar();
        // Long titles are cut at the end with an ellipsis.
        mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
        mAbTitleBar.setTitleText(R.string.task_search_result_title);
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a second tap on the back logo in quick succession.
                if (!Utils.isFastDoubleClick()) {
                    onBackPressed();
                }
            }
        });
    }

    private void initView() {
        mResultList = (ListView) findViewById(R.id.lv_result);
        noResultIv = (ImageView) findViewById(R.id.iv_no_result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mResultList = null;
        this.setAbContentView(R.layout.view_null);
    }


    protected void setAdapter(BaseAdapter baseAdapter) {
        mResultList.setAdapter(baseAdapter);
    }

    protected void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mResultList.setOnItemClickListener(listener);
    }

    protected ListView getListView() {
        return mResultList;
    }

    protected abstract void getData(Intent intent);


    /**
     * Uses GONE rather than INVISIBLE, so the hidden image takes no space in the layout.
     */
    protected void setResultBackgroundVisible(boolean isVisible) {
        if (isVisible) {
            noResultIv.setVisibility(View.VISIBLE);
        } else {
            noResultIv.setVisibility(View.GONE);
        }
    }
}
