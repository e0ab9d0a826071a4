/*
 * Base for search result screens. onCreate sets the title-bar content layout and calls getData,
 * initAbTitleBar, initWidget and initView in that order. Subclasses therefore fill the list
 * through setAdapter and setOnItemClickListener inside initView, after initWidget has found the
 * list and the no-result image. The title bar shows a fixed, end-ellipsized title and a back logo
 * that calls onBackPressed.
 */
package collaboration.infrastructure.ui.search.atSearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.handmark.pulltorefresh.library.internal.Utils;

public abstract class AtBaseSearchResultActivity extends BaseActivity {
	protected AbTitleBar mAbTitleBar;
	private ListView mResultList;
	private ImageView noResultIv;
	private Activity mActivity;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mActivity = this;
		setAbContentView(R.layout.layout_user_base_search_result_activity);
		getData(getIntent());
		initAbTitleBar();
		// initWidget has to precede initView, because setAdapter, setOnItemClickListener and
		// getListView all dereference mResultList.
		initWidget();
		initView();
	}

	protected Activity getActivity() {
		return this.mActivity;
	}

	/**
	 * Overridable: a subclass can call super and then replace the logo, which is applied here
	 * first.
	 */
	protected void initAbTitleBar() {
		this.mAbTitleBar = getTitleBar();
		this.mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);

		this.mAbTitleBar.setTitleText(R.string.user_search_result_title);

		this.mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);

		this.mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		this.mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The guard ignores a second tap that lands too quickly, so back is not pressed
				// twice.
				if (!Utils.isFastDoubleClick())
					AtBaseSearchResultActivity.this.onBackPressed();
			}
		});
	}

	private void initWidget() {
		this.mResultList = ((ListView) findViewById(R.id.lv_result));
		this.noResultIv = ((ImageView) findViewById(R.id.iv_no_result));
	}

	protected void onDestroy() {
		super.onDestroy();
		this.mResultList = null;
		// mResultList is null after this, so setAdapter, setOnItemClickListener and getListView no
		// longer work.
		setAbContentView(R.layout.view_null);
	}

	protected abstract void getData(Intent intent);

	protected abstract void initView();

	protected void setAdapter(BaseAdapter adapter) {
		this.mResultList.setAdapter(adapter);
	}

	protected void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.mResultList.setOnItemClickListener(listener);
	}

	protected ListView getListView() {
		return this.mResultList;
	}

	protected void setNoResultBackgroundVisible(boolean visible) {
		// This uses GONE rather than INVISIBLE when hiding, so the placeholder takes no layout
		// space.
		if (visible)
			this.noResultIv.setVisibility(View.VISIBLE);
		else
			this.noResultIv.setVisibility(View.GONE);
	}
}
