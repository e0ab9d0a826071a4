/*
 * Base screen for search results. It sets up a title bar whose logo acts as back, finds the result
 * list and the no-result image, and then hands the launch intent to the subclass's getData.
 * Subclasses fill the list only through setAdapter and setOnItemClickListener, and toggle the
 * empty-state image with setResultBackgroundVisible.
 */
package mimeno.wishingwell.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import mimeno.wishingwell.ui.R;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.handmark.pulltorefresh.library.internal.Utils;

public abstract class WWBaseSearchResultActivity extends BaseActivity {
	
	private ListView mResultList;
	private ImageView noResultIv;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_ww_base_search_result_activity);
        initAbTitleBar();
        initView();
        // getData runs after initView, so a subclass may call setAdapter or setOnItemClickListener
        // from it without hitting a null list.
        getData(getIntent());
    }
    
    private void initAbTitleBar(){
		 AbTitleBar mAbTitleBar = this.getTitleBar();
		 // Long titles are cut with an ellipsis at the end instead of wrapping.
		 mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
	     mAbTitleBar.setTitleText(R.string.ww_search_result_title);
	     mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
	     mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
	     mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	// Back is skipped when Utils.isFastDoubleClick() returns true.
	            	if (!Utils.isFastDoubleClick()){
	            		onBackPressed();
	            	}
	            }
	     });
	 }
    
    private void initView(){
    	mResultList = (ListView)findViewById(R.id.lv_result);
    	noResultIv = (ImageView)findViewById(R.id.iv_no_result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this mResultList is null, so setAdapter, setOnItemClickListener and getListView
        // must not be used once the activity is destroyed.
        mResultList = null;
        setAbContentView(R.layout.view_null);
    }
    
    abstract protected void getData(Intent intent);
    
    protected void setAdapter(BaseAdapter baseAdapter){
    	mResultList.setAdapter(baseAdapter);
    }
    
    protected void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
    	mResultList.setOnItemClickListener(onItemClickListener);
    }
    
    protected ListView getListView(){
    	return mResultList;
    }
    
    protected void setResultBackgroundVisible(boolean isVisible){
    	if (isVisible){
    		noResultIv.setVisibility(View.VISIBLE);
    	}else{
    		noResultIv.setVisibility(View.GONE);
    	}
    }

}
