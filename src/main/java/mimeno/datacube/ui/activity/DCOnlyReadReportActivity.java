/*
 * Shows a read-only detail screen for one report template. It fetches the template using the id
 * and timestamp from the intent extras, then renders each metadata field as a placeholder row in
 * contentLayout. It also shows the writer and viewer counts and the creator's name, and offers
 * copy, edit and delete in a popup menu. The loaded template is kept in reportTemplate, which the
 * menu, the participant rows and the edit result all read, so most actions depend on a successful
 * load. Edit rights come from being the creator or, failing that, from an asynchronous admin
 * lookup that sets editPermit later.
 */
package mimeno.datacube.ui.activity;

import android.app.AlertDialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.entity.ReportTemplateParticipant;
import mimeno.datacube.enums.ReportTemplateParticipantRole;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.DeleteReportTemplateInvokeItem;
import mimeno.datacube.invokeitem.GetReportTemplateInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.interfaces.DetailTemplatedToContentLayoutImpl;
import mimeno.datacube.ui.utils.DCConstantUtils;
import mimeno.datacube.ui.utils.DCListUtils;
import mimeno.datacube.ui.utils.DCUIHelper;
import mimeno.datacube.ui.widget.ReportTextView;
import mimeno.datacube.ui.widget.ReportTextWrapView;
import mimeno.datacube.ui.widget.ReportTimeAndDateView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUserCorporationSummary;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.List;

public class DCOnlyReadReportActivity extends DCBaseActivity {
    /**
     * Starts as Guid.empty and is replaced in onCreate by the "ReportTemplateId" extra, which is
     * the id sent with every fetch.
     */
    private Guid reportTemplateId = Guid.empty;
    /**
     * Sent together with the id in GetReportTemplateInvokeItem; it holds whatever the caller
     * passed as the "Timestamp" extra.
     */
    private String timestamp = "";
    private ImageView rightImageView;
    /**
     * Null until the first successful fetch. The right-hand menu button checks it to decide
     * between re-fetching and opening the popup, and onActivityResult replaces it after an edit.
     */
    private ReportTemplate reportTemplate;
    private LinearLayout contentLayout;
    private TextView reportNameTv;
    private TextView writeReportCountTv;
    private TextView viewReportCountTv;
    private TextView create;
    /**
     * Kept as a field so the option click handlers can dismiss the popup before acting; it is
     * rebuilt on every tap of the menu button.
     */
    private PopupWindow mPopupWindow;
    /**
     * Controls whether the edit and delete block is shown in the popup. It is true for the
     * creator, and for other users it is set only when the admin lookup answers, so a popup opened
     * before that answer uses the current value, false by default.
     */
    private boolean editPermit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The rendering helper is assigned before the template request is started, right after the
        // base setup. The report name from the extras is shown in the title area at once, before
        // any data arrives.
        super.onCreate(savedInstanceState);
        templatedToContentLayout = new DetailTemplatedToContentLayoutImpl(this);
        reportTemplateId = (Guid) getIntent().getSerializableExtra("ReportTemplateId");
        timestamp = getIntent().getStringExtra("Timestamp");
        String reportName = getIntent().getStringExtra("ReportName");
        initActionBar(reportName);
        initView(reportName);
        // The first load passes 4, which does not show the loading view up front; only type 3 does
        // so in requestData.
        requestData(4);
        // The dialog only informs the user; the load started just above continues either way.
        if (!AppProfileUtils.allowCreatingMoudle(this, DataCubeApplication.dataCubeAppId)){
            DialogUtility.showExpiredDialog(this);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dc_activity_only_read_report;
    }

    /**
     * Removes every field row from contentLayout, so a new render of the metadata does not append
     * to rows already shown.
     */
    protected void initTemplatedSet() {
        contentLayout.removeAllViews();
    }

