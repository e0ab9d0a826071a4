package mimeno.datacube.ui.activity;

import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.entity.Sort;
import mimeno.datacube.enums.ReportPropertyType;
import mimeno.datacube.invokeitem.DefaultFilterInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.AnalysisPropertyFilterAdapter;
import mimeno.datacube.ui.adapter.AnalysisSortFilterAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.ExGridView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for picking two grouping properties and a sort (property plus direction) for an analysis
 * report. It returns the picks to the caller and can also save them as the user's default for the
 * report template.
 */
public class AnalysisFilterActivity extends BaseActivity {

    private AbTitleBar abTitleBar;

    private List<ReportMetadataProperties> filterTagList;

    private TextView propertyOnePrompt;
    private TextView propertySecondPrompt;
    private TextView sortPrompt;

    private TextView sortAsc;
    private TextView sortDesc;

    private TextView setDefault;
    private Button confirmBtn;

    private ExGridView propertyOneGridView;
    private AnalysisPropertyFilterAdapter propertyOneAdapter;
    private ExGridView propertySecondGridView;
    private AnalysisPropertyFilterAdapter propertySecondAdapter;
    private ExGridView sortGridView;
    private AnalysisSortFilterAdapter sortAdapter;

    private Guid oldSelectedPropertyOneId;
    private Guid oldSelectedPropertySecondId;
    private Guid oldSelectedSortId;
    private boolean oldSortIsAsc;
    private ReportMetadataProperties newSelectedPropertyOne;
    private ReportMetadataProperties newSelectedPropertySecond;
    private Sort newSelectedSort;
    private List<Sort> sortList;
    private Guid reportTemplateId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.analysis_filter_activity);

        // The order matters. The adapters and prompts read the selections resolved here, and
        // initSortDataAndAdapter may replace newSelectedSort, so it must run before the asc/desc
        // buttons and prompts are drawn.
        getIntentData();
        initAbTitleBar();
        initView();
        initAdapter();
        initSortDataAndAdapter();
        resetAscDescSelected();
        resetPrompt();
        setListener();

    }

    /**
     * Builds the tag list from the "MetadataString" extra and resolves the previous selections
     * against it. Each selection falls back to a default when its id is missing or not found, so
     * none of the newSelected fields is left null.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        String metadataStr = intent.getStringExtra("MetadataString");
        filterTagList =
                ReportTemplate
                        .deserializeMetadataProperties(metadataStr);
        //默认增加“笔记”这个，代表没有笔记的进行过滤掉
        ReportMetadataProperties notesFilterTag = new ReportMetadataProperties();
        // The notes tag is appended last with the empty Guid as its id, so it never takes the
        // default slot at index 0 unless the metadata list is empty.
        notesFilterTag.setId(Guid.empty);
        notesFilterTag.setDisplayName(getResources().getString(
                R.string.dc_fragment_notes));
        notesFilterTag.setType(ReportPropertyType.String.toString());
        filterTagList.add(notesFilterTag);

        oldSelectedPropertyOneId = (Guid) intent
                .getSerializableExtra("oldSelectedPropertyOneId");
        oldSelectedPropertySecondId = (Guid) intent
                .getSerializableExtra("oldSelectedPropertySecondId");
        oldSelectedSortId = (Guid) intent
                .getSerializableExtra("oldSelectedSortId");
        oldSortIsAsc = intent.getBooleanExtra("oldSelectedSortIsAsc", false);
        reportTemplateId = (Guid) intent.getSerializableExtra("reportTemplateId");
        // With no previous second property, the second property starts equal to the first one.
        if (oldSelectedPropertySecondId == null)
            oldSelectedPropertySecondId = oldSelectedPropertyOneId;
        // An empty or absent previous sort id means the "recent update" sort on CreatedTime. It is
        // keyed by the empty Guid and keeps the previous direction.
        if(Guid.isNullOrEmpty(oldSelectedSortId))
        {
            newSelectedSort = new Sort();
            newSelectedSort.setPropertyId(Guid.empty);
            newSelectedSort.setPropertyName("CreatedTime");
            newSelectedSort.setSortName(getString(R.string.dc_recent_update));
            newSelectedSort.setIsAscending(oldSortIsAsc);
        }
        // The else-if means one tag can only match the first property. When both old ids are
        // equal, the second property is left null here and filled with the first one below.
        for (ReportMetadataProperties item : filterTagList) {
            if (item.getId().equals(oldSelectedPropertyOneId)) {
                newSelectedPropertyOne = item;
            } else if (item.getId().equals(oldSelectedPropertySecondId)) {
                newSelectedPropertySecond = item;
            }
            // Sort ids are only matched when non-empty, so the notes tag's empty Guid can never be
            // taken as a sort property. The newSelectedSort null check keeps the first match.
            if(!Guid.isNullOrEmpty(oldSelectedSortId) && newSelectedSort==null)
            {
                if (item.getId().equals(oldSelectedSortId))
                {
                    newSelectedSort = new Sort();
                    newSelectedSort.setPropertyId(item.getId());
                    newSelectedSort.setPropertyName(item.getDisplayName());
                    newSelectedSort.setSortName(item.getDisplayName());
                    newSelectedSort.setIsAscending(oldSortIsAsc);
                }
            }
        }
        // An unknown previous first-property id falls back to the first tag in the list.
        if (newSelectedPropertyOne == null)
            newSelectedPropertyOne = filterTagList.get(0);
        if (newSelectedPropertySecond == null)
            newSelectedPropertySecond = newSelectedPropertyOne;
        // The previous sort id named no tag, so fall back to the recent-update sort.
        if (newSelectedSort == null) {
            Sort recentUpdateSort = new Sort();
            recentUpdateSort.setPropertyId(Guid.empty);
            recentUpdateSort.setPropertyName("CreatedTime");
            recentUpdateSort.setSortName(getString(R.string.dc_recent_update));
            recentUpdateSort.setIsAscending(oldSortIsAsc);
            newSelectedSort = recentUpdateSort;
        }
    }

    private void resetPrompt() {
        propertyOnePrompt.setText(newSelectedPropertyOne.getDisplayName());
        propertySecondPrompt.setText(newSelectedPropertySecond
                .getDisplayName());
        sortPrompt.setText(newSelectedSort.getSortName());
    }

    private void initAbTitleBar() {
        abTitleBar = getTitleBar();
        abTitleBar.setLogo(R.drawable.datacube_time_check_close_selector);
        abTitleBar.setTitleText(getString(R.string.more_conditions));
        abTitleBar.setTitleBarBackgroundColor(getResources().getColor(
                R.color.white));
        abTitleBar.clearRightView();
        abTitleBar.setLogoOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    private void initView() {
        propertyOnePrompt = (TextView) findViewById(R.id.property_one_prompt);
        propertySecondPrompt = (TextView) findViewById(R.id.proerty_second_prompt);
        sortPrompt = (TextView) findViewById(R.id.sort_check_prompt);
        sortAsc = (TextView) findViewById(R.id.sort_asc);
        sortDesc = (TextView) findViewById(R.id.sort_desc);
        setDefault = (TextView) findViewById(R.id.set_default);
        confirmBtn = (Button) findViewById(R.id.confirm);
        propertyOneGridView = (ExGridView) findViewById(R.id.property_one);
        propertySecondGridView = (ExGridView) findViewById(R.id.property_second);
        sortGridView = (ExGridView) findViewById(R.id.sort_tag);
    }

    private void initAdapter() {
        propertyOneAdapter = new AnalysisPropertyFilterAdapter(this);
        propertyOneAdapter.setData(filterTagList, newSelectedPropertyOne);
        propertySecondAdapter = new AnalysisPropertyFilterAdapter(this);
        propertySecondAdapter.setData(filterTagList, newSelectedPropertySecond);
        propertyOneGridView.setAdapter(propertyOneAdapter);
        propertySecondGridView.setAdapter(propertySecondAdapter);
    }

    /**
     * Rebuilds the sort choices on every call, with recent update always first. Each entry is a
     * new Sort object, so direction changes made on the old entries are not carried over.
     */
    private void initSortDataAndAdapter() {
        if (sortList == null)
            sortList = new ArrayList<Sort>();
        else
            sortList.clear();
        Sort recentUpdateSort = new Sort();
        recentUpdateSort.setPropertyId(Guid.empty);
        recentUpdateSort.setPropertyName("CreatedTime");
        recentUpdateSort.setSortName(getString(R.string.dc_recent_update));
        // Only the entry matching the current sort keeps its direction. Every other entry starts
        // ascending.
        if (newSelectedSort.getPropertyId().equals(recentUpdateSort.getPropertyId()))
            recentUpdateSort.setIsAscending(newSelectedSort.isAscending());
        else
            recentUpdateSort.setIsAscending(true);
        sortList.add(recentUpdateSort);
        // This is always true after getIntentData. When it is false, the list has only the
        // recent-update entry and newSelectedSort is not checked against it.
        if (newSelectedPropertyOne != null) {
            if (filterTagList != null) {
                for (ReportMetadataProperties propertiesItem : filterTagList) {
                    //仅对数字与时间按钮排序
                    if (ReportPropertyType.isTimeType(propertiesItem.getType())
                            || ReportPropertyType.isNumType(propertiesItem
                                    .getType())) {
                        Sort propertyItemSort = new Sort();
                        propertyItemSort.setPropertyId(propertiesItem.getId());
                        propertyItemSort.setPropertyName(propertiesItem
                                .getDisplayName());
                        propertyItemSort.setSortName(propertiesItem
                                .getDisplayName());
                        if (newSelectedSort.getPropertyId().equals(
                                propertyItemSort.getPropertyId()))
                            propertyItemSort.setIsAscending(newSelectedSort
                                    .isAscending());
                        else
                            propertyItemSort.setIsAscending(true);
                        // Entries equal to one already in the list are skipped, as decided by
                        // Sort.equals.
                        if (!sortList.contains(propertyItemSort))
                            sortList.add(propertyItemSort);
                    }
                }
            }
            // If the current sort's property is not among the choices, the selection falls back to
            // recent update at index 0, which is always present.
            boolean newSelectSortInSortList = false;
            for (Sort sortItem : sortList) {
                if (sortItem.getPropertyId().equals(
                        newSelectedSort.getPropertyId())) {
                    newSelectSortInSortList = true;
                    break;
                }
            }
            if(!newSelectSortInSortList)
                newSelectedSort = sortList.get(0);
        }
        sortAdapter = new AnalysisSortFilterAdapter(this);
        sortAdapter.setData(sortList, newSelectedSort);
        sortGridView.setAdapter(sortAdapter);
    }

    private void resetAscDescSelected() {
        if (newSelectedSort.isAscending()) {
            sortAsc.setBackgroundResource(R.drawable.dc_sort_asc_select);
            sortDesc.setBackgroundResource(R.drawable.dc_sort_desc_not_select);
        } else {
            sortAsc.setBackgroundResource(R.drawable.dc_sort_asc_not_select);
            sortDesc.setBackgroundResource(R.drawable.dc_sort_desc_select);
        }
    }

    private void setListener() {
        propertyOneGridView.setOnItemClickListener(propertyOneItemClicklistener);
        propertySecondGridView
                .setOnItemClickListener(propertySecondItemClicklistener);
        sortGridView.setOnItemClickListener(sortItemClicklistener);
        sortAsc.setOnClickListener(ascClicklistener);
        sortDesc.setOnClickListener(descClicklistener);
        setDefault.setOnClickListener(setDefaultClicklistener);
        confirmBtn.setOnClickListener(confirmClicklistener);
    }

    AdapterView.OnItemClickListener propertyOneItemClicklistener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            AnalysisPropertyFilterAdapter.ReportMetadataPropertiesSelect checkItem = (AnalysisPropertyFilterAdapter.ReportMetadataPropertiesSelect) propertyOneAdapter.getItem(position);
            // Tapping the item that is already selected does nothing.
            if (!checkItem.selected) {
                propertyOneAdapter.setSelected(checkItem);
                newSelectedPropertyOne = checkItem.reportMetadataProperties;
                // Changing the first property rebuilds the sort list. That rebuild can reset the
                // current sort to recent update.
                initSortDataAndAdapter();
                resetPrompt();
            }

        }
    };
    AdapterView.OnItemClickListener propertySecondItemClicklistener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            AnalysisPropertyFilterAdapter.ReportMetadataPropertiesSelect checkItem = (AnalysisPropertyFilterAdapter.ReportMetadataPropertiesSelect) propertySecondAdapter.getItem(position);
            if (!checkItem.selected) {
                propertySecondAdapter.setSelected(checkItem);
                newSelectedPropertySecond = checkItem.reportMetadataProperties;
                resetPrompt();
            }
        }
    };

    /**
     * Picking a sort adopts that entry's own direction, so the asc/desc buttons are redrawn.
     */
    AdapterView.OnItemClickListener sortItemClicklistener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            AnalysisSortFilterAdapter.SortSelected checkItem = (AnalysisSortFilterAdapter.SortSelected) sortAdapter.getItem(position);
            if (!checkItem.selected) {
                sortAdapter.setSelected(checkItem);
                newSelectedSort = checkItem.sort;
                resetAscDescSelected();
                resetPrompt();
            }
        }
    };

    View.OnClickListener ascClicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The direction is set on the selected Sort object itself, so the change is also seen
            // by whatever holds the same object.
            if (!newSelectedSort.isAscending()) {
                newSelectedSort.setIsAscending(true);
                resetAscDescSelected();
            }
        }
    };

    View.OnClickListener descClicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (newSelectedSort.isAscending()) {
                newSelectedSort.setIsAscending(false);
                resetAscDescSelected();
            }
        }
    };

    /**
     * Saves the current choices as the default for this report template and user. Nothing is sent
     * when no data cube engine is available.
     */
    View.OnClickListener setDefaultClicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The preference is built as its own JSON object and then stored as a string value
            // under "PreferenceJson" in the outer object. The key names are sent exactly as
            // written.
            JsonWriter valueJsonWriter = new JsonWriter();
            valueJsonWriter.beginObject();
            valueJsonWriter.name("mainPropertyId").value(
                    newSelectedPropertyOne.getId());
            valueJsonWriter.name("secondPropertyId").value(
                    newSelectedPropertySecond.getId());
            valueJsonWriter
                    .name("sortPromptyId")
                    .value(newSelectedSort.getPropertyId());
            valueJsonWriter.name("isAsc").value(newSelectedSort.isAscending());
            valueJsonWriter.endObject();

            JsonWriter jsonWriter = new JsonWriter();
            jsonWriter.beginObject();
            jsonWriter.name("PreferenceJson");
            jsonWriter.value(valueJsonWriter.close());
            jsonWriter.endObject();

            DefaultFilterInvokeItem defaultFilterInvokeItem = new DefaultFilterInvokeItem(
                    DirectoryConfiguration.getUserId(AnalysisFilterActivity.this), reportTemplateId, jsonWriter);
            HttpEngine httpEngine = DataCubeApplication.getDataCubeEngine();
            if (httpEngine != null) {
                LoadingView.show(AnalysisFilterActivity.this,
                        AnalysisFilterActivity.this);
                httpEngine.invokeAsync(defaultFilterInvokeItem,
                        3, true,
                        new HttpEngineHandleStatusCallBack(AnalysisFilterActivity.this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                            @Override
                            public void handleStatusSuccess(
                                    HttpInvokeItem invokeItem, boolean isCache) {
                                // The loading view is dismissed on both success and failure. The
                                // success toast appears only when the result code is 0, and a
                                // failure shows nothing here.
                                LoadingView.dismiss();
                                DefaultFilterInvokeItem.Result result = ((DefaultFilterInvokeItem) invokeItem).getOutput();
                                if (result.code == 0) {
                                    showToast(R.string.operation_http_success);
                                }
                            }

                            @Override
                            public void handleStatusFailure(
                                    HttpInvokeItem invokeItem, boolean isCache) {
                                LoadingView.dismiss();

                            }
                        });
            }
        }
    };

    View.OnClickListener confirmClicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A result is set only when something changed. Otherwise the screen closes without
            // setting RESULT_OK.
            if (judgeFilterIsChanged()) {
                Intent intent = new Intent();
                // These extra keys must match what the caller reads back. They mirror the "old…"
                // keys read in getIntentData.
                intent.putExtra("newSelectedPropertyOneId", newSelectedPropertyOne.getId());
                intent.putExtra("newSelectedPropertySecondId", newSelectedPropertySecond.getId());
                intent.putExtra("newSelectedSortId", newSelectedSort.getPropertyId());
                intent.putExtra("newSelectedSortIsAsc", newSelectedSort.isAscending());
                setResult(RESULT_OK, intent);
            }
            back();
        }
    };

    /**
     * Compares the current picks with the ids passed in, including the second id after its
     * fallback to the first one. The sort is counted as changed when either its property or its
     * direction differs.
     */
    private boolean judgeFilterIsChanged() {
        return !(newSelectedPropertyOne.getId().equals(oldSelectedPropertyOneId)
                && newSelectedPropertySecond.getId().equals(oldSelectedPropertySecondId)
                && newSelectedSort.getPropertyId().equals(oldSelectedSortId)
                && oldSortIsAsc == newSelectedSort.isAscending());
    }

    /**
     * The exit animation must be set right after finish so the close does not use the default
     * transition.
     */
    private void back() {
        finish();
        overridePendingTransition(R.anim.push_no_anim, R.anim.push_to_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here so it leaves with the same animation as the title-bar logo. It
        // never sets a result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
}
