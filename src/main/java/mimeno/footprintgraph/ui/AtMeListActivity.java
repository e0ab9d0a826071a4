/*
 * Shows a list of users taken from the launching intent and opens a user detail screen for the
 * tapped row. onCreate reads the "TargetUserIds" extra through initDate before building the
 * adapter. If a "Footprint" extra is present, its footprintats replace that list, because setData
 * is called a second time. The title bar logo acts as a back button.
 */
package mimeno.footprintgraph.ui;

import android.common.Guid;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import mimeno.footprintgraph.TargetUserId;
import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.ui.adapter.AtMeListAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.UserDetailActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import java.util.ArrayList;

public class AtMeListActivity extends BaseActivity {

    private ListView listView;
    private ArrayList<TargetUserId> targetUserIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the adapter is built, since targetUserIds is read a few lines below; a
        // missing extra leaves it null and the list starts empty.
        initDate();
        setAbContentView(R.layout.layout_at_me_list_activity);
        initAbTitleBar();
        listView = (ListView) findViewById(R.id.at_me_list_view);
        final AtMeListAdapter atMeListAdapter = new AtMeListAdapter(this);
        if (targetUserIds != null)
            atMeListAdapter.setData(targetUserIds);
        listView.setAdapter(atMeListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the adapter's getItem returning a Guid, which is passed on
                // under the key "UserId".
                Guid userId = (Guid) parent.getAdapter().getItem(position);
                Intent intent = new Intent(AtMeListActivity.this, UserDetailActivity.class);
                intent.putExtra("UserId", userId);
                startActivity(intent);
            }
        });

        // Read after the adapter and listener are set up; when present, this data takes over from
        // the TargetUserIds extra.
        Footprint footprint = (Footprint) getIntent().getSerializableExtra("Footprint");
        if (footprint != null){
            atMeListAdapter.setData(footprint.footprintats);
        }

    }

    private void initDate() {

        targetUserIds = (ArrayList<TargetUserId>) getIntent().getSerializableExtra("TargetUserIds");
    }

    private void initAbTitleBar() {
        AbTitleBar abTitleBar = getTitleBar();
        mAbTitleBar.clearRightView();
        mAbTitleBar.clearTitleView();
        abTitleBar.setLogo(getResources().getDrawable(R.drawable.btn_footprint_back_selector));
        abTitleBar.setBackgroundResource(R.drawable.actionbar_footprint_bg);
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        abTitleBar.setTitleText(R.string.at_me_title_name);
    }
}
