package mimeno.wishingwell.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import mimeno.wishingwell.ui.adapter.CityExpandableListAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.handmark.pulltorefresh.library.internal.Utils;

/**
 * Picks the city an address search looks in: the provinces open to their cities, and the city
 * tapped goes back to the caller under "city".
 */
public class CitySelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_city_select);
        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.select_city_title);
        titleBar.setLogo(R.drawable.menu_ww_back_selector);

        final CityExpandableListAdapter adapter = new CityExpandableListAdapter(this);
        ExpandableListView cityList = (ExpandableListView) findViewById(R.id.city_list);
        cityList.setAdapter(adapter);
        cityList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                if (!Utils.isFastDoubleClick()) {
                    Intent data = new Intent();
                    data.putExtra("city", adapter.getChild(groupPosition, childPosition).toString());
                    setResult(RESULT_OK, data);
                    finish();
                }
                return true;
            }
        });
    }
}
