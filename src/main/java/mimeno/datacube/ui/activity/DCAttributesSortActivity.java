/*
 * Lets the user reorder a list of report metadata properties by dragging and returns the new
 * order. initData loads the list from the 'ReportMetadataProperties' extra into AttributesAdapter,
 * which initView also registers as the DragSortListView's drop listener, so drops are reported to
 * the same adapter that holds the data. The title-bar finish control sends adapter.getData() back
 * under the same extra with RESULT_OK, while the logo goes back through onBackPressed without
 * setting a result.
 */
package mimeno.datacube.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.AttributesAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.handmark.pulltorefresh.library.internal.Utils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 排序属性页面
 */
public class DCAttributesSortActivity extends BaseActivity {

    /**
     * Holds the list in its current order; shared by the drop listener and the finish handler.
     */
    private AttributesAdapter adapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.dc_activity_attributes_sort);
        initActionBar();
        // initView must run before initData, which hands the list to the adapter created there.
        initView();
        initData();
    }

    private void initActionBar() {
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setTitleText(R.string.dc_sort_title);
        abTitleBar.setLogo(R.drawable.dc_menu_back_icon);
        abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
                R.drawable.actionbar_datacube_backbg));
        View rightView = LayoutInflater.from(this).inflate(
                R.layout.actionbar_right_view_layout, null);
        TextView rightTextView = (TextView) rightView.findViewById(R.id.tvRight);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(R.string.dc_sort_finish);
        abTitleBar.clearRightView();
        abTitleBar.addRightView(rightView);

        responseToBack(abTitleBar);
        responseToFinish(rightTextView);
    }

    private void responseToBack(AbTitleBar abTitleBar) {
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    onBackPressed();
                }
            }
        });
    }

    private void responseToFinish(TextView rightTextView) {
        rightTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent();
                    // The cast requires getData to return an ArrayList; any other List type throws
                    // ClassCastException here.
                    intent.putParcelableArrayListExtra("ReportMetadataProperties",
                            (ArrayList<ReportMetadataProperties>) adapter.getData());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private void initView() {
        DragSortListView listView = (DragSortListView) findViewById(R.id.listView);
        adapter = new AttributesAdapter(this, R.layout.dc_activity_attributes_sort_listview_item);
        listView.setDropListener(adapter);
        listView.setDragEnabled(true);
        listView.setAdapter(adapter);
    }

    private void initData() {
        List<ReportMetadataProperties> attributesItems = getIntent().getParcelableArrayListExtra(
                "ReportMetadataProperties");
        adapter.setData(attributesItems);
    }

}
