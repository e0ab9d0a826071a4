/*
 * Lets the user build a new report template or edit an existing one: a name, an ordered list of
 * fields, the people who fill it in, the people who view it, and whether it is public. The
 * launching intent supplies the template. A working copy is edited in place, and in edit mode a
 * separately parsed baseline copy is kept to detect whether anything changed. Field editing,
 * sorting and user picking happen on other screens, and their results come back through
 * onActivityResult to update the adapter or the participant lists. After each change
 * checkReportData runs in check-only mode to enable or grey out the finish button, and tapping
 * that button runs the same checks in submit mode, which sends a create or update request and
 * reports the outcome with toasts.
 */
package mimeno.datacube.ui.activity;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.entity.ReportTemplateParticipant;
import mimeno.datacube.enums.ReportPropertyType;
import mimeno.datacube.enums.ReportTemplateParticipantRole;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.CreateReportTemplateInvokeItem;
import mimeno.datacube.invokeitem.UpdateReportTemplateInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.DCCreateTemplatesAdapter;
import mimeno.datacube.ui.utils.DCConstantUtils;
import mimeno.datacube.ui.utils.DCListUtils;
import mimeno.datacube.ui.utils.DCUIHelper;
import mimeno.datacube.ui.utils.ReportTextChanged;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 添加与编辑报表模板
 */
public class DCCreateReportTemplateActivity extends BaseActivity implements DCCreateTemplatesAdapter.RemoveListener{

    /**
     * Upper bound on the number of fields: once the adapter holds this many, responseToAdd shows a
     * toast instead of opening the field picker, so a template can reach 50 fields but not 51.
     */
    private final static int MAX_COUNT = 50;
    private TextView rightViewTv;
    private EditText reportNameEt;
    private ListView listView;
    private TextView writeReportCountTv;
    private TextView viewReportCountTv;
    private CheckBox everyoneEditTb;
    private View writeLayout;
    private CheckBox isPublicTb;
    /**
     * Holds the field list in display order; its data is copied into the template on submit and
     * compared with the baseline in edit mode.
     */
    private DCCreateTemplatesAdapter adapter;
    /**
     * Working template, either taken from the intent or freshly created. The toggles write into it
     * directly, while name, participants and fields are copied into it only at submit time.
     */
    private ReportTemplate reportTemplate;
    /**
     * Users who must fill in the report, each with role RequiredReporter; they are left out of the
     * submitted list while everyone-reports is on.
     */
    private ArrayList<ReportTemplateParticipant> writeParticipants;
    /**
     * Users who may view the report, each with role Viewer; validation requires at least one.
     */
    private ArrayList<ReportTemplateParticipant> viewParticipants;
    private TextView sortView;
    /**
     * Baseline parsed separately from the template's JSON string, so edits to reportTemplate leave
     * it untouched; it stays null when no template came with the intent.
     */
    private ReportTemplate oldReportTemplate;
    //是否是创建报表
    private boolean isCreate;
    //是否来自商城
    private boolean isFromShop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAbContentView(R.layout.dc_activity_create_report_template);
        // Order matters: getData must fill reportTemplate before initView reads it, and
        // initActionBar and initView must create rightViewTv, reportNameEt and the adapter before
        // checkInputStatus reads them.
        getData();
        initActionBar();
        initView();
        checkInputStatus();

