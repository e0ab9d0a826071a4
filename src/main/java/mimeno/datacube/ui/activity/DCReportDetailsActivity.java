/*
 * Shows one report read-only: its name, creator, last-edit info, a row for each template property
 * with its current and previous value, a remark, and a list of log entries below. Loading runs as
 * a chain of requests. The template request stores the template metadata on the report, then the
 * detail request replaces the report with the full one and fills the header, then the log request
 * fills the list and decides whether to show a last-editor line. The chain is run on create, when
 * the observer registered under id 8261 fires, and, from the detail step on, after an edit
 * returns. Shared state is `report` and `mapValue`, which the type-specific row builders read
 * through `setItemView`.
 */
package mimeno.datacube.ui.activity;

import android.app.Dialog;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.datacube.entity.Report;
import mimeno.datacube.entity.ReportLogs;
import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportPropertyValue;
import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.enums.ReportPropertyType;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.GetReportDetailInvokeItem;
import mimeno.datacube.invokeitem.GetReportLogsInvokeItem;
import mimeno.datacube.invokeitem.GetReportTemplateInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.DCReportLogAdapter;
import mimeno.datacube.ui.interfaces.DetailTemplatedToContentLayoutImpl;
import mimeno.datacube.ui.utils.DCConstantUtils;
import mimeno.datacube.ui.utils.DCListUtils;
import mimeno.datacube.ui.utils.DCUIHelper;
import mimeno.datacube.ui.widget.BaseReporView;
import mimeno.datacube.ui.widget.ReportTextView;
import mimeno.datacube.ui.widget.ReportTextWrapView;
import mimeno.datacube.ui.widget.ReportTimeAndDateView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class DCReportDetailsActivity extends DCBaseActivity implements View.OnLongClickListener {

    private RelativeLayout nameFl;
    /**
     * List header holding the name, property rows, remark, creator and copy controls; it scrolls
     * above the log entries, and header widgets are looked up through it.
     */
    private View headerView;
    private TextView reportNameTv;
    private LinearLayout contentLayout;
    private EditText explainEt;
    /**
     * Shows the log entries under the header; its pull-to-refresh is turned off in initView.
     */
    private PullToRefreshListView listView;
    private DCReportLogAdapter adapter;
    /**
     * Starts as the summary passed in the Intent and is replaced by the full report in showData;
     * requests read its template id, report id and timestamp.
     */
    private Report report;
    /**
     * Property id to value for the current report, rebuilt in showData before any rows are built;
     * setItemView uses it to fill each row.
     */
    private Map<Guid, ReportPropertyValue> mapValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any request is sent, so it exists by the time template metadata arrives
        // and rows are rendered.
        templatedToContentLayout = new DetailTemplatedToContentLayoutImpl(this);
        report = getIntent().getParcelableExtra("report");
        // Without a report in the Intent, no view is set up and nothing is requested, but the
        // expiry check and observer registration below still run.
        if (report != null) {
            initActionBar();
            initView();
            setListener();
            requestGetReportTemplateDetails(report, false);
        }
        if (!AppProfileUtils.allowCreatingMoudle(this, DataCubeApplication.dataCubeAppId)) {
            DialogUtility.showExpiredDialog(this);
        }
        // The same id and observer instance are passed to removeObserver in onDestroy; a
        // notification re-runs the whole load chain.
        NotificationCenter.getInstance().addObserver(8261, observerDataCubeRefreshDetail);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // In-flight callbacks check mContext and contentLayout for null, so clearing them here
        // makes late responses skip their UI work.
        mContext = null;
        contentLayout = null;
        report = null;
        NotificationCenter.getInstance().removeObserver(8261, observerDataCubeRefreshDetail);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops whatever view holds focus, such as the remark field, each time the screen comes
        // back.
        clearFocus();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dc_activity_report_details;
    }

    @Override
    protected void initTemplatedSet() {
        // Removes the rows from a previous render so that showing the report again does not stack
        // a second set of property rows.
        contentLayout.removeAllViews();
    }

    private void initActionBar() {
        AbTitleBar abTitleBar = this.getTitleBar();
        abTitleBar.setLogo(R.drawable.dc_menu_back_icon);
        abTitleBar.setTitleText(R.string.dc_report_detail);
        abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_datacube_backbg));

        // Inflated with no parent, then placed as the title bar's right view; clearRightView runs
        // first so only this one view is shown.
        View rightView = LayoutInflater.from(this).inflate(R.layout.actionbar_right_view_layout, null);
        TextView rightTextView = (TextView) rightView.findViewById(R.id.tvRight);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(R.string.dc_report_details_edit);
        abTitleBar.clearRightView();
        abTitleBar.addRightView(rightView);

        responseToBack(abTitleBar);
        responseToEditReport(rightTextView);
    }


    private void responseToEditReport(TextView rightTextView) {
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    // Editing opens only once template metadata is known; it is set by the
                    // template request and carried over by showData, so a tap before loading
                    // finishes does nothing.
                    if (!TextUtils.isEmpty(report.getTemplateMetadata())) {
                        DCUIHelper.editReport(mContext, report, DCConstantUtils.RequestCode.EDIT_REPORT);
                    }
                }
            }
        });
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

    private void initView() {
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // Pull-to-refresh is disabled; the log list is loaded only by the request chain.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        headerView = LayoutInflater.from(mContext).inflate(R.layout.dc_activity_report_detail_list_header, null);
        // The header is added before setAdapter because older ListView versions only accept header
        // views before an adapter is set.
        listView.getRefreshableView().addHeaderView(headerView);
        adapter = new DCReportLogAdapter(this, R.layout.dc_activity_report_log_listview_item);
        listView.setAdapter(adapter);

        nameFl = (RelativeLayout) headerView.findViewById(R.id.name_fl);
        reportNameTv = (TextView) headerView.findViewById(R.id.tvReportName);
        contentLayout = (LinearLayout) headerView.findViewById(R.id.contentLayout);
        explainEt = (EditText) headerView.findViewById(R.id.etExplaine);

        // The subject from the Intent summary is shown at once, before any network response.
        reportNameTv.setText(report.getSubject());
        responseToLookHistory();
    }

    private void setListener() {
        // Both long-click targets share onLongClick below, which tells them apart by view id.
        nameFl.setOnLongClickListener(this);
        explainEt.setOnLongClickListener(this);
    }

    @Override
    public boolean onLongClick(View v) {
        // Builds the copy text as a localized label, a colon and the field text, for example the
        // label, ":", then the name; empty fields open no dialog. Returning true consumes the long
        // press in every case.
        if (v.getId() == R.id.name_fl) {
            String nameString = reportNameTv.getText().toString();
            if (!TextUtils.isEmpty(nameString)) {
                String text = getString(R.string.dc_only_read_report) + ":" + nameString;
                responseToCopy(text);
            }
        } else if (v.getId() == R.id.etExplaine) {
            String explainString = explainEt.getText().toString();
            if (!TextUtils.isEmpty(explainString)) {
                String text = getString(R.string.dc_only_read_remark) + ":" + explainString;
                responseToCopy(text);

            }
        }
        return true;
    }

    /**
     * Opens a one-entry dialog list whose only item is the copy action; the array is also set as
     * the list's tag.
     */
    private void responseToCopy(final String text) {
        ArrayList<String> textList = new ArrayList<String>();
        textList.add(getResources().getString(R.string.dialog_menu_copy_text));
        String[] texts = new String[textList.size()];
        final String[] texts1 = textList.toArray(texts);
        final Dialog dlg = new Dialog(this);
        LayoutInflater li = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.list_dialog, null, false);
        ListView menus = (ListView) view.findViewById(R.id.list_menu);
        menus.setTag(texts1);
        menus.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts1));
        menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int menuIndex, long id) {
                // Index 0 is the single copy entry; the dialog is dismissed after any tap.
                switch (menuIndex) {
                    case 0:
                        if (!TextUtils.isEmpty(text)) {
                            // Before Honeycomb only the older android.text ClipboardManager
                            // exists, so text is set directly; from Honeycomb on, a plain-text
                            // ClipData is placed as the primary clip.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(text);
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Copied Text", text);
                                clipboard.setPrimaryClip(clip);
                            }
                            Toast.makeText(DCReportDetailsActivity.this, R.string.copy_text_succeed, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }

                dlg.dismiss();
            }
        });
        dlg.setContentView(view);
        dlg.setTitle(R.string.action_dialog_title);
        dlg.show();
    }

    private void responseToLookHistory() {
        // The history row is looked up on the activity, not the header; opening the log screen
        // passes the template id, report id and timestamp of the current report.
        findViewById(R.id.historyLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    DCUIHelper.showReportLog(mContext, report.getTemplateId(), report.getId(), report.getTimestamp());
                }
            }
        });
    }

    private void showHeadDate(Report reportDetails) {
        // Held final so the avatar click listener can open this user's details later.
        final Guid userId = reportDetails.getCreatorUserId();
        Date lastModifiedTime = reportDetails.getLastModifiedTime();
        // Server time is converted from UTC to local before formatting as "yyyy-MM-dd HH:mm", so a
        // value of 02:30 UTC on a device eight hours ahead of UTC shows 10:30.
        String lastmodifyTimeStr = DateTimeUtility.getDateTimeString(DateTimeUtility.convertUtcToLocal(lastModifiedTime), "yyyy-MM-dd HH:mm");
        ((TextView) headerView.findViewById(R.id.tvLastEditTime)).setText(lastmodifyTimeStr);
        headerView.findViewById(R.id.ivPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    DCUIHelper.showUserDetails(mContext, userId);
                }
            }
        });

        // The copy button is bound to this detail report, so copying uses the full data, not the
        // Intent summary.
        responseToCopyReport(reportDetails);
        // The creator's name and portrait are filled asynchronously; on failure the name is
        // cleared and the default avatar shown.
        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                ((TextView) headerView.findViewById(R.id.tvCreator)).setText(user.name);
                String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeL, Constants.portraitSizeL, "png");
                // An empty portrait URL, or one built from the empty Guid, shows the default
                // avatar.
                if (!TextUtils.isEmpty(portraitUrl) && !portraitUrl.contains(Guid.empty.toString())) {
                    BOImageLoader.getInstance().DisplayImage(portraitUrl, (ImageView) findViewById(R.id.ivPhoto));
                } else {
                    ((ImageView) headerView.findViewById(R.id.ivPhoto)).setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
                }
            }

            @Override
            public void onFailure() {
                ((ImageView) headerView.findViewById(R.id.ivPhoto)).setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
                ((TextView) headerView.findViewById(R.id.tvCreator)).setText("");

            }
        });
    }

    private void refreshHeadData(List<ReportLogs> reportLogses) {
        // With at most one log entry only the edit time is shown. Otherwise the first entry's
        // creator is compared with the report creator, and the last-editor line appears only when
        // they differ.
        if (reportLogses.size() <= 1) {
            headerView.findViewById(R.id.tvLastEditTime).setVisibility(View.VISIBLE);
        } else {
            Guid lastEditorId = reportLogses.get(0).getCreatorUserId();
            if (!report.getCreatorUserId().equals(lastEditorId)) {
                CollaborationHeart.getDirectoryRepository().getUser(lastEditorId, new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                        // The lookup can finish after onDestroy has nulled mContext; this guard
                        // skips the UI update then.
                        if (mContext == null) {
                            return;
                        }
                        ((TextView) headerView.findViewById(R.id.tvEditor)).setText(mContext.getString(R.string.dc_report_last_editor) + user.name);
                        headerView.findViewById(R.id.tvEditor).setVisibility(View.VISIBLE);
                        headerView.findViewById(R.id.tvLastEditTime).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure() {
                        // If the editor's name cannot be loaded, the editor line stays hidden and
                        // only the edit time is shown.
                        headerView.findViewById(R.id.tvEditor).setVisibility(View.GONE);
                        headerView.findViewById(R.id.tvLastEditTime).setVisibility(View.VISIBLE);

                    }
                });
            } else {
                headerView.findViewById(R.id.tvLastEditTime).setVisibility(View.VISIBLE);
            }
        }
    }

    private void responseToCopyReport(final Report reportDetails) {
        headerView.findViewById(R.id.copyData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    // The copy request code makes onActivityResult finish this screen once a copy
                    // is saved.
                    DCUIHelper.copyReport(mContext, DCConstantUtils.RequestCode.COPY_REPORT, reportDetails);
                }
            }
        });
    }

    private void showData(Report report) {
        // The detail response's Report receives the template metadata held by the current one
        // before replacing it, so the edit button and initTemplated still have it.
        report.setTemplateMetadata(this.report.getTemplateMetadata());
        this.report = report;
        // mapValue is filled before initTemplated, because setItemView looks up each row's value
        // in it.
        mapValue = getMapValue(report);
        initTemplated(report.getTemplateMetadata());
        explainEt.setText(report.getContent());
    }

    private void requestGetReportTemplateDetails(Report reportSimple, boolean isRefresh) {
        HttpEngine httpEngine = DataCubeApplication.getDataCubeEngine();
        // Invoke type 4 is sent unless isRefresh is true, in which case type 3 is sent; the engine
        // interprets the value.
        int type = 4;
        if (isRefresh) {
            type = 3;
        }
        // Keyed by template id and report timestamp from the report passed in.
        GetReportTemplateInvokeItem getReportTemplateInvokeItem = new GetReportTemplateInvokeItem(reportSimple.getTemplateId(), reportSimple.getTimestamp());
        if (httpEngine != null) {
            httpEngine.invokeAsync(getReportTemplateInvokeItem, type, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    if (mContext != null) {
                        BaseHttpInvokeItem.RequestResult result = ((GetReportTemplateInvokeItem) item).getResult();
                        // Code 0 means success. The metadata is then stored on the `report` field,
                        // not on reportSimple, and the detail request is sent with type 4, so the
                        // loading view stays up until that step or a later one dismisses it.
                        if (result.code == 0L) {
                            ReportTemplate reportTemplate = (ReportTemplate) result.result.get("ReportTemplate");
                            report.setTemplateMetadata(reportTemplate.getMetadata());
                            requestGetReportDetails(report, 4);
                        } else {
                            // On a non-zero code the chain stops here, so the loading view is
                            // closed and an error toast shown.
                            LoadingView.dismiss();
                            showToast(R.string.loadingdata_http_error);
                        }
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    if (mContext != null) {
                        // A failure flagged as cache shows the loading view, so the user waits for
                        // the network result; any other failure closes it.
                        if (isCache) {
                            LoadingView.show(mContext, (BaseActivity) mContext);
                        } else {
                            LoadingView.dismiss();
                        }
                    }
                }
            });
        }

    }

    /**
     * invokeType is passed to the engine as is: 4 from the template step, 3 after an edit returns.
     */
    private void requestGetReportDetails(Report reportSimple, final int invokeType) {
        HttpEngine httpEngine = DataCubeApplication.getDataCubeEngine();
        GetReportDetailInvokeItem getReportDetailReportInvoke = new GetReportDetailInvokeItem(reportSimple.getTemplateId(), reportSimple.getId(), reportSimple.getTimestamp());
        if (httpEngine != null) {
            httpEngine.invokeAsync(getReportDetailReportInvoke, invokeType, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    // contentLayout is checked too, since onDestroy nulls it and showData adds
                    // rows to it.
                    if (mContext != null && contentLayout != null) {
                        LoadingView.dismiss();
                        BaseHttpInvokeItem.RequestResult result = ((GetReportDetailInvokeItem) item).getResult();
                        if (result.code == 0L) {
                            Report reportDetails = (Report) result.result.get("Report");
                            // showData must run before showHeadDate and the log request, since it
                            // replaces `report`, which later steps such as refreshHeadData read.
                            showData(reportDetails);
                            showHeadDate(reportDetails);

                            // Asks for the first page of logs, offset 0 and
                            // DCConstantUtils.PAGER_COUNT entries, for the report just received.
                            GetReportLogsInvokeItem logItem = new GetReportLogsInvokeItem(reportDetails.getTemplateId(), reportDetails.getId(), 0, DCConstantUtils.PAGER_COUNT, reportDetails.getTimestamp());
                            requestLogData(logItem, 4);
                        } else {
                            showToast(R.string.loadingdata_http_error);
                        }
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    if (mContext != null && contentLayout != null) {
                        if (isCache) {
                            // The loading view is shown only if not already visible, so a cache
                            // failure does not stack a second one.
                            if (!LoadingView.isShow()) {
                                LoadingView.show(mContext, (BaseActivity) mContext);
                            }
                        } else {
                            LoadingView.dismiss();
                        }
                    }
                }
            });
        }
    }

    private void requestLogData(GetReportLogsInvokeItem item, final int httpType) {
        HttpEngine httpEngine = DataCubeApplication.getDataCubeEngine();
        if (httpEngine != null) {
            httpEngine.invokeAsync(item, httpType, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    if (mContext != null && listView != null) {
                        // Type 4 replaces the adapter's data and closes the loading view left open
                        // by earlier steps; any other type ends the pull-refresh and inserts the
                        // entries at the front of the list.
                        if (httpType == 4) {
                            LoadingView.dismiss();
                        }
                        BaseHttpInvokeItem.RequestResult result = ((GetReportLogsInvokeItem) item).getResult();
                        if (result.code == 0L) {
                            List<ReportLogs> reportLogses = (List<ReportLogs>) result.result.get("ReportLogs");
                            if (httpType == 4) {
                                adapter.setData(reportLogses);
                            } else {
                                listView.onRefreshComplete();
                                adapter.addAll(0, reportLogses);
                            }
                            // The header's last-editor line is decided from this page of logs each
                            // time it loads.
                            refreshHeadData(reportLogses);
                            listView.setSelection(listView.getTop());
                        } else {
                            Toast.makeText(mContext, R.string.loadingdata_http_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    if (mContext != null && listView != null) {
                        if (isCache) {
                            // Same cache rule as the other requests: show the loading view for a
                            // cache failure; otherwise close it and end any pull-refresh.
                            LoadingView.show(mContext, (BaseActivity) mContext);
                        } else {
                            listView.onRefreshComplete();
                            LoadingView.dismiss();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void addDecimalTypeToContent(LinearLayout.LayoutParams params, ReportMetadataProperties property, int position, int allcount) {
        ReportTextView itemView = new ReportTextView(this);
        itemView.setCanLongClickCopy(true);
        String hintString = getString(R.string.dc_report_detail_no_content);
        itemView.setContentShowText(hintString);
        itemView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        itemView.setTitleText(property.getDisplayName());
        itemView.setArrowVisibility(View.GONE);
        setItemView(params, property, itemView, position, allcount);

    }

    @Override
    public void addPercentageTypeToContent(LinearLayout.LayoutParams params, ReportMetadataProperties property, int position, int allcount) {
        ReportTextView itemView = new ReportTextView(this);
        itemView.setCanLongClickCopy(true);
        String hintString = getString(R.string.dc_report_detail_no_content);
        // The percent prompt text marks the value as a percentage; the arrow is hidden as for
        // other numeric rows.
        itemView.setContentPromptText(getString(R.string.dc_add_report_percent));
        itemView.setContentShowText(hintString);
        itemView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        itemView.setTitleText(property.getDisplayName());
        itemView.setArrowVisibility(View.GONE);

        setItemView(params,property,itemView,position,allcount);

    }

    @Override
    public void addDateTypeToContent(LinearLayout.LayoutParams params, ReportMetadataProperties property, int position, int allcount) {
        // Date rows keep the widget's default arrow, unlike the numeric rows.
        ReportTextView itemView = new ReportTextView(this);
        itemView.setCanLongClickCopy(true);
        String hintString = getString(R.string.dc_report_detail_no_content);
        itemView.setContentShowText(hintString);
        itemView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        itemView.setTitleText(property.getDisplayName());

        setItemView(params,property,itemView,position,allcount);
    }

    @Override
    public void addTimeSpanTypeToContent(LinearLayout.LayoutParams params, ReportMetadataProperties property, int position, int allcount) {
        ReportTextView itemView = new ReportTextView(this);
        itemView.setCanLongClickCopy(true);
        String hintString = getString(R.string.dc_report_detail_no_content);
        itemView.setContentShowText(hintString);
        itemView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        itemView.setTitleText(property.getDisplayName());

        setItemView(params, property, itemView, position, allcount);
    }

    @Override
    public void addDateTimeTypeToContent(LinearLayout.LayoutParams params, ReportMetadataProperties property, int position, int allcount) {
        // Date-time values use the combined time-and-date widget, whose time field carries the
        // placeholder and hint color, with its prompt shown.
        ReportTimeAndDateView itemView = new ReportTimeAndDateView(this);
        itemView.setCanLongClickCopy(true);
        String hintString = getString(R.string.dc_report_detail_no_content);
        itemView.setTimeText(hintString);
        itemView.showPrompt(true);
        itemView.getTime().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        itemView.setTitleText(property.getDisplayName());

        setItemView(params, property, itemView, position, allcount);

    }

    @Override
    public void addOptionsTypeToContent(LinearLayout.LayoutParams params, ReportMetadataProperties property, int position, int allcount) {
        // Option rows show the placeholder until setItemView fills in a stored value; previous
        // values for single selections come from the changeset's MS0 field.
        ReportTextView itemView = new ReportTextView(this);
        itemView.setCanLongClickCopy(true);
        String hintString = getString(R.string.dc_report_detail_no_content);
        itemView.setContentShowText(hintString);
        itemView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        itemView.setTitleText(property.getDisplayName());

        setItemView(params, property, itemView, position, allcount);

    }

    @Override
    public void addCurrencyTypeToContent(LinearLayout.LayoutParams params, ReportMetadataProperties property, int position, int allcount) {
        ReportTextView itemView = new ReportTextView(this);
        itemView.setCanLongClickCopy(true);
        String hintString = getString(R.string.dc_report_detail_no_content);
        itemView.setContentShowText(hintString);
        // Currency rows add a currency prompt next to the content and hide the arrow.
        itemView.setContentPromptText(getString(R.string.dc_add_report_yuan));
        itemView.setTitleText(property.getDisplayName());
        itemView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        itemView.setArrowVisibility(View.GONE);

        setItemView(params, property, itemView, position, allcount);

    }

    @Override
    public void addNumberTypeToContent(LinearLayout.LayoutParams params, ReportMetadataProperties property, int position, int allcount) {
        ReportTextView itemView = new ReportTextView(this);
        itemView.setCanLongClickCopy(true);
        String hintString = getString(R.string.dc_report_detail_no_content);
        itemView.setContentShowText(hintString);
        itemView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        itemView.setTitleText(property.getDisplayName());
        itemView.setArrowVisibility(View.GONE);

        setItemView(params, property, itemView, position, allcount);

    }

    @Override
    public void addTextTypeToContent(LinearLayout.LayoutParams params, ReportMetadataProperties property, int position, int allcount) {
        // Free text uses the wrapping widget so long values span several lines instead of being
        // cut off.
        ReportTextWrapView itemView = new ReportTextWrapView(this);
        itemView.setCanLongClickCopy(true);
        String hintString = getString(R.string.dc_report_detail_no_content);
        itemView.setContentShowText(hintString);
        itemView.setTitleText(property.getDisplayName());
        itemView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));

        setItemView(params, property, itemView, position, allcount);
    }

    private void setItemView(LinearLayout.LayoutParams params, ReportMetadataProperties property, BaseReporView itemView, int position, int allcount) {
        // A property with no stored value keeps the placeholder; otherwise the widget is attached
        // to the value and showReportPropertyValue renders it.
        ReportPropertyValue propertyValue = mapValue.get(property.getId());
        if (propertyValue != null) {
            propertyValue.setView(itemView);
            showReportPropertyValue(property, propertyValue);
        }
        itemView.showTopLine(false);
        // Only the last row hides its bottom line; with allcount 5, position 4 has none and
        // positions 0 to 3 keep it.
        if (position == allcount - 1) {
            itemView.showBottomLine(false);
        } else {
            itemView.showBottomLine(true);
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView.bottomLine.getLayoutParams();
        // The divider is inset 10 dp from the left, converted to pixels for the device density.
        layoutParams.leftMargin = DensityUtils.dp2px(10);
        itemView.bottomLine.setLayoutParams(layoutParams);

        // Show the previous value of this property from the changeset, if any
        String changeJsonStr = report.getChangesetJson();
        // Previous values are looked up only when the report has a changeset and the property is
        // not a String, Date, TimeSpan or DateTime type; those rows never show one.
        if (!TextUtils.isEmpty(changeJsonStr)
                && !ReportPropertyType.valueToString(ReportPropertyType.String).equals(property.getType())
                && !ReportPropertyType.valueToString(ReportPropertyType.Date).equals(property.getType())
                && !ReportPropertyType.valueToString(ReportPropertyType.TimeSpan).equals(property.getType())
                && !ReportPropertyType.valueToString(ReportPropertyType.DateTime).equals(property.getType())) {
            final JSONObject changeJson = JSONObject.parseObject(changeJsonStr);
            // The changeset is a JSON object whose "PreviouslyPropertyValues" entry is an array of
            // property values parsed into ReportPropertyValue objects.
            String previousListStr = changeJson.getString("PreviouslyPropertyValues");
            List<ReportPropertyValue> changeList = JSON.parseArray(previousListStr, ReportPropertyValue.class);
            if (!DCListUtils.isEmpty(changeList)) {
                for (ReportPropertyValue item : changeList) {
                    // Only the first changeset entry matching this property id is used; the break
                    // stops the search.
                    if (item.getPropertyId().equals(property.getId())) {
                        if (ReportPropertyType.valueToString(ReportPropertyType.SingleSelection).equals(property.getType())) {
                            // Single-selection rows show the previous choice from MS0 as is.
                            itemView.setPreData(item.getMS0());
                        } else {
                            // Other types read the previous value from L0, which getNumUTCToLocal
                            // formats for the property type; a previous value of 0 shows nothing.
                            if (item.getL0() != 0L) {
                                itemView.setPreData(ReportPropertyType.getNumUTCToLocal(ReportPropertyType.stringToValue(property.getType()), item.getL0()));
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Rows are appended in call order, so the order of the builder calls is the on-screen
        // order.
        contentLayout.addView(itemView, params);
    }

    private void clearFocus() {
        // Exceptions from clearing focus are swallowed, so a call from onResume or
        // onActivityResult never fails.
        try {
            View view = getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-runs the whole chain from the template request, so both metadata and values are reloaded;
     * it is skipped once onDestroy has cleared report.
     */
    private Observer observerDataCubeRefreshDetail = new Observer(){
        @Override
        public void update(Observable observable, Object data) {
            if (report != null) {
                requestGetReportTemplateDetails(report, false);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are handled. An edit with result data reloads the current report's
        // details with type 3, skipping the template step; a saved copy closes this screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == DCConstantUtils.RequestCode.EDIT_REPORT && data != null) {
                Report report = data.getParcelableExtra("report");
                requestGetReportDetails(this.report, 3);
                clearFocus();
            } else if (requestCode == DCConstantUtils.RequestCode.COPY_REPORT) {
                finish();
            }
        }
    }
}
