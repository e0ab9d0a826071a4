/*
 * Screen for filling in a report from a template, either a new report or an existing one reopened
 * for editing. getData picks the mode from the launching intent. initView then starts one of two
 * load chains: for a new report requestData fetches the template; for an existing one
 * requestGetReportTemplateDetails fetches the template and then requestGetReportDetails fetches
 * the saved values, which showData puts on screen. Both chains end in checkInputStatus, which
 * enables the right-hand action only when checkData accepts the input, and requestSubmit sends the
 * report and closes the screen on success. Every network callback first checks mContext, which
 * onDestroy clears, so replies that arrive after the screen is gone are ignored.
 */
package mimeno.datacube.ui.activity;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import mimeno.datacube.entity.Report;
import mimeno.datacube.entity.ReportPropertyValue;
import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.entity.UserReportTemplate;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.CreateReportInvokeItem;
import mimeno.datacube.invokeitem.GetReportDetailInvokeItem;
import mimeno.datacube.invokeitem.GetReportTemplateInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

public class DCAddReportActivity extends DCBaseReportActivity {
	
    /**
     * Template fetched by either load chain; while it is null, the action button and the input
     * check fall back to the inherited report field.
     */
    private ReportTemplate reportTemplate;

    /**
     * Template id for a new report, read in getData; it stays Guid.empty when the intent carries
     * no 'ReportTemplate' extra, and requestData sends it as is.
     */
    private Guid templateId = Guid.empty;

    /**
     * Template timestamp sent with the template request in requestData; null unless the
     * 'ReportTemplate' extra was present.
     */
    private String timestamp;

    
    @Override
    public void getData() {
        // 'ReportTemplate' wins over 'report' when both are present; with neither, report keeps
        // whatever value it already had and no title is set.
        Intent intent = getIntent();
        if (intent.hasExtra("ReportTemplate")) {
            UserReportTemplate template = intent.getParcelableExtra("ReportTemplate");
            templateId = template.getReportTemplateId();
            this.timestamp = template.getReportTemplate().getTimestamp();
            setAbTitle(template.getReportTemplate().getName());
        } else if (intent.hasExtra("report")) {
            report = intent.getParcelableExtra("report");
            setAbTitle(report.getSubject());
            setReportName(report.getSubject());
        }
    }

    @Override
    public void initView() {
        super.initView();
        // Chooses the load chain by whether getData set report: null means a new report built from
        // templateId, otherwise the saved report and its template are loaded.
        if (report == null) {
            requestData();
        } else {
            requestGetReportTemplateDetails(report);
        }
        // The action starts disabled and grey; checkInputStatus, run at the end of each load
        // chain, is what can turn it on.
        rightTextView.setEnabled(false);
        rightTextView.setTextColor(getResources().getColor(R.color.prompt_gray_color));
    }

    @Override
    public void rightViewClick() {
        super.rightViewClick();
        // Whenever a template has loaded, which both chains do on success, a fresh Report with the
        // template's id, name and metadata is checked; this.report is used only while no template
        // is held. The flag is true here and false in checkInputStatus.
        if (reportTemplate != null) {
            Report report = new Report();
            report.setTemplateId(reportTemplate.getId());
            report.setSubject(reportTemplate.getName());
            report.setTemplateMetadata(reportTemplate.getMetadata());
            checkData(report, true);

        } else if (this.report != null) {
            checkData(this.report, true);
        }
    }

