/*
 * History screen for user-management search: it sets its own hint and opens
 * UserManageSearchResultActivity with the keyword under "KeyWord"; it reads no extras.
 */
package mimeno.app.search;

import android.content.Intent;
import android.os.Bundle;

import mimeno.app.R;

import com.handmark.pulltorefresh.library.internal.Utils;

/**
 * 用户管理搜索历史
 */
public class UserManageSearchHistoryActivity extends BaseSearchHistoryActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSearchHint(getString(R.string.user_manage_search_hint));
	}
	
	@Override
	protected void startActivity(String keyWord) {
		// The result screen opens only while isFastDoubleClick returns false.
		if(!Utils.isFastDoubleClick()){
			Intent intent = new Intent(this,UserManageSearchResultActivity.class);
			intent.putExtra("KeyWord", keyWord);
			startActivity(intent);
		}
	}

	@Override
	protected void getData(Intent intent) {}
	

}