        // Checked after the screen is built, so the expiry dialog appears over the finished
        // editor.
        if(!AppProfileUtils.allowCreatingMoudle(DCCreateReportTemplateActivity.this, DataCubeApplication.dataCubeAppId)) {
            DialogUtility.showExpiredDialog(DCCreateReportTemplateActivity.this);
        }
    }

    /**
     * Reads the mode and the template from the intent and prepares empty participant lists, which
     * initFooterView fills later.
     */
    private void getData() {
        Intent intent = getIntent();
        // A missing extra means create mode.
        isCreate = intent.getBooleanExtra("IsCreateTemplate", true);
        if (intent.hasExtra("ReportTemplate")) {
            reportTemplate = intent.getParcelableExtra("ReportTemplate");
            // For templates that everyone reports on, only Viewer entries are kept. This matches
            // the list checkReportData builds when everyone reports, which also holds viewers
            // only.
            if (reportTemplate != null && reportTemplate.isEveryoneReporter()) {
                //当共同编辑是自己的时候，去掉即可填写报表的数据
                try {
                    if (reportTemplate.getParticipants() != null) {
                        Iterator<ReportTemplateParticipant> peopleIterator = reportTemplate.getParticipants().iterator();
                        while (peopleIterator.hasNext()) {
                            ReportTemplateParticipant item = peopleIterator.next();
                            if (ReportTemplateParticipantRole.toInt(item.getRole()) != ReportTemplateParticipantRole.toInt(ReportTemplateParticipantRole.Viewer)) {
                                peopleIterator.remove();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Parsed anew from JSON rather than sharing the parcelled object, so the baseline is
            // not affected by edits. It is filtered the same way as the working copy so that the
            // edit comparison in checkReportData lines up.
            oldReportTemplate = JSON.parseObject(reportTemplate.getJsonStr(), ReportTemplate.class);

            if (oldReportTemplate != null && oldReportTemplate.isEveryoneReporter()) {
                //当共同编辑是自己的时候，去掉即可填写报表的数据
                try {
                    if (oldReportTemplate.getParticipants() != null) {
                        Iterator<ReportTemplateParticipant> peopleIterator = oldReportTemplate.getParticipants().iterator();
                        while (peopleIterator.hasNext()) {
                            ReportTemplateParticipant item = peopleIterator.next();
                            if (ReportTemplateParticipantRole.toInt(item.getRole()) != ReportTemplateParticipantRole.toInt(ReportTemplateParticipantRole.Viewer)) {
                                peopleIterator.remove();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (reportTemplate != null) {
            //判断可以不可以来自商城
            isFromShop = !Guid.isNullOrEmpty(reportTemplate.getStoreProductId());
        }
        // Guarantees a non-null working template for every later step.
        if (reportTemplate == null) {
            reportTemplate = new ReportTemplate();
        }
        writeParticipants = new ArrayList<>();
        viewParticipants = new ArrayList<>();
    }

    /**
     * The title reflects the mode; the right-hand finish view is created here and wired up in
     * responseToFinish.
     */
    private void initActionBar() {
        // 设置actionbar样式
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setLogo(R.drawable.dc_menu_back_icon);
        abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_datacube_backbg));
        abTitleBar.setTitleText(isCreate ? getResources().getString(R.string.dc_add_create_template) : getResources().getString(R.string.dc_add_edit_template));
        // The finish button is a custom right view; checkInputStatus drives its enabled state and
        // colour.
        View rightView = LayoutInflater.from(this).inflate(R.layout.actionbar_right_view_layout, null);
        rightViewTv = (TextView) rightView.findViewById(R.id.tvRight);
        rightViewTv.setVisibility(View.VISIBLE);
        rightViewTv.setText(R.string.dc_add_report_finish);
        abTitleBar.clearRightView();
        abTitleBar.addRightView(rightView);
        responseToFinish(rightViewTv);
        // The logo acts as a back button and shares back() with the hardware back key.
        abTitleBar.setLogoOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back is always consumed here so that back() can ask for confirmation before edits are
        // discarded.
        if (keyCode ==KeyEvent.KEYCODE_BACK) {
            back();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Decides whether leaving would lose input and asks first if so. Shop templates always prompt.
     * In create mode any of these counts as input: a non-empty name, at least one field,
     * everyone-reports switched off, a non-empty viewer list, or public switched off. Edit mode
     * reuses checkReportData(false), which returns true only when the data is valid and differs
     * from the baseline, so an unchanged template, or one that fails validation, leaves without a
     * prompt.
     */
    private void back() {
        boolean isInputSomething = false;
        if (isFromShop) {
            isInputSomething = true;
        } else if (isCreate) {
            String reportName = reportNameEt.getText().toString();
            if (!TextUtils.isEmpty(reportName)) {
                isInputSomething = true;
            } else if (adapter.getCount() > 0) {
                isInputSomething = true;
            } else if (!reportTemplate.isEveryoneReporter()) {
                isInputSomething = true;
            } else if (!DCListUtils.isEmpty(viewParticipants)) {
                isInputSomething = true;
            } else if (!reportTemplate.isPublic()) {
                isInputSomething = true;
            }
        } else {
            isInputSomething = checkReportData(false);
        }
        if (isInputSomething) {
            // The message defaults to the edit wording and switches to the create wording when
            // isCreate is set.
            int contentResourceId = R.string.dc_give_up_edit_report_template;
            if (isCreate) {
                contentResourceId = R.string.dc_give_up_create_report_template;
            }
            // Only the positive button leaves; cancel keeps the user on the screen.
            DialogUtility.showPositiveNegativeAlertDialog(this, contentResourceId, R.string.give_up, R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    KeyboardManager.hideKeyboard(mContext);
                    // Hides the keyboard and drops the state before onBackPressed, in the same
                    // order as the no-prompt path below.
                    cleanData();
                    onBackPressed();
                }
            });
        } else {
            KeyboardManager.hideKeyboard(mContext);
            cleanData();
            onBackPressed();
        }
    }

    /**
     * Nulls the editing state and resets the mode flags. It must run only right before leaving,
     * because the listeners and checks dereference these fields.
     */
    private void cleanData() {
        adapter = null;
        oldReportTemplate = null;
        reportTemplate = null;
        writeParticipants = null;
        viewParticipants = null;
        isCreate = false;
        isFromShop = false;
    }

    /**
     * Refreshes the finish button through checkReportData in check-only mode, so it produces no
     * toast and no request; in edit mode an unchanged template also greys the button out.
     * Exceptions are logged and leave the button as it was.
     */
    private void checkInputStatus() {
        try {
            boolean dataIsOk = checkReportData(false);
            if (dataIsOk) {
                rightViewTv.setEnabled(true);
                rightViewTv.setTextColor(getResources().getColor(R.color.right_view_text_color));
            } else {
                rightViewTv.setEnabled(false);
                rightViewTv.setTextColor(getResources().getColor(R.color.prompt_gray_color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void responseToFinish(TextView rightTextView) {
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the full checks in submit mode: a failure shows a toast with the reason,
                // and a success sends the request. The return value is not used here.
                checkReportData(true);
            }
        });
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.listView);
        // The header holds the name field and the sort button, and the footer holds the add,
        // participant and toggle controls. Both are added before setAdapter, which older ListView
        // versions require.
        View headerView = View.inflate(this, R.layout.dc_activity_create_report_header, null);
        sortView = (TextView) headerView.findViewById(R.id.tvSort);
        listView.addHeaderView(headerView);
        View footerView = View.inflate(this, R.layout.dc_activity_create_report_footer, null);
        listView.addFooterView(footerView);
        adapter = new DCCreateTemplatesAdapter(this, R.layout.dc_activity_create_report_listview_item);
        adapter.setRemoveListener(this);
        listView.setAdapter(adapter);
        // The field list is deserialized from the template's metadata string; empty metadata
        // leaves the adapter empty and sorting disabled.
        if (!TextUtils.isEmpty(reportTemplate.getMetadata())) {
            List<ReportMetadataProperties> propertiesList = ReportTemplate.deserializeMetadataProperties(reportTemplate.getMetadata());
            for (ReportMetadataProperties item : propertiesList) {
                // Loaded fields are flagged old only in edit mode; fields added later in
                // onActivityResult are always flagged new.
                if (isCreate) {
                    item.setOldOrNew(false);
                } else {
                    item.setOldOrNew(true);
                }
            }
            // Sorting needs at least two fields, so with a single field the sort button is greyed
            // and disabled. The same rule is applied again after a field is added or removed.
            if (propertiesList.size() >= 2) {
                sortView.setEnabled(true);
                sortView.setTextColor(getResources().getColor(R.color.dc_right_view_color));
            } else {
                sortView.setEnabled(false);
                sortView.setTextColor(getResources().getColor(R.color.dc_gray_777));
            }
            adapter.setData(propertiesList);
        } else {
            sortView.setEnabled(false);
            sortView.setTextColor(getResources().getColor(R.color.dc_gray_777));
        }
        // The footer goes first because it fills the participant lists and toggles. The header
        // then sets the name before attaching the text watcher, so the initial text does not
        // trigger a check.
        initFooterView(footerView);
        initHeaderView(headerView);
    }


    private void initHeaderView(View headerView) {
        reportNameEt = (EditText) headerView.findViewById(R.id.etReportName);
        if (!TextUtils.isEmpty(reportTemplate.getName())) {
            reportNameEt.setText(reportTemplate.getName());
        }
        responseToSort();
        setNameEditChangeListener();
        // setOnClickListener marks a view clickable even when the listener is null, so the header
        // consumes taps on itself.
        headerView.setOnClickListener(null);
    }

    private void responseToSort() {
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFastDoubleClick filters out rapid repeat taps so the sort screen is not opened
                // twice.
                if (!Utils.isFastDoubleClick()) {
                    // The sort screen receives the adapter's current list, and its reordered
                    // result comes back under CREATE_REPORT_TO_SORT. The cast expects the adapter
                    // to hold an ArrayList.
                    DCUIHelper.showSort(mContext, DCConstantUtils.RequestCode.CREATE_REPORT_TO_SORT, (ArrayList<ReportMetadataProperties>) adapter.getData());
                }

            }
        });
    }

    private void setNameEditChangeListener() {
        reportNameEt.addTextChangedListener(new ReportTextChanged() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke revalidates, so the finish button tracks whether the name is
                // empty.
                checkInputStatus();
            }
        });
    }

    private void initFooterView(View footerView) {
        // The whole footer opens the field picker; the writer and viewer rows set their own
        // listeners below and handle taps on themselves.
        responseToAdd(footerView);
        writeReportCountTv = (TextView) footerView.findViewById(R.id.tvWriteReportCount);
        // Counts start at 0 and are overwritten once the participants are loaded.
        writeReportCountTv.setText(getString(R.string.dc_edit_person_count, 0));

        viewReportCountTv = (TextView) footerView.findViewById(R.id.tvViewReportCount);
        viewReportCountTv.setText(getString(R.string.dc_edit_person_count, 0));
        writeLayout = footerView.findViewById(R.id.writeLayout);

        responseToSelectWriteUser();
        responseToSelectViewUser(footerView);

        everyoneEditTb = (CheckBox) footerView.findViewById(R.id.toggleBtn);
        responseToEveryoneEditTb();
        //设置是否公开
        isPublicTb = (CheckBox) footerView.findViewById(R.id.togglePublicBtn);
        if (isCreate) {
            //是否创建时勾选
            isPublicTb.setChecked(true);
            reportTemplate.setPublic(true);
        }
        // Create mode forces public on just above; edit mode shows the stored value.
        isPublicTb.setChecked(reportTemplate.isPublic());
        responseToIsPublicTb();
        // With no stored participants, the current user becomes both the only viewer and the only
        // required reporter, and everyone-reports is switched on, which hides the writer row. Both
        // counts then read 1.
        if (!DCListUtils.isEmpty(reportTemplate.getParticipants())) {
            initParticipants(reportTemplate.getParticipants());
        } else {
            ReportTemplateParticipant viewParticipant = new ReportTemplateParticipant();
            viewParticipant.setUserId(DirectoryConfiguration.getUserId(mContext));
            viewParticipant.setRole(ReportTemplateParticipantRole.toInt(ReportTemplateParticipantRole.Viewer));
            viewParticipants.add(viewParticipant);
            ReportTemplateParticipant writeParticipant = new ReportTemplateParticipant();
            writeParticipant.setUserId(DirectoryConfiguration.getUserId(mContext));
            writeParticipant.setRole(ReportTemplateParticipantRole.toInt(ReportTemplateParticipantRole.RequiredReporter));
            writeParticipants.add(writeParticipant);
            writeReportCountTv.setText(getString(R.string.dc_edit_person_count, writeParticipants.size()));
            viewReportCountTv.setText(getString(R.string.dc_edit_person_count, viewParticipants.size()));
            reportTemplate.setIsEveryoneReporter(true);
            showOrHideWriteLayout(true);
        }
    }

    private void responseToIsPublicTb() {
        isPublicTb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toggle writes straight into the working template, so back() and the baseline
                // comparison see the new value immediately.
                reportTemplate.setPublic(isPublicTb.isChecked());
                checkInputStatus();
            }
        });
    }

    private void responseToEveryoneEditTb() {
        everyoneEditTb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportTemplate.setIsEveryoneReporter(everyoneEditTb.isChecked());
                // When everyone reports, the writer picker is hidden; see showOrHideWriteLayout.
                showOrHideWriteLayout(everyoneEditTb.isChecked());
                // Revalidates because switching everyone-reports off makes an empty writer list
                // invalid.
                checkInputStatus();
            }
        });
    }

    private void responseToSelectViewUser(View footerView) {
        footerView.findViewById(R.id.viewLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    // Current viewers are passed as preselected users; the picker's result
                    // replaces the whole viewer list in updateViewReportCount.
                    ArrayList<Guid> roleToUserIds = getRoleToUserIds(viewParticipants);
                    selectUser(roleToUserIds, DCConstantUtils.RequestCode.SELECT_VIEW_USER);
                }

            }
        });
    }

    private void responseToSelectWriteUser() {
        writeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    // Current writers are preselected; the result replaces the whole writer list
                    // in updateWriteReportCount.
                    ArrayList<Guid> roleToUserIds = getRoleToUserIds(writeParticipants);
                    selectUser(roleToUserIds, DCConstantUtils.RequestCode.SELECT_WRITE_USER);
                }

            }
        });
    }

    private void responseToAdd(View footerView) {
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    // Uses the raw adapter's count, which does not include the header and footer
                    // views.
                    if (adapter.getCount() >= MAX_COUNT) {
                        Toast.makeText(mContext, getString(R.string.dc_edit_max_filed_count, MAX_COUNT), Toast.LENGTH_SHORT).show();
                    } else {
                        // The new field comes back under CREATE_REPORT_TO_CREATE_PROPERTIE and is
                        // appended in onActivityResult.
                        DCUIHelper.showSelectAttributes(mContext, DCConstantUtils.RequestCode.CREATE_REPORT_TO_CREATE_PROPERTIE);
                    }
                }
            }
        });
    }

    /**
     * hide true hides the parent of writeLayout; true is passed when everyone reports, so the
     * writer picker is shown only for a chosen set of reporters.
     */
    private void showOrHideWriteLayout(boolean hide) {
        View layout = (View) writeLayout.getParent();
        if (hide) {
            // GONE rather than INVISIBLE also removes the row's space from the footer.
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Extracts user ids in list order. Null or empty input gives an empty list rather than null,
     * so the picker always receives a list.
     */
    private ArrayList<Guid> getRoleToUserIds(List<ReportTemplateParticipant> participants) {
        ArrayList<Guid> userIds;
        if (DCListUtils.isEmpty(participants)) {
            userIds = new ArrayList<Guid>();
        } else {
            userIds = new ArrayList<Guid>();
            for (ReportTemplateParticipant participant : participants) {
                userIds.add(participant.getUserId());
            }
        }
        return userIds;
    }

    /**
     * Opens the multi-select user picker with the given users preselected; the chosen users come
     * back in the result's "users" extra under requestCode.
     */
    private void selectUser(ArrayList<Guid> userIds, int requestCode) {
        Intent intent = new Intent(DCCreateReportTemplateActivity.this, PickFriendsActivity.class);
        intent.putExtra("MainColorRes", R.color.dc_right_view_color);
        intent.putExtra("BackgroundRes", R.drawable.actionbar_datacube_backbg);
        intent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.DATA_CUBE));
        intent.putExtra("isSingleSelected", false);
        intent.putExtra("selectedUsers", userIds);
        intent.putExtra("AddLogo", R.drawable.dc_menu_back_icon);
        intent.putExtra("Merge", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Fills the participant lists from a stored template. In create mode the passed list is
     * ignored, and the current user becomes the sole viewer and required reporter with
     * everyone-reports on. In edit mode entries are split by role: Viewer entries go to the viewer
     * list and every other role goes to the writer list.
     */
    private void initParticipants(List<ReportTemplateParticipant> list) {
        if (isCreate) {
            ReportTemplateParticipant viewParticipant = new ReportTemplateParticipant();
            viewParticipant.setUserId(DirectoryConfiguration.getUserId(mContext));
            viewParticipant.setRole(ReportTemplateParticipantRole.toInt(ReportTemplateParticipantRole.Viewer));
            viewParticipants.add(viewParticipant);
            ReportTemplateParticipant writeParticipant = new ReportTemplateParticipant();
            writeParticipant.setUserId(DirectoryConfiguration.getUserId(mContext));
            writeParticipant.setRole(ReportTemplateParticipantRole.toInt(ReportTemplateParticipantRole.RequiredReporter));
            writeParticipants.add(writeParticipant);
            reportTemplate.setIsEveryoneReporter(true);
            showOrHideWriteLayout(true);
            everyoneEditTb.setChecked(true);
        } else {
            if (!DCListUtils.isEmpty(list)) {
                for (ReportTemplateParticipant participant : list) {
                    if (participant.getRole() == ReportTemplateParticipantRole.Viewer) {
                        viewParticipants.add(participant);
                    } else {
                        writeParticipants.add(participant);
                    }
                }
            }
            // When everyone reports, the writer list is reset to the current user alone.
            // checkReportData leaves writers out while everyone reports, so this entry is not
            // sent, but it keeps the writer list non-empty if the toggle is later switched off.
            if (reportTemplate.isEveryoneReporter()) {
                reportTemplate.setIsEveryoneReporter(true);
                showOrHideWriteLayout(true);
                everyoneEditTb.setChecked(true);
                writeParticipants.clear();
                ReportTemplateParticipant writeParticipant = new ReportTemplateParticipant();
                writeParticipant.setUserId(DirectoryConfiguration.getUserId(mContext));
                writeParticipant.setRole(ReportTemplateParticipantRole.toInt(ReportTemplateParticipantRole.RequiredReporter));
                writeParticipants.add(writeParticipant);
            } else {
                reportTemplate.setIsEveryoneReporter(false);
                showOrHideWriteLayout(false);
                everyoneEditTb.setChecked(false);
            }
        }
        // Both counts are refreshed after either branch. For example, an everyone-reports template
        // with two viewers shows 1 writer and 2 viewers.
        writeReportCountTv.setText(getString(R.string.dc_edit_person_count, writeParticipants.size()));
        viewReportCountTv.setText(getString(R.string.dc_edit_person_count, viewParticipants.size()));
    }

    /**
     * Validates the form and, in edit mode, rejects an unchanged template. With isToastAndSubmit
     * false it only returns the result; with true it also shows the reason or submits. Every check
     * runs and the message of the last failing one wins, so an empty name together with an empty
     * viewer list shows the select-viewers message.
     */
    private boolean checkReportData(boolean isToastAndSubmit) {
        String reportName = reportNameEt.getText().toString();
        boolean checkResult = true;
        int contentId = 0;
        if (TextUtils.isEmpty(reportName)) {
            contentId = R.string.dc_edit_report_templated_name;
            checkResult = false;
        }
        if (adapter.getCount() <= 0) {
            contentId = R.string.dc_edit_add_filed_item;
            checkResult = false;
        }
        // Writers are required only when everyone-reports is off.
        if (!reportTemplate.isEveryoneReporter() && DCListUtils.isEmpty(writeParticipants)) {
            contentId = R.string.dc_edit_select_write_user;
            checkResult = false;
        }
        if (DCListUtils.isEmpty(viewParticipants)) {
            contentId = R.string.dc_edit_select_view_user;
            checkResult = false;
        }
        if (!checkResult) {
            if (isToastAndSubmit) {
                Toast.makeText(this, contentId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        // Builds the list to send: writers first when everyone-reports is off, then viewers. For
        // example, writers A and B with viewer A gives three entries, with A listed once for each
        // role.
        ArrayList<ReportTemplateParticipant> participants = new ArrayList<ReportTemplateParticipant>();
        if (!reportTemplate.isEveryoneReporter()) {
            participants.addAll(writeParticipants);
        }
        participants.addAll(viewParticipants);
        // Edit mode compares every editable part with the baseline and refuses submission only
        // when all parts match.
        if (!isCreate) {
            if (oldReportTemplate != null) {
                //判断所有的数据和原来的是不是一样，如果是一样的提示用户并不提交
                boolean nameSameResult = oldReportTemplate.getName().equals(reportName);
                if (nameSameResult) {
                    // Each level runs only if the previous part matched, so the first difference
                    // leaves checkResult true and the template counts as changed.
                    boolean publicSameResult = (oldReportTemplate.isPublic() == reportTemplate.isPublic());
                    if (publicSameResult) {
                        boolean everyoneReporterSameResult = (oldReportTemplate.isEveryoneReporter() == reportTemplate.isEveryoneReporter());
                        if (everyoneReporterSameResult) {
                            boolean peopleSameResult = true;
                            List<ReportTemplateParticipant> oldParticipants = oldReportTemplate.getParticipants();
                            // Participants match when the counts are equal and each new entry has
                            // an old entry with the same user id and role, regardless of order.
                            // For example, new [A viewer, B viewer] matches old [B viewer, A
                            // viewer].
                            if (participants.size() == oldParticipants.size()) {
                                for (ReportTemplateParticipant item : participants) {
                                    boolean haveItem = false;
                                    for (ReportTemplateParticipant oldItem : oldParticipants) {
                                        if (item.getUserId().equals(oldItem.getUserId()) && ReportTemplateParticipantRole.toInt(item.getRole()) == ReportTemplateParticipantRole.toInt(oldItem.getRole())) {
                                            haveItem = true;
                                        }
                                    }
                                    if (!haveItem) {
                                        peopleSameResult = false;
                                        break;
                                    }
                                }
                            } else {
                                peopleSameResult = false;
                            }
                            if (peopleSameResult) {
                                // Old fields are deserialized from the baseline's metadata and new
                                // ones are taken from the adapter. They are compared position by
                                // position, so reordering alone counts as a change.
                                List<ReportMetadataProperties> oldReportFields = ReportTemplate.deserializeMetadataProperties(oldReportTemplate.getMetadata());
                                List<ReportMetadataProperties> newReportFields = adapter.getData();
                                boolean fieldSameResult = true;
                                if (oldReportFields.size() == newReportFields.size()) {
                                    for (int i = 0; i <= oldReportFields.size() - 1; i++) {
                                        ReportMetadataProperties oldItem = oldReportFields.get(i);
                                        ReportMetadataProperties newItem = newReportFields.get(i);
                                        if (!oldItem.getDisplayName().equals(newItem.getDisplayName())) {
                                            fieldSameResult = false;
                                            break;
                                        }
                                        if (!oldItem.getType().equals(newItem.getType())) {
                                            fieldSameResult = false;
                                            break;
                                        }
                                        if (oldItem.isOptional() != newItem.isOptional()) {
                                            fieldSameResult = false;
                                            break;
                                        }
                                        // Only single-selection fields have their options
                                        // compared, and in order; options a, b against b, a counts
                                        // as changed. Fields of other types are compared by
                                        // display name, type and optional flag only.
                                        ReportPropertyType propertyType = ReportPropertyType.stringToValue(oldItem.getType());
                                        boolean optionsSame = true;
                                        switch (propertyType) {
                                            case SingleSelection:
                                                List<String> oldOptions = oldItem.getOptions();
                                                List<String> newOptions = newItem.getOptions();
                                                if (oldOptions.size() == newOptions.size()) {
                                                    for (int j = 0; j < oldOptions.size(); j++) {
                                                        String oldOptionsString = oldOptions.get(j);
                                                        String newOptionsString = newOptions.get(j);
                                                        if (!oldOptionsString.equals(newOptionsString)) {
                                                            optionsSame = false;
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    optionsSame = false;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        if (!optionsSame) {
                                            fieldSameResult = false;
                                            break;
                                        }
                                    }
                                } else {
                                    fieldSameResult = false;
                                }
                                // Everything matched, so the edit is refused as unchanged.
                                if (fieldSameResult) {
                                    checkResult = false;
                                }
                            }
                        }
                    }

                }
            }
            // With no baseline the comparison is skipped and checkResult stays true, so the data
            // passes.
            if (!checkResult) {
                if (isToastAndSubmit) {
                    Toast.makeText(this, R.string.dc_edit_all_same, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        // Copies the name, the participant list and the fields into the working template before
        // sending. Shop templates always go through create, even in edit mode; other templates
        // create or update according to isCreate.
        if (isToastAndSubmit) {
            KeyboardManager.hideKeyboard(mContext);
            reportTemplate.setName(reportName);
            reportTemplate.setParticipants(participants);
            reportTemplate.setReportMetadataProperties(adapter.getData());
            LoadingView.show(this, this);
            if (isFromShop) {
                requestCreateReport(reportTemplate);
            } else if (isCreate) {
                requestCreateReport(reportTemplate);
            } else {
                requestUpdateReport(reportTemplate);
            }
        }
        return true;
    }

    /*
    * 创建一个报表
     */
    private void requestCreateReport(final ReportTemplate reportTemplate) {
        // Sends the create request asynchronously, and only when an engine is available.
        LoadingView.show(this, this);
        HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
        CreateReportTemplateInvokeItem item = new CreateReportTemplateInvokeItem(reportTemplate);
        if (dataCubeEngine != null) {
            dataCubeEngine.invokeAsync(item, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    // Callbacks check mContext before touching the UI.
                    if (mContext != null) {
                        LoadingView.dismiss();
                        BaseHttpInvokeItem.RequestResult result = ((CreateReportTemplateInvokeItem) item).getResult();
                        // Code 0 means success, -4 shows the repeat-submission message, and any
                        // other code shows a generic error; the loading view is dismissed first in
                        // every case.
                        if (result.code == 0L) {
                            ReportTemplate template = (ReportTemplate) result.result.get("ReportTemplate");
                            // On success the created template is posted through NotificationCenter
                            // under id 8257, the result is set to RESULT_OK and the manage screen
                            // is opened; this path does not call finish itself.
                            NotificationCenter.getInstance().postNotification(8257, template);
                            setResult(RESULT_OK);
                            DCUIHelper.showManageActivity(mContext);
                            Toast.makeText(mContext, R.string.dc_create_report_templated_success, Toast.LENGTH_SHORT).show();
                        } else if (result.code == -4L) {
                            Toast.makeText(mContext, R.string.dc_submit_repeat_error, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    if (mContext != null) {
                        // Failure only dismisses the loading view, so the form keeps its input for
                        // another try.
                        LoadingView.dismiss();
                    }
                }
            });

        }
    }

    /*
   * 更新一个报表
    */
    private void requestUpdateReport(final ReportTemplate reportTemplate) {
        LoadingView.show(this, this);
        HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
        // The update targets the template's existing id and sends the whole edited template.
        UpdateReportTemplateInvokeItem item = new UpdateReportTemplateInvokeItem(reportTemplate.getId(), reportTemplate);
        if (dataCubeEngine != null) {
            dataCubeEngine.invokeAsync(item, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    if (mContext != null) {
                        LoadingView.dismiss();
                        BaseHttpInvokeItem.RequestResult result = ((UpdateReportTemplateInvokeItem) item).getResult();
                        if (result.code == 0L) {
                            // The server's copy of the template goes back to the caller in the
                            // result intent under the same ReportTemplate key the screen was
                            // started with. For updates the 8257 notification carries no payload.
                            Intent intent = new Intent();
                            ReportTemplate template = (ReportTemplate) result.result.get("ReportTemplate");
                            intent.putExtra("ReportTemplate", template);
                            setResult(RESULT_OK, intent);
                            NotificationCenter.getInstance().postNotification(8257, null);
                            finish();
                            Toast.makeText(mContext, R.string.dc_edit_report_templated_success, Toast.LENGTH_SHORT).show();
                        } else if (result.code == -4L) {
                            Toast.makeText(mContext, R.string.dc_submit_repeat_error, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    if (mContext != null) {
                        LoadingView.dismiss();
                    }
                }
            });

        }
    }

    /**
     * Receives results from the field editor, user picker and sort screens, keyed by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; any other result leaves the state unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case DCConstantUtils.RequestCode.CREATE_REPORT_TO_CREATE_PROPERTIE:
                    // New fields are flagged new and appended, and sorting is enabled once there
                    // are two or more.
                    ReportMetadataProperties createdProperty = data.getParcelableExtra("MetadataPropertie");
                    createdProperty.setOldOrNew(false);
                    adapter.add(createdProperty);
                    if (adapter.getCount() >= 2) {
                        sortView.setEnabled(true);
                        sortView.setTextColor(getResources().getColor(R.color.dc_right_view_color));
                    } else {
                        sortView.setEnabled(false);
                        sortView.setTextColor(getResources().getColor(R.color.dc_gray_777));
                    }
                    break;
                case DCConstantUtils.RequestCode.SELECT_WRITE_USER:
                    // A null intent returns early, skipping the revalidation and the super call
                    // below.
                    if (data != null) {
                        updateWriteReportCount(data);
                    } else {
                        return;
                    }
                    break;
                case DCConstantUtils.RequestCode.SELECT_VIEW_USER:
                    if (data != null) {
                        updateViewReportCount(data);
                    } else {
                        return;
                    }
                    break;
                case DCConstantUtils.RequestCode.CREATE_REPORT_TO_EDIT_PROPERTIE:
                    ReportMetadataProperties editProperties = data.getParcelableExtra("MetadataPropertie");
                    // The edited field replaces its existing entry in the adapter.
                    adapter.replace(editProperties);
                    break;
                case DCConstantUtils.RequestCode.CREATE_REPORT_TO_SORT:
                    List<ReportMetadataProperties> sortedProperties = data.getParcelableArrayListExtra("ReportMetadataProperties");
                    // The sorted list replaces the adapter's data wholesale, which changes the
                    // order that is compared against the baseline.
                    adapter.setData(sortedProperties);
                    break;
                default:
                    break;
            }
            // Every handled result revalidates, because both fields and participants feed
            // checkReportData.
            checkInputStatus();
            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    private void updateWriteReportCount(Intent data) {
        // The picker result replaces the writer list: every selected user becomes a
        // RequiredReporter, and an empty selection clears the list and shows 0. For example,
        // picking three users shows a count of 3.
        ArrayList<DirectoryUser> writeUsers = (ArrayList<DirectoryUser>) data.getExtras().get("users");
        if (DCListUtils.isEmpty(writeUsers)) {
            writeParticipants.clear();
            writeReportCountTv.setText(getString(R.string.dc_edit_person_count, 0));
        } else {
            writeParticipants.clear();
            for (DirectoryUser user : writeUsers) {
                ReportTemplateParticipant participant = new ReportTemplateParticipant();
                participant.setUserId(user.id);
                participant.setRole(ReportTemplateParticipantRole.toInt(ReportTemplateParticipantRole.RequiredReporter));
                writeParticipants.add(participant);
            }
            writeReportCountTv.setText(getString(R.string.dc_edit_person_count, writeParticipants.size()));
        }
    }

    private void updateViewReportCount(Intent data) {
        // Same replacement as for writers but with role Viewer; an empty selection leaves no
        // viewers, which makes validation fail.
        ArrayList<DirectoryUser> viewUsers = (ArrayList<DirectoryUser>) data.getExtras().get("users");
        if (DCListUtils.isEmpty(viewUsers)) {
            viewParticipants.clear();
            viewReportCountTv.setText(getString(R.string.dc_edit_person_count, 0));
        } else {
            viewParticipants.clear();
            for (DirectoryUser user : viewUsers) {
                ReportTemplateParticipant participant = new ReportTemplateParticipant();
                participant.setUserId(user.id);
                participant.setRole(ReportTemplateParticipantRole.toInt(ReportTemplateParticipantRole.Viewer));
                viewParticipants.add(participant);
            }
            viewReportCountTv.setText(getString(R.string.dc_edit_person_count, viewParticipants.size()));
        }
    }

    /**
     * Adapter callback after a field is removed. It recomputes sort availability from the
     * adapter's count as it stands and revalidates, since removing the last field makes the
     * template invalid.
     */
    @Override
    public void remove(int position) {
        if (adapter.getCount() >= 2) {
            sortView.setEnabled(true);
            sortView.setTextColor(getResources().getColor(R.color.dc_right_view_color));
        } else {
            sortView.setEnabled(false);
            sortView.setTextColor(getResources().getColor(R.color.dc_gray_777));
        }
        checkInputStatus();
    }
}