    @Override
    public void checkInputStatus() {
        super.checkInputStatus();
        // Stays false when neither a template nor a report is held, so the action remains
        // disabled.
        boolean dataIsOk = false;
        try {
            if (reportTemplate != null) {
                Report report = new Report();
                report.setTemplateId(reportTemplate.getId());
                report.setSubject(reportTemplate.getName());
                report.setTemplateMetadata(reportTemplate.getMetadata());

                dataIsOk = checkData(report, false);
            } else if (this.report != null) {
                dataIsOk = checkData(this.report, false);
            }

            if (dataIsOk) {
                rightTextView.setEnabled(true);
                rightTextView.setTextColor(getResources().getColor(R.color.right_view_text_color));
            } else{
                rightTextView.setEnabled(false);
                rightTextView.setTextColor(getResources().getColor(R.color.prompt_gray_color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void leftViewClick() {
        back();
    }
    

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

    // Asks for confirmation before leaving when something has been entered
    private void back() {
        boolean isInputSomething = false;
        // Any text in the explanation field counts as input; otherwise each value in mapValue is
        // asked, and the first one with data ends the scan. A null mapValue counts as nothing
        // entered.
        if (TextUtils.isEmpty(explainEt.getText().toString())) {
            
            if(mapValue!=null){
                for(ReportPropertyValue value:mapValue.values()){
                    if(value.isHaveInputData()){
                        isInputSomething = true;
                        break;
                    }
                }
            }
                
        } else {
            isInputSomething = true;
        }
        if (isInputSomething) {
            // With input present, leaving happens only through the dialog's positive button; the
            // keyboard is hidden before onBackPressed in both branches.
            DialogUtility.showPositiveNegativeAlertDialog(DCAddReportActivity.this, R.string.dc_give_up_create_report,
                    R.string.give_up, R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            KeyboardManager.hideKeyboard(mContext);
                            DCAddReportActivity.this.onBackPressed();
                        }
                    });
        } else {
            KeyboardManager.hideKeyboard(mContext);
            onBackPressed();
        }
    }

    private void requestData() {
        HttpEngine engine = DataCubeApplication.getDataCubeEngine();
        GetReportTemplateInvokeItem item = new GetReportTemplateInvokeItem(templateId, timestamp);
        if (engine != null) {
            engine.invokeAsync(item, 4, true, new HttpEngineCallback() {

                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    if (mContext != null) {
                        LoadingView.dismiss();
                        BaseHttpInvokeItem.RequestResult result = ((GetReportTemplateInvokeItem) item).getResult();
                        // A non-zero code leaves reportTemplate null, so the form is not built and
                        // the action stays disabled, though the loading view is still dismissed.
                        if (result.code == 0) {
                            reportTemplate = (ReportTemplate) result.result.get("ReportTemplate");
                            initTemplated(reportTemplate.getMetadata());
                            checkInputStatus();
                        }
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    if (mContext != null) {
                        // When isCache is true the loading view is shown instead of dismissed.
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

    private void requestGetReportTemplateDetails(final Report reportSimple) {
        HttpEngine engine = DataCubeApplication.getDataCubeEngine();
        // Requests the template of the saved report, keyed by its template id and timestamp.
        GetReportTemplateInvokeItem item = new GetReportTemplateInvokeItem(reportSimple.getTemplateId(),
                reportSimple.getTimestamp());
        if (engine != null) {
            engine.invokeAsync(item, 1, true, new HttpEngineCallback() {

                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    if (mContext != null) {
                        BaseHttpInvokeItem.RequestResult result = ((GetReportTemplateInvokeItem) item).getResult();
                        if (result.code == 0) {
                            reportTemplate = (ReportTemplate) result.result.get("ReportTemplate");
                            // The metadata is stored on this.report before the detail request,
                            // because showData later copies it from there onto the fetched report.
                            report.setTemplateMetadata(reportTemplate.getMetadata());
                            requestGetReportDetails(report);
                        } else {
                            // On a non-zero code the chain stops here and the detail request is
                            // never made.
                            LoadingView.dismiss();
                        }
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    if (mContext != null) {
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

    private void requestGetReportDetails(final Report reportSimple) {
        HttpEngine engine = DataCubeApplication.getDataCubeEngine();
        // Keyed by template id, report id and timestamp of the report passed in, which is
        // this.report at the only call site.
        GetReportDetailInvokeItem item = new GetReportDetailInvokeItem(reportSimple.getTemplateId(),
                reportSimple.getId(), reportSimple.getTimestamp());
        if (engine != null) {
            engine.invokeAsync(item, 4, true, new HttpEngineCallback() {

                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    // Also requires contentLayout, so a reply after the layout is gone does
                    // nothing.
                    if (mContext != null && contentLayout != null) {
                        LoadingView.dismiss();
                        BaseHttpInvokeItem.RequestResult result = ((GetReportDetailInvokeItem) item).getResult();
                        if (result.code == 0) {
                            Report report = (Report) result.result.get("Report");
                            showData(report);
                        }
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    if (mContext != null && contentLayout != null) {
                        if (isCache) {
                            // Calls show only when the loading view is not already up, so a
                            // repeated cached failure does not show it again.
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

    private void showData(Report report) {
        // The metadata set on the old this.report in requestGetReportTemplateDetails is copied
        // onto the fetched report before it replaces this.report, so initTemplated gets the
        // template layout.
        report.setTemplateMetadata(this.report.getTemplateMetadata());
        this.report = report;
        initTemplated(report.getTemplateMetadata());
        explainEt.setText(report.getContent());
        // Re-evaluates the action button now that the saved values are on screen.
        checkInputStatus();
    }

    @Override
    public void requestSubmit(Report report) {
        LoadingView.show(this, this);
        // The template id comes from reportTemplate, not from the report argument, so a template
        // must have loaded before submitting.
        CreateReportInvokeItem item = new CreateReportInvokeItem(reportTemplate.getId(), report);
        HttpEngine engine = DataCubeApplication.getDataCubeEngine();
        if (engine != null) {
            engine.invokeAsync(item, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation,
                        true) {

                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                        if (mContext != null) {
                            LoadingView.dismiss();
                            BaseHttpInvokeItem.RequestResult result = ((CreateReportInvokeItem) item).getResult();
                            // Code 0 posts notification 8260 with no payload, sets RESULT_OK and
                            // closes; codes -3 and -4 each show their own message, and any other
                            // code a generic error, with the screen left open.
                            if (result.code == 0) {
                                DCUIHelper.showToast(R.string.dc_submit_success, mtoast);
                                NotificationCenter.getInstance().postNotification(
                                        8260, null);
                                
                                setResult(RESULT_OK);
                                finish();
                            } else if(result.code==-3){
                                Toast.makeText(mContext,R.string.dc_template_delete_you,Toast.LENGTH_SHORT).show();
                            } else if(result.code==-4){
                                Toast.makeText(mContext,R.string.dc_template_update_you,Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(mContext,R.string.operation_http_error,Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                        if (mContext != null) {
                            // Only the loading view is dismissed; the screen stays open.
                            LoadingView.dismiss();
                           
                        }
                    }
                });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing mContext is what makes the callbacks above drop late replies.
        mContext = null;
    }
}