    private void initActionBar(String reportName) {
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setLogo(R.drawable.dc_menu_back_icon);
        abTitleBar.setTitleText(getResources().getString(R.string.dc_template_detail));
        abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_datacube_backbg));
        // The right-hand view is inflated without a parent and attached through addRightView after
        // clearRightView, so repeated setup leaves only one menu button.
        View rightView = LayoutInflater.from(this).inflate(R.layout.actionbar_right_view_layout, null);
        rightImageView = (ImageView) rightView.findViewById(R.id.ivRight);
        rightImageView.setImageDrawable(getResources().getDrawable(R.drawable.dc_report_more_option));
        rightImageView.setVisibility(View.VISIBLE);
        responseToRightClick(rightView);
        abTitleBar.clearRightView();
        abTitleBar.addRightView(rightView);
        responseToBack(abTitleBar);
    }

    /**
     * The creator is granted edit rights immediately. Anyone else keeps the current editPermit
     * until getUserIsAdmin's response sets it from the admin flag.
     */
    private void checkUserEditPermit(ReportTemplate reportTemplate) {
        Guid userId = DirectoryConfiguration.getUserId(this);
        if (userId.equals(reportTemplate.getCreatorUserId())) {
            editPermit = true;
        } else {
            getUserIsAdmin();
        }
    }

    private void responseToRightClick(View view) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that come too quickly after the previous one are ignored, so a double tap
                // cannot open two popups or start two requests.
                if (!Utils.isFastDoubleClick()) {
                    // The template is not loaded yet, so there is nothing for copy, edit or delete
                    // to work on. The request is repeated with type 3, which shows the loading
                    // view while it runs.
                    if (reportTemplate == null) {
                        requestData(3);
                    } else {
                        showPopupWindow(v);
                    }
                }
            }
        });
    }

    /**
     * Builds a fresh popup each time from the option layout. The permit-only block is shown or
     * hidden from editPermit at the moment of the tap, and copy stays available to everyone.
     */
    private void showPopupWindow(View v) {
        View view = View.inflate(mContext, R.layout.dc_activity_only_read_report_option, null);
        if (editPermit) {
            view.findViewById(R.id.llPermitOption).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.llPermitOption).setVisibility(View.GONE);
        }
        view.findViewById(R.id.tvOptionCopy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                // Parses the template's stored JSON into a new object, so clearing participants
                // and the store product id below changes only the copy sent to the create screen,
                // not the loaded template.
                ReportTemplate copyReportTemplate = JSON.parseObject(reportTemplate.getJsonStr(), ReportTemplate.class);
                copyReportTemplate.setParticipants(null);
                copyReportTemplate.setStoreProductId(null);
                DCUIHelper.createReportTemplate(mContext, copyReportTemplate);
            }
        });
        view.findViewById(R.id.tvOptionEdit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                // Edit keeps the participants, unlike copy, and only drops the store product id.
                // It also carries the original JSON string along, and uses
                // ONLY_READ_TO_EDIT_REPORT so that onActivityResult can pick up the edited
                // template.
                ReportTemplate copyReportTemplate = JSON.parseObject(reportTemplate.getJsonStr(), ReportTemplate.class);
                copyReportTemplate.setStoreProductId(null);
                copyReportTemplate.setJsonStr(reportTemplate.getJsonStr());
                DCUIHelper.editReportTemplate(mContext, DCConstantUtils.RequestCode.ONLY_READ_TO_EDIT_REPORT, copyReportTemplate);
            }
        });
        view.findViewById(R.id.tvOptionDelete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                // Passes the loaded template so that the confirm button deletes by its id and the
                // success toast can show its name.
                showDeleteDialog(reportTemplate);
            }
        });
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background drawable is set along with outside-touchable and focusable, so
        // that a tap outside the popup or the back key can dismiss it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        // Holds the title bar's position in the window. Index 1 is its top y coordinate, which
        // plus the bar's height puts the popup's top edge just below the bar, 5 dp in from the
        // right edge because of TOP|RIGHT gravity.
        int[] location = new int[2];
        ((BaseActivity) mContext).getTitleBar().getLocationInWindow(location);
        mPopupWindow.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, DensityUtils.dp2px(5), location[1] + ((BaseActivity) mContext).getTitleBar().getHeight());
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Nothing is sent until the positive button is pressed; the negative button has no listener
     * and only closes the dialog.
     */
    private void showDeleteDialog(final ReportTemplate reportTemplate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dc_manage_delete_dialog);
        builder.setMessage(R.string.dc_manage_delete_detail);
        builder.setPositiveButton(R.string.dc_manage_delete_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestDeleteReport(reportTemplate);
            }
        });
        builder.setNegativeButton(R.string.dc_manage_delete_no, null);
        builder.create().show();
    }

    private void responseToBack(AbTitleBar abTitleBar) {
        abTitleBar.getLogoView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Only looks up the views and sets the name from the intent; counts, fields and the creator
     * line stay empty until the template response arrives.
     */
    private void initView(String reportName) {
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        reportNameTv = (TextView) findViewById(R.id.tvReportName);
        reportNameTv.setText(reportName);
        writeReportCountTv = (TextView) findViewById(R.id.tvWriteReportCount);
        viewReportCountTv = (TextView) findViewById(R.id.tvViewReportCount);
        create = (TextView) findViewById(R.id.create_name);
    }

    /**
     * The httpType value is handed straight to invokeAsync. Besides that, it only decides whether
     * the loading view is shown before the request starts, which happens for 3 and not for others.
     */
    private void requestData(int httpType) {
        if (httpType == 3) {
            LoadingView.show(mContext, this);
        }
        HttpEngine httpEngine = DataCubeApplication.getDataCubeEngine();
        GetReportTemplateInvokeItem invokeItem = new GetReportTemplateInvokeItem(reportTemplateId, timestamp);
        if (httpEngine != null) {
            httpEngine.invokeAsync(invokeItem, httpType, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem itemResult, boolean isCache) {
                    // Once mContext is null the callback returns without touching any views.
                    if (mContext == null) {
                        return;
                    }
                    LoadingView.dismiss();
                    GetReportTemplateInvokeItem invokeItem = (GetReportTemplateInvokeItem) itemResult;
                    BaseHttpInvokeItem.RequestResult result = invokeItem.getResult();
                    // On code 0 the template is stored first, and only then are fields,
                    // participants, edit permission and creator name filled in. Later steps and
                    // the click handlers read the reportTemplate field, so that assignment has to
                    // come first.
                    if (result.code == 0) {
                        reportTemplate = (ReportTemplate) result.result.get("ReportTemplate");
                        initTemplated(reportTemplate.getMetadata());
                        initParticipants(reportTemplate.getParticipants());
                        checkUserEditPermit(reportTemplate);
                        initCreate();
                    } else {
                        // Any non-zero code leaves reportTemplate unchanged, so a later menu tap
                        // with no template loaded yet triggers another fetch.
                        showToast(R.string.loadingdata_http_error);
                    }

                }

                @Override
                public void handleStatusFailure(HttpInvokeItem itemResult, boolean isCache) {
                    if (mContext == null) {
                        return;
                    }
                    // When isCache is true the loading view is shown again; when it is false the
                    // view is dismissed and the screen keeps whatever it was showing.
                    if (isCache) {
                        LoadingView.show(mContext, (BaseActivity) mContext);
                    } else {
                        LoadingView.dismiss();
                    }
                }
            });
        }
    }

    /**
     * The template parameter shadows the field; it is the one chosen in the delete dialog and
     * supplies both the id to delete and the name for the toast.
     */
    private void requestDeleteReport(final ReportTemplate reportTemplate) {
        // Shown before the request and dismissed in both callbacks, except when mContext is null,
        // in which case nothing is touched.
        LoadingView.show(mContext, (BaseActivity) mContext);
        HttpEngine httpEngine = DataCubeApplication.getDataCubeEngine();
        DeleteReportTemplateInvokeItem invokeItem = new DeleteReportTemplateInvokeItem(reportTemplate.getId());
        if (httpEngine != null) {
            httpEngine.invokeAsync(invokeItem, 3, true,
                    new HttpEngineHandleStatusCallBack(mContext, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                        @Override
                        public void handleStatusSuccess(HttpInvokeItem itemResult, boolean isCache) {
                            if (mContext == null) {
                                return;
                            }
                            LoadingView.dismiss();
                            DeleteReportTemplateInvokeItem invokeItem = (DeleteReportTemplateInvokeItem) itemResult;
                            BaseHttpInvokeItem.RequestResult result = invokeItem.getResult();
                            if (result.code == 0) {
                                // On success a notification is posted with no payload, the toast
                                // joins the template name with the deleted text, and the activity
                                // closes.
                                NotificationCenter.getInstance().postNotification(8257, null);
                                DCUIHelper.showToast(reportTemplate.getName() + mContext.getString(R.string.dc_manage_deleted), mtoast);
                                finish();
                            } else if (result.code == -1) {
                                DCUIHelper.showToast("The report template does not exist", mtoast);
                            } else {
                                DCUIHelper.showToast(R.string.operation_http_error, mtoast);
                            }
                        }

                        @Override
                        public void handleStatusFailure(HttpInvokeItem itemResult, boolean isCache) {
                            if (mContext == null) {
                                return;
                            }
                            LoadingView.dismiss();
                        }
                    });
        }
    }

    /**
     * Asks the directory service for the current user's summary in this corporation, identified by
     * corporation id, account type and account name. It runs only for users who are not the
     * creator, and it changes nothing on screen except editPermit.
     */
    private void getUserIsAdmin() {
        GetUserCorporationSummary getUserCorporationSummary = new GetUserCorporationSummary(DirectoryConfiguration.getCorporationId(mContext), LoginConfiguration.getAccountType(mContext), LoginConfiguration.getAccountName(mContext));
        HttpEngine httpEngine = CollaborationHeart.getDirectoryEngineInstance();
        if (httpEngine != null) {
            httpEngine.invokeAsync(getUserCorporationSummary, 4, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                    LoadingView.dismiss();
                    GetUserCorporationSummary invokeItem = (GetUserCorporationSummary) httpInvokeItem;
                    GetUserCorporationSummary.GetUserCorporationSummaryResult result = invokeItem.getOutput();
                    // A non-zero code leaves editPermit as it was. With code 0, a null summary or
                    // IsAdmin false resets it to false, and only IsAdmin true grants edit rights.
                    if (result.code == 0) {
                        GetUserCorporationSummary.UserCorporationSummary userCorporationSummary = result.userCorporationSummary;
                        if (userCorporationSummary != null && userCorporationSummary.IsAdmin) {
                            editPermit = true;
                        } else {
                            editPermit = false;
                        }
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                    // When isCache is true a loading view with the refreshing text is shown;
                    // otherwise any loading view is dismissed.
                    if (isCache) {
                        LoadingView.show(mContext, (DCOnlyReadReportActivity) mContext, R.string.dc_refreshing);
                    } else {
                        LoadingView.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Returns at once when no template is loaded or the creator id is null or empty. Otherwise it
     * looks the creator up through the directory repository and fills the creator line only when a
     * user comes back.
     */
    private void initCreate() {
        if (reportTemplate == null || Guid.isNullOrEmpty(reportTemplate.getCreatorUserId())) {
            return;
        }
        CollaborationHeart.getDirectoryRepository().getUser(reportTemplate.getCreatorUserId(), new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean isCachedData) {
                if (user != null) {
                    // Formats the name into the creator string; a failed lookup or a null user
                    // leaves the field's previous text in place.
                    create.setText(getString(R.string.dc_template_create, user.name));
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Splits participants by role: only Viewer goes to the view list, and every other role counts
     * as a writer. For example, two Viewer entries and one of another role give view count 2 and
     * write count 1. A null or empty list gives 0 and 0.
     */
    private void initParticipants(List<ReportTemplateParticipant> participants) {
        final ArrayList<ReportTemplateParticipant> writeRoleList = new ArrayList<ReportTemplateParticipant>();
        final ArrayList<ReportTemplateParticipant> viewRoleList = new ArrayList<ReportTemplateParticipant>();
        if (!DCListUtils.isEmpty(participants)) {
            for (ReportTemplateParticipant participant : participants) {
                if (participant.getRole() == ReportTemplateParticipantRole.Viewer) {
                    viewRoleList.add(participant);
                } else {
                    writeRoleList.add(participant);
                }
            }
        }
        writeReportCountTv.setText(getString(R.string.dc_edit_person_count, writeRoleList.size()));
        viewReportCountTv.setText(getString(R.string.dc_edit_person_count, viewRoleList.size()));
        // When everyone may report, the write count is replaced by the all-users text, the arrow
        // is hidden and the row is made unclickable. The viewer row keeps its count and stays
        // clickable.
        if (reportTemplate.isEveryoneReporter()) {
            writeReportCountTv.setText(R.string.dc_fragment_all_user);
            findViewById(R.id.rightIcon1).setVisibility(View.GONE);
            ((View) writeReportCountTv.getParent()).setClickable(false);
        } else {
            findViewById(R.id.rightIcon1).setVisibility(View.VISIBLE);
            ((View) writeReportCountTv.getParent()).setClickable(true);
        }
        // The listeners are installed after the clickable flags are set. Android's
        // setOnClickListener makes a view clickable again, so the isEveryoneReporter check inside
        // the writer listener is what actually keeps that tap inert.
        responseToWriterClick(writeReportCountTv, writeRoleList);
        responseToViewerClick(viewReportCountTv, viewRoleList);
    }

    /**
     * The listener goes on the TextView's parent row rather than the text itself, so the whole row
     * responds to taps. The list it opens is the one captured when participants were last
     * rendered.
     */
    private void responseToWriterClick(TextView writeTv, final ArrayList<ReportTemplateParticipant> writeRoleList) {
        View views = (View) writeTv.getParent();
        views.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    // Reads the current reportTemplate field, not the captured list. After an edit
                    // switches to everyone-reports, taps are ignored even though the listener from
                    // the earlier render may still be attached.
                    if (reportTemplate.isEveryoneReporter()) {
                        return;
                    }
                    DCUIHelper.showWriterList(mContext, writeRoleList);
                }
            }
        });
    }

    private void responseToViewerClick(TextView viewerTv, final ArrayList<ReportTemplateParticipant> viewRoleList) {
        View views = (View) viewerTv.getParent();
        views.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    DCUIHelper.showViewerList(mContext, viewRoleList);
                }
            }
        });
    }

    /**
     * Every row builder follows one pattern. It shows a grey hint instead of a value, appends the
     * optional wording when the field is optional, and hides the top divider. It shows a bottom
     * divider on every row except the last: for haveAddNumber 3, indices 0 and 1 get one and index
     * 2 does not. This builder, like the text one, does not enable long-press copy.
     */
    public void addDecimalTypeToContent(android.widget.LinearLayout.LayoutParams layoutParams, ReportMetadataProperties metadataProperties, int index, int haveAddNumber) {
        ReportTextView textView = new ReportTextView(this);
        String tips = getString(R.string.dc_select_number);
        // The optional string is used as a format around the base hint, so optional fields show
        // the base hint inside it rather than a separate label.
        if (metadataProperties.isOptional()) {
            tips = getString(R.string.dc_select_type_optional, tips);
        }
        textView.setContentShowText(tips);
        textView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        textView.setTitleText(metadataProperties.getDisplayName());
        // The arrow is hidden for numeric kinds (decimal, number, currency, percentage), while
        // date, time span, options and date-time rows keep it.
        textView.setArrowVisibility(View.GONE);
        textView.showTopLine(false);
        if (index == haveAddNumber - 1) {
            textView.showBottomLine(false);
        } else {
            textView.showBottomLine(true);
        }
        contentLayout.addView(textView, layoutParams);
    }

    @Override
    public void addDateTypeToContent(android.widget.LinearLayout.LayoutParams layoutParams, ReportMetadataProperties metadataProperties, int index, int haveAddNumber) {
        ReportTextView textView = new ReportTextView(this);
        String tips = getString(R.string.dc_select_date);
        if (metadataProperties.isOptional()) {
            tips = getString(R.string.dc_select_type_optional, tips);
        }
        textView.setContentShowText(tips);
        textView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        textView.setTitleText(metadataProperties.getDisplayName());
        textView.showTopLine(false);
        if (index == haveAddNumber - 1) {
            textView.showBottomLine(false);
        } else {
            textView.showBottomLine(true);
        }
        contentLayout.addView(textView, layoutParams);
    }

    @Override
    public void addTimeSpanTypeToContent(android.widget.LinearLayout.LayoutParams layoutParams, ReportMetadataProperties metadataProperties, int index, int haveAddNumber) {
        ReportTextView textView = new ReportTextView(this);
        textView.setCanLongClickCopy(true);
        String tips = getString(R.string.dc_select_timespan);
        if (metadataProperties.isOptional()) {
            tips = getString(R.string.dc_select_type_optional, tips);
        }
        textView.setContentShowText(tips);
        textView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        textView.setTitleText(metadataProperties.getDisplayName());
        textView.showTopLine(false);
        if (index == haveAddNumber - 1) {
            textView.showBottomLine(false);
        } else {
            textView.showBottomLine(true);
        }
        contentLayout.addView(textView, layoutParams);
    }

    @Override
    public void addDateTimeTypeToContent(android.widget.LinearLayout.LayoutParams layoutParams, ReportMetadataProperties metadataProperties, int index, int haveAddNumber) {
        // Date-time fields use a separate view whose hint goes into its time text with the prompt
        // shown, unlike the single-line ReportTextView rows.
        ReportTimeAndDateView timeAndDateView = new ReportTimeAndDateView(this);
        timeAndDateView.setCanLongClickCopy(true);
        String tips = getString(R.string.dc_select_dateandtime);
        if (metadataProperties.isOptional()) {
            tips = getString(R.string.dc_select_type_optional, tips);
        }
        timeAndDateView.setTimeText(tips);
        timeAndDateView.showPrompt(true);
        timeAndDateView.getTime().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        timeAndDateView.setTitleText(metadataProperties.getDisplayName());
        timeAndDateView.showTopLine(false);
        if (index == haveAddNumber - 1) {
            timeAndDateView.showBottomLine(false);
        } else {
            timeAndDateView.showBottomLine(true);
        }
        contentLayout.addView(timeAndDateView, layoutParams);
    }

    @Override
    public void addOptionsTypeToContent(android.widget.LinearLayout.LayoutParams layoutParams, ReportMetadataProperties metadataProperties, int index, int haveAddNumber) {
        ReportTextView textView = new ReportTextView(this);
        textView.setCanLongClickCopy(true);
        String tips = getString(R.string.dc_select_option);
        if (metadataProperties.isOptional()) {
            tips = getString(R.string.dc_select_type_optional, tips);
        }
        textView.setContentShowText(tips);
        textView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        textView.setTitleText(metadataProperties.getDisplayName());
        textView.showTopLine(false);
        if (index == haveAddNumber - 1) {
            textView.showBottomLine(false);
        } else {
            textView.showBottomLine(true);
        }
        contentLayout.addView(textView, layoutParams);
    }

    @Override
    public void addCurrencyTypeToContent(android.widget.LinearLayout.LayoutParams layoutParams, ReportMetadataProperties metadataProperties, int index, int haveAddNumber) {
        ReportTextView textView = new ReportTextView(this);
        textView.setCanLongClickCopy(true);
        String tips = getString(R.string.dc_select_currency);
        if (metadataProperties.isOptional()) {
            tips = getString(R.string.dc_select_type_optional, tips);
        }
        textView.setContentShowText(tips);
        // Besides the hint, currency rows add a prompt using the yuan string, and the percentage
        // builder below adds a percent prompt the same way.
        textView.setContentPromptText(getString(R.string.dc_add_report_yuan));
        textView.setTitleText(metadataProperties.getDisplayName());
        textView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        textView.setArrowVisibility(View.GONE);
        textView.showTopLine(false);
        if (index == haveAddNumber - 1) {
            textView.showBottomLine(false);
        } else {
            textView.showBottomLine(true);
        }
        contentLayout.addView(textView, layoutParams);
    }

    @Override
    public void addPercentageTypeToContent(android.widget.LinearLayout.LayoutParams layoutParams, ReportMetadataProperties metadataProperties, int index, int haveAddNumber) {
        ReportTextView textView = new ReportTextView(this);
        textView.setCanLongClickCopy(true);
        // Uses the no-prompt variant of the percentage hint, since the percent sign is supplied
        // separately through setContentPromptText.
        String tips = getString(R.string.dc_select_percentage_no_prompt);
        if (metadataProperties.isOptional()) {
            tips = getString(R.string.dc_select_type_optional, tips);
        }
        textView.setContentPromptText(getString(R.string.dc_add_report_percent));
        textView.setContentShowText(tips);
        textView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        textView.setTitleText(metadataProperties.getDisplayName());
        textView.setArrowVisibility(View.GONE);
        textView.showTopLine(false);
        if (index == haveAddNumber - 1) {
            textView.showBottomLine(false);
        } else {
            textView.showBottomLine(true);
        }
        contentLayout.addView(textView, layoutParams);
    }

    @Override
    public void addNumberTypeToContent(android.widget.LinearLayout.LayoutParams layoutParams, ReportMetadataProperties metadataProperties, int index, int haveAddNumber) {
        ReportTextView textView = new ReportTextView(this);
        textView.setCanLongClickCopy(true);
        String tips = getString(R.string.dc_select_number);
        if (metadataProperties.isOptional()) {
            tips = getString(R.string.dc_select_type_optional, tips);
        }
        textView.setContentShowText(tips);
        textView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        textView.setTitleText(metadataProperties.getDisplayName());
        textView.setArrowVisibility(View.GONE);
        textView.showTopLine(false);
        if (index == haveAddNumber - 1) {
            textView.showBottomLine(false);
        } else {
            textView.showBottomLine(true);
        }
        contentLayout.addView(textView, layoutParams);
    }

    @Override
    public void addTextTypeToContent(android.widget.LinearLayout.LayoutParams layoutParams, ReportMetadataProperties metadataProperties, int index, int haveAddNumber) {
        // Text fields use the wrapping view so that long hints or values are not cut to a single
        // line; unlike the other single-line rows it does not enable long-press copy.
        ReportTextWrapView textView = new ReportTextWrapView(this);
        String tips = getString(R.string.dc_select_text);
        if (metadataProperties.isOptional()) {
            tips = getString(R.string.dc_select_type_optional, tips);
        }
        textView.setContentShowText(tips);
        textView.setTitleText(metadataProperties.getDisplayName());
        textView.getContent().setTextColor(getResources().getColor(R.color.prompt_hint_color));
        textView.showTopLine(false);
        if (index == haveAddNumber - 1) {
            textView.showBottomLine(false);
        } else {
            textView.showBottomLine(true);
        }
        contentLayout.addView(textView, layoutParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the edit screen started by the popup is handled; a
        // cancelled edit or any other request code leaves the screen unchanged.
        if (resultCode == RESULT_OK && requestCode == DCConstantUtils.RequestCode.ONLY_READ_TO_EDIT_REPORT) {
            if (data != null) {
                // Replaces the shown template with the edited one and refreshes the name, fields
                // and participant counts. The edit permission and creator line are not recomputed
                // here, and a result without data leaves everything as it was.
                reportTemplate = data.getParcelableExtra("ReportTemplate");
                reportNameTv.setText(reportTemplate.getName());
                initTemplated(reportTemplate.getMetadata());
                initParticipants(reportTemplate.getParticipants());
            }
        }
    }
}
