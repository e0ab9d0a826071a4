package collaboration.infrastructure.ui.search.nativeuser;

import android.content.Intent;

import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.search.atSearch.AtBaseSearchHistoryActivity;
import collaboration.infrastructure.ui.searchhistory.DirectorySearchHistoryHelper;

import com.handmark.pulltorefresh.library.internal.Utils;

/**
 * Search box over the directory's search history for the phone contacts ("UsersCount" of them);
 * a key opens the matching contacts.
 */
public class NativeUserSearchHistoryActivity extends AtBaseSearchHistoryActivity {

    private int usersCount;

    @Override
    protected void getData(Intent intent) {
        usersCount = intent.getIntExtra("UsersCount", 0);
    }

    @Override
    public void initSearchHistoryHelper() {
        setSearchHistoryHelper(DirectorySearchHistoryHelper.getInstance(this));
    }

    @Override
    public void initSearchHint() {
        setSearchHint(getString(R.string.directory_fragment_search_native_user_text, usersCount));
    }

    @Override
    protected void startActivity(String query) {
        if (!Utils.isFastDoubleClick()) {
            Intent intent = new Intent(this, NativeUserSearchResultActivity.class);
            intent.putExtra("KeyWord", query);
            startActivity(intent);
        }
    }
}
