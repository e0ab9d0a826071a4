/*
 * Opens WWSearchResultActivity with the chosen key under the "KeyWord" extra, which that
 * activity's getData reads; the launch intent itself is ignored here.
 */
package mimeno.wishingwell.ui.search;

import android.content.Intent;

import com.handmark.pulltorefresh.library.internal.Utils;

public class WWSearchHistoryActivity extends WWBaseSearchHistoryActivity{

	@Override
	protected void getData(Intent intent) {}

	@Override
    protected void startActivity(String KeyWord){
		if(!Utils.isFastDoubleClick()){
		Intent intent = new Intent(this,WWSearchResultActivity.class);
		intent.putExtra("KeyWord",KeyWord);
		startActivity(intent);
		}
	}
}
