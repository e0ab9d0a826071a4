/*
 * Concrete history screen that opens TaskSearchResultActivity with the chosen keyword in the
 * KeyWord extra.
 */
package mimeno.taskforce.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.handmark.pulltorefresh.library.internal.Utils;

/**
 * 任务搜索历史界面，选定关键字后打开任务搜索结果界面。
 */
public class TaskSearchHistoryActivity extends TaskBaseSearchHistoryActivity {

    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }

    /**
     * Uses nothing from the launching intent.
     */
    @Override
    protected void getData(Intent intent) {

    }

    @Override
    protected void startActivity(String keyWord) {
        // A second pick in quick succession opens nothing.
        if (!Utils.isFastDoubleClick()) {
            Intent intent = new Intent(mActivity, TaskSearchResultActivity.class);
            intent.putExtra("KeyWord", keyWord);
            startActivity(intent);
        }
    }
}
