package collaboration.infrastructure.ui.search.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.andbase.AbViewUtil;

/**
 * The results of a search: one list (sectioned lists keep their headers pinned) and an image
 * shown when nothing was found. getData reads the search before the title bar is set up, then
 * initView fills the list.
 */
public abstract class BaseSearchResultActivity extends BaseActivity {

    private ListView mResultList;
    private ImageView noResultIv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_base_search_result);
        getData(getIntent());
        initAbTitleBar();
        mResultList = (ListView) findViewById(R.id.search_result_list);
        noResultIv = (ImageView) findViewById(R.id.search_result_none);
        initView();
    }

    protected void initAbTitleBar() {
        mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
        mAbTitleBar.setTitleText(R.string.search_result_default_title);
        mAbTitleBar.setLogo(R.drawable.guide_web_back);
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AbViewUtil.isFastDoubleClick()) {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Reads the search the screen was opened with.
     */
    protected abstract void getData(Intent intent);

    /**
     * Sets the list up.
     */
    protected abstract void initView();

    protected void setAdapter(ListAdapter adapter) {
        mResultList.setAdapter(adapter);
    }

    protected void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mResultList.setOnItemClickListener(listener);
    }

    protected void setNoResultBackgroundVisible(boolean visible) {
        noResultIv.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
