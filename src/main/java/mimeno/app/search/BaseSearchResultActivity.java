package mimeno.app.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import mimeno.app.R;

import collaboration.infrastructure.ui.BaseActivity;

import com.handmark.pulltorefresh.library.internal.Utils;

/**
 * The results of a search: one list and an image shown when nothing was found. getData reads the
 * search only once the screen's own onCreate has run (onPostCreate), so a screen that asks for its
 * results by notification has registered for the answer before the question goes out.
 */
public abstract class BaseSearchResultActivity extends BaseActivity {

	protected View rootLayout;
	private ListView mResultList;
	private ImageView noResultIv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.search_base_result);
		initAbTitleBar();
		rootLayout = findViewById(R.id.search_result_root);
		mResultList = (ListView) findViewById(R.id.search_result_list_view);
		noResultIv = (ImageView) findViewById(R.id.search_result_no_result);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getData(getIntent());
	}

	private void initAbTitleBar() {
		mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
		mAbTitleBar.setTitleText(R.string.search_result_title);
		mAbTitleBar.setLogo(R.drawable.qr_back_selector);
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					onBackPressed();
				}
			}
		});
	}

	/**
	 * Reads the search the screen was opened with.
	 */
	protected abstract void getData(Intent intent);

	protected void setAdapter(ListAdapter adapter) {
		mResultList.setAdapter(adapter);
	}

	protected void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mResultList.setOnItemClickListener(listener);
	}

	/**
	 * Shows the no-result image when true, hides it when false.
	 */
	protected void setResultBackgroundVisible(boolean visible) {
		noResultIv.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
