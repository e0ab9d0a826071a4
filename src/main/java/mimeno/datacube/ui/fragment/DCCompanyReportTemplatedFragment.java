/*
 * Shows the company's report templates in a list with a blank header spacer and a footer button
 * that opens template creation. It also handles the adapter's row actions: copy, read-only view,
 * delete and visibility toggle. Each action sends one asynchronous request through the data-cube
 * HttpEngine and shows LoadingView, which its callback dismisses. Admin status comes from a
 * separate directory request and is stored both in isAdmin and in the adapter; checkEditPermit
 * uses it to decide whether a delete is allowed. A successful delete posts notification 8257,
 * which this fragment observes from onCreate, so the list is fetched again; onDestroy unregisters
 * that observer and releases the shared instance.
 */
package mimeno.datacube.ui.fragment;

import android.app.AlertDialog;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.enums.ReportTemplateVisibility;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.ChangeReportTemplateVisibilityInvokeItem;
import mimeno.datacube.invokeitem.DeleteReportTemplateInvokeItem;
import mimeno.datacube.invokeitem.GetReportTemplateInvokeItem;
import mimeno.datacube.invokeitem.GetReportTemplatesInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.DCCompanyTemplatedAdapter;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.invokeitems.GetUserCorporationSummary;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 模板页面fragment
 */
public class DCCompanyReportTemplatedFragment extends DCBaseFragment implements DCCompanyTemplatedAdapter.OnSwipeLayoutListener {
    /**
     * Pull-to-refresh list built in initView. The list callback checks it for null, so a result
     * that lands before the view exists is dropped.
     */
    private PullToRefreshListView swipeMenuListView;
    /**
     * Created in initView, so every request callback that updates rows relies on initView having
     * run first.
     */
    private DCCompanyTemplatedAdapter adapter;

    /**
     * Starts false, so deletion is limited to the user's own templates until getUserIsAdmin
     * receives an answer with IsAdmin set.
     */
    private boolean isAdmin = false;

    //What:页面静态化
    private static DCCompanyReportTemplatedFragment fragment;

    /**
     * Returns one shared fragment until that fragment is destroyed. The lock is taken on
     * DCUserReportFragment.class, not this class, so any code synchronizing on that class also
     * contends with this first creation.
     */
    public static DCCompanyReportTemplatedFragment newInstance() {
        // The outer check skips the lock once an instance exists. The inner check stops two
        // threads that both saw null from each creating one.
        if (fragment == null) {
            synchronized (DCUserReportFragment.class) {
                if (fragment == null) {
                    fragment = new DCCompanyReportTemplatedFragment();
                }
            }
        }
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dc_fragment_company_report_templated;
    }

    @Override
    public void initView() {
        swipeMenuListView = (PullToRefreshListView) findViewByIds(R.id.swipeMenuListView);
        //列表顶部 添加空头部占位
        View headerLayoutView = LayoutInflater.from(activity).inflate(R.layout.activity_manage_report_header_layout, null);
        // Header and footer are added before setAdapter below, the order ListView on older Android
        // releases requires.
        swipeMenuListView.getRefreshableView().addHeaderView(headerLayoutView);
        View footView = LayoutInflater.from(activity).inflate(R.layout.activity_manage_report_footer_layout, null);
        swipeMenuListView.getRefreshableView().addFooterView(footView);
        //创建报告 按钮
        responseToCreateReport(footView);
        adapter = new DCCompanyTemplatedAdapter(activity);
        swipeMenuListView.setAdapter(adapter);
        // Pulling is turned off, so the list reloads only through requestGetData or the 8257
        // notification.
        swipeMenuListView.setMode(PullToRefreshBase.Mode.DISABLED);
        // Routes the adapter's copy, show, delete and visibility actions to the callbacks at the
        // end of this class.
        adapter.setListener(this);

        requestGetData();
    }

