/*
 * Search history screen for talks: it sets the search hint and plugs in the shared talk history
 * store. When a keyword is chosen, it opens TalkSearchResultActivity with that keyword in the
 * "KeyWord" extra.
 */
package mimeno.app.search.talk;

import android.content.Intent;
import android.os.Bundle;

import mimeno.app.R;

import collaboration.infrastructure.ui.search.base.BaseSearchHistoryActivity;

import com.handmark.pulltorefresh.library.internal.Utils;

public class TalkSearchHistoryActivity extends BaseSearchHistoryActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSearchHint(this.getString(R.string.search_text));
    }

    @Override
    public void initSearchHistoryHelper() {
        // Uses the process-wide singleton, so this screen and any other caller share one database
        // helper and its lock.
        TalkSearchHistoryHelper historyHelper = TalkSearchHistoryHelper.getInstance(this.getActivity());
        setSearchHistoryHelper(historyHelper);
    }

    @Override
    public void initSearchHint() {
        String hint = this.getString(R.string.search_text);
        setSearchHint(hint);
    }

    @Override
    protected void getData(Intent data) {
        // do nothing
    }

    @Override
    protected void startActivity(String keyWord) {
        // Ignores a rapid second tap so that one choice does not open two result screens.
        if (!Utils.isFastDoubleClick()) {
            Intent intent = new Intent(TalkSearchHistoryActivity.this, TalkSearchResultActivity.class);
            intent.putExtra("KeyWord", keyWord);
            startActivity(intent);
        }
    }
}
