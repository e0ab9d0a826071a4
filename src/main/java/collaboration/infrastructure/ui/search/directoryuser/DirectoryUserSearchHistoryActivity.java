package collaboration.infrastructure.ui.search.directoryuser;

import android.content.Intent;

import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.search.atSearch.AtBaseSearchHistoryActivity;
import collaboration.infrastructure.ui.searchhistory.DirectorySearchHistoryHelper;

import com.handmark.pulltorefresh.library.internal.Utils;

/**
 * Search box over the directory's search history; a key opens the matching colleagues.
 */
public class DirectoryUserSearchHistoryActivity extends AtBaseSearchHistoryActivity {

    @Override
    protected void getData(Intent intent) {
    }

    @Override
    public void initSearchHistoryHelper() {
        setSearchHistoryHelper(DirectorySearchHistoryHelper.getInstance(this));
    }

    @Override
    public void initSearchHint() {
        setSearchHint(getString(R.string.search_text));
    }

    @Override
    protected void startActivity(String query) {
        if (!Utils.isFastDoubleClick()) {
            Intent intent = new Intent(this, DirectoryUserSearchResultActivity.class);
            intent.putExtra("KeyWord", query);
            startActivity(intent);
        }
    }
}