    /**
     * 响应创建报告模板
     *
     * @param footView
     */
    private void responseToCreateReport(View footView) {
        footView.findViewById(R.id.tvCreateLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that isFastDoubleClick reports as a fast repeat are ignored, so a double
                // tap does not open the creation screen twice.
                if (!Utils.isFastDoubleClick()) {
                    DCUIHelper.createReportTemplate(activity);
                }
            }
        });
    }

    private void showDeleteDialog(final ReportTemplate template) {
        // Permission is checked before any dialog appears. Without it the user only sees a toast
        // and no request is sent.
        if (checkEditPermit(template)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.dc_manage_delete_dialog);
            builder.setMessage(R.string.dc_manage_delete_detail);
            builder.setPositiveButton(R.string.dc_manage_delete_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Only the positive button starts the deletion; the negative button has no
                    // listener and just closes the dialog.
                    requestDeleteReport(template);
                }
            });
            builder.setNegativeButton(R.string.dc_manage_delete_no, null);
            builder.create().show();
        } else {
            DCUIHelper.showToast(R.string.dc_manage_delete_not_permit, toast);
        }
    }

    private boolean checkEditPermit(ReportTemplate reportTemplate) {
        // Admins may delete any template. Anyone else must match the creator id: a user whose id
        // differs from the template's creator gets false and sees the not-permitted toast.
        if(isAdmin) {
            return true;
        }else{
            Guid userId = DirectoryConfiguration.getUserId(activity);
            if (userId.equals(reportTemplate.getCreatorUserId())) {//自己的帖子可以编辑
                return true;
            }
        }
        return false;
    }

    // 设置模板访问权限
    private void requestSetReportVisible(final ReportTemplate template) {
        LoadingView.show(activity, activity);
        HttpEngine engine = DataCubeApplication.getDataCubeEngine();

        // visibleType is final so the success callback writes back exactly the value that was sent
        // to the server.
        final int visibleType = ReportTemplateVisibility.changevalue(template.getVisibility());     //原来的取反

        ChangeReportTemplateVisibilityInvokeItem invokeItem = new ChangeReportTemplateVisibilityInvokeItem(template.getId(), visibleType);
        if (engine != null) {
            engine.invokeAsync(invokeItem, 3, true, new HttpEngineHandleStatusCallBack(activity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean fromCloud) {
                    // The result is handled only while activity is non-null, so no dismiss or
                    // toast runs without a host activity.
                    if (activity != null) {
                        LoadingView.dismiss();
                        BaseHttpInvokeItem.RequestResult res = ((ChangeReportTemplateVisibilityInvokeItem) invokeItem).getResult();
                        // Code 0 means success, -1 is reported as a template that no longer
                        // exists, and any other code as a generic error. The copy and delete
                        // callbacks use the same three-way split.
                        if (res.code == 0) {
                            ///再刷新这个帖子

                            template.setVisibility(visibleType);
                            // The row is updated locally with the new visibility and replaced in
                            // the adapter, so the list changes without a full reload.
                            adapter.replace(template);
                        } else if (res.code == -1) {
                            DCUIHelper.showToast("The report template does not exist", toast);
                        } else {
                            DCUIHelper.showToast(R.string.loadingdata_http_error, toast);
                        }
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem invokeItem, boolean fromCloud) {
                    if (activity != null) {
                        // On failure only the loading view is cleared; the template object keeps
                        // its old visibility.
                        LoadingView.dismiss();
                    }
                }
            });
        }
    }

    // 拷贝Report
    private void requestGetTemplateDetails(final ReportTemplate reportTemplate) {
        LoadingView.show(activity, activity);
        HttpEngine engine = DataCubeApplication.getDataCubeEngine();
        // The detail request is keyed by the row's id and timestamp, not by the list entry's
        // content.
        GetReportTemplateInvokeItem invokeItem = new GetReportTemplateInvokeItem(reportTemplate.getId(), reportTemplate.getTimestamp());
        if (engine != null) {
            engine.invokeAsync(invokeItem, 3, true, new HttpEngineHandleStatusCallBack(activity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean fromCloud) {
                    if (activity != null) {
                        LoadingView.dismiss();
                        BaseHttpInvokeItem.RequestResult res = ((GetReportTemplateInvokeItem) invokeItem).getResult();
                        if (res.code == 0) {
                            // This local shadows the parameter. It is the full template from the
                            // server, and its participants are cleared before it seeds the
                            // creation screen, so the copy starts with no participant list.
                            ReportTemplate reportTemplate = (ReportTemplate) res.result.get("ReportTemplate");
                            reportTemplate.setParticipants(null);
                            DCUIHelper.createReportTemplate(activity, reportTemplate);
                        } else if (res.code == -1) {
                            DCUIHelper.showToast("The report template does not exist", toast);
                        } else {
                            DCUIHelper.showToast(R.string.loadingdata_http_error, toast);
                        }
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem invokeItem, boolean fromCloud) {
                    if (activity != null) {
                        LoadingView.dismiss();
                    }
                }
            });
        }
    }

    // 删除报告
    private void requestDeleteReport(final ReportTemplate reportTemplate) {

        LoadingView.show(activity, activity);
        HttpEngine engine = DataCubeApplication.getDataCubeEngine();
        final DeleteReportTemplateInvokeItem invokeItem = new DeleteReportTemplateInvokeItem(reportTemplate.getId());
        if (engine != null) {
            // Unlike the other row actions, this request uses the Operation request type. Its
            // generic error toast also uses the operation message instead of the loading one.
            engine.invokeAsync(invokeItem, 3, true, new HttpEngineHandleStatusCallBack(activity, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean fromCloud) {
                    if (activity != null) {
                        LoadingView.dismiss();
                        BaseHttpInvokeItem.RequestResult res = ((DeleteReportTemplateInvokeItem) invokeItem).getResult();
                        if (res.code == 0) {
                            // The row is removed at once. Posting 8257 then triggers this
                            // fragment's own observer, which fetches the list again from the
                            // server.
                            adapter.remove(reportTemplate);
                            NotificationCenter.getInstance().postNotification(8257, null);
                            // The toast joins the template name with the localized deleted suffix.
                            DCUIHelper.showToast(reportTemplate.getName() + activity.getString(R.string.dc_manage_deleted), toast);
                        } else if (res.code == -1) {
                            DCUIHelper.showToast("The report template does not exist", toast);
                        } else {
                            DCUIHelper.showToast(R.string.operation_http_error, toast);
                        }
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem invokeItem, boolean fromCloud) {
                    if (activity != null) {
                        LoadingView.dismiss();
                    }
                }
            });
        }

    }

    @Override
    public void requestGetData() {
        // Both requests are asynchronous and may finish in either order. The adapter takes the
        // admin setting whenever that answer arrives, even after the rows are shown.
        getTemplateListData(4);
        getUserIsAdmin();
    }

    /**
     * 获取用户是否为管理员
     */
    private void getUserIsAdmin() {
        // The summary is requested by corporation id, account type and account name from stored
        // configuration. It goes to the directory engine, not the data-cube engine.
        Guid corporationID = DirectoryConfiguration.getCorporationId(activity);
        int accountType = LoginConfiguration.getAccountType(activity);
        String userId = LoginConfiguration.getAccountName(activity);
        GetUserCorporationSummary getUserCorporationSummary = new GetUserCorporationSummary(corporationID, accountType, userId);
        HttpEngine httpEngine = CollaborationHeart.getDirectoryEngineInstance();
        if (httpEngine != null) {
            httpEngine.invokeAsync(getUserCorporationSummary, 4, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem invokeItem, boolean fromCloud) {
                    LoadingView.dismiss();
                    GetUserCorporationSummary.GetUserCorporationSummaryResult result = ((GetUserCorporationSummary) invokeItem).getOutput();
                    // A non-zero code leaves isAdmin and the adapter's setting as they were.
                    if (result.code == 0) {
                        GetUserCorporationSummary.UserCorporationSummary userCorporationSummary = result.userCorporationSummary;
                        // A missing summary counts as non-admin. Both branches update the field
                        // and the adapter together so row permissions and checkEditPermit agree.
                        if (userCorporationSummary != null && userCorporationSummary.IsAdmin) {
                            isAdmin = true;
                            adapter.setIsAdmin(true);
                            adapter.notifyDatasetChanged();
                        } else {
                            adapter.setIsAdmin(false);
                            isAdmin = false;
                            adapter.notifyDatasetChanged();
                        }
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem invokeItem, boolean fromCloud) {
                    if (fromCloud) {
                        LoadingView.show(activity, activity, R.string.dc_refreshing);
                    } else {
                        LoadingView.dismiss();
                    }
                }
            });
        }
    }

    // 获取模板数据列表
    private void getTemplateListData(int cacheFlag) {
        // cacheFlag goes straight to invokeAsync: 4 on the first load and 3 when notification 8257
        // triggers a reload.
        HttpEngine httpEngine = DataCubeApplication.getDataCubeEngine();
        GetReportTemplatesInvokeItem invokeItem = new GetReportTemplatesInvokeItem();
        if (httpEngine != null) {
            httpEngine.invokeAsync(invokeItem, cacheFlag, true, new HttpEngineHandleStatusCallBack(activity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean fromCloud) {
                    if (activity != null && swipeMenuListView != null) {
                        LoadingView.dismiss();
                        BaseHttpInvokeItem.RequestResult res = ((GetReportTemplatesInvokeItem) invokeItem).getResult();
                        if (res.code == 0) {
                            // The map entry holds the whole template list for the company.
                            List<ReportTemplate> reportTemplates = (List<ReportTemplate>) res.result.get("ReportTemplates");

                            // setDataList swaps in the new list, so each reload replaces the
                            // earlier rows instead of appending to them.
                            adapter.setDataList(reportTemplates);
                        } else {
                            Toast.makeText(activity, R.string.loadingdata_http_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem invokeItem, boolean fromCloud) {
                    if (fromCloud) {
                        LoadingView.show(activity, activity);
                    } else {
                        if (activity != null && swipeMenuListView != null) {
                            LoadingView.dismiss();
                        }
                    }
                }
            });
        }
    }


    /**
     * Each 8257 notification reloads the list with flag 3. The observer is kept in a field so the
     * very same object can be removed in onDestroy.
     */
    private Observer refreshTemplateData = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            getTemplateListData(3);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before initView builds the list. The null check on swipeMenuListView in the
        // list callback covers an update that arrives in between.
        NotificationCenter.getInstance().addObserver(8257, refreshTemplateData);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removal needs the same observer object. Otherwise NotificationCenter would keep
        // referring to the destroyed fragment and keep starting reloads for it.
        NotificationCenter.getInstance().removeObserver(8257, refreshTemplateData);
        synchronized (DCUserReportFragment.class) {
            // The identity check means destroying some other instance of this class leaves the
            // shared one in place.
            if (fragment == this) {
                fragment = null;
            }
        }
    }


    @Override
    public void onCopyReportClicked(int position, ReportTemplate template) {
        //获得模板内容，再执行跳转到创建页面。
        requestGetTemplateDetails(template);
    }

    @Override
    public void onShowReportClicked(int position, ReportTemplate template) {
        // A null template is ignored, so no read-only screen opens for it.
        if (template != null) {
            DCUIHelper.showOnlyReadReport(activity, template);
        }
    }

    @Override
    public void onDeleteReportClicked(int position, ReportTemplate template) {
        // The edit permission check happens inside showDeleteDialog, before any confirmation
        // appears.
        showDeleteDialog(template);
    }

    @Override
    public void setPublic(ReportTemplate reportTemplate) {
        // Each toggle sends the flipped visibility for this template and updates its row when the
        // server answers with code 0.
        requestSetReportVisible(reportTemplate);
    }
}
