/*
 * Reads the role from the launching intent (-1 when absent). When a search key is chosen, opens
 * archive search results with "Role" and "KeyWord" extras.
 */
package mimeno.wishingwell.ui.search;

import android.content.Intent;

public class WWArchiveSearchHistoryActivity extends WWBaseSearchHistoryActivity {
    private int role;

    @Override
    protected void startActivity(String key) {
        Intent i = new Intent(this, WWArchiveSearchResultActivity.class);
        i.putExtra("Role", role);
        i.putExtra("KeyWord", key);
        startActivity(i);
    }

    @Override
    protected void getData(Intent intent) {
        role = intent.getIntExtra("Role", -1);
    }
}
