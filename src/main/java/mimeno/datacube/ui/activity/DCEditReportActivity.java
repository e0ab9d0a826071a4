/*
 * Lets the user edit an existing report that arrives in the intent extra "report". getData keeps
 * the passed report and also parses its JSON into a separate oldReport. initView fills the
 * template fields and explanation text. Each change to the explanation re-runs checkInputStatus,
 * which enables or greys out the right action-bar button. The back button and back key use that
 * same enabled state to decide whether to ask before discarding. requestSubmit sends the edited
 * report through the data-cube HttpEngine. On success it returns the server's Report to the caller
 * with setResult and finishes.
 */
package mimeno.datacube.ui.activity;

import android.app.Activity;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import mimeno.datacube.entity.Report;
import mimeno.datacube.entity.ReportPropertyValue;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.UpdateReportInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.ReportTextChanged;

import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.List;

public class DCEditReportActivity extends DCBaseReportActivity {

	@Override
	public void getData() {
		// Null when the intent has no such extra; then this block is skipped and report stays
		// null, which initView checks again.
		report = getIntent().getParcelableExtra("report");
		if (report != null) {
			setAbTitle(report.getSubject());
			isUpdate = true;
			// 将报表数据反序列化为修改前的报表
			try {
				// parseObject builds a new object, so later edits to report leave oldReport
				// unchanged; only the template metadata is taken over from report. A parse failure
				// is only printed, leaving oldReport as it was.
				oldReport = JSON.parseObject(report.getJsonStr(), Report.class);
				oldReport.setTemplateMetadata(report.getTemplateMetadata());
				List<ReportPropertyValue> oldValueList = oldReport
						.getPropertyValues();
				for (ReportPropertyValue value : oldValueList) {
					value.setHaveInputData(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			setReportName(report.getSubject());
		}
	}

	@Override
	public void initView() {
		super.initView();
		if (report != null) {
			initTemplated(report.getTemplateMetadata());
			explainEt.setText(report.getContent());
		}
		// Only the explanation field is watched here; every change recomputes the button state.
		explainEt.addTextChangedListener(new ReportTextChanged() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				checkInputStatus();
			}
		});
		// Run once after loading the existing content, so the button state matches the loaded
		// report before any typing.
		checkInputStatus();
	}

	@Override
	public void rightViewClick() {
		if (!Utils.isFastDoubleClick()) {
			// Calls checkData with true, where checkInputStatus calls it on the same report with
			// false.
			checkData(report, true);
		}
	}

	@Override
	public void checkInputStatus() {
		super.checkInputStatus();
		try {
			// If checkData throws, the exception is printed and the button keeps its previous
			// enabled state and colour.
			boolean dataIsOk = checkData(report, false);
			if (dataIsOk) {
				rightTextView.setEnabled(true);
				rightTextView.setTextColor(getResources().getColor(
						R.color.right_view_text_color));
			} else {
				rightTextView.setEnabled(false);
				rightTextView.setTextColor(getResources().getColor(
						R.color.prompt_gray_color));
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
		boolean result;
		// The back key is consumed and sent through back(), so it gets the same discard prompt as
		// the left title-bar view.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void back() {
		// 如果rightTextView可用则提示用户是否要放弃此次编辑
		if (rightTextView.isEnabled()) {
			int contentResourceId = R.string.dc_give_up_update_report;
			// The listener passed here hides the keyboard before calling onBackPressed, the same
			// steps as the branch without a dialog.
			DialogUtility.showPositiveNegativeAlertDialog(this,
					contentResourceId, R.string.give_up,
					R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							KeyboardManager.hideKeyboard(mContext);
							DCEditReportActivity.this.onBackPressed();
						}
					});
		} else {
			KeyboardManager.hideKeyboard(mContext);
			DCEditReportActivity.this.onBackPressed();
		}
	}

	@Override
	public void requestSubmit(final Report report) {
		// The parameter shadows the report field; the loading view shown here is dismissed in
		// either callback.
		LoadingView.show(this, this);
		UpdateReportInvokeItem item = new UpdateReportInvokeItem(
				report.getTemplateId(), report.getId(), report);
		HttpEngine engine = DataCubeApplication.getDataCubeEngine();
		if (engine != null) {
			engine.invokeAsync(
					item,
					3,
					true,
					new HttpEngineHandleStatusCallBack(
							this,
							HttpEngineHandleStatusCallBack.RequestType.Operation,
							true) {
						@Override
						public void handleStatusSuccess(
								HttpInvokeItem item, boolean isdataFromCache) {
							// Returns early when the context is gone, before any UI work.
							if (mContext == null) {
								return;
							}
							LoadingView.dismiss();
							BaseHttpInvokeItem.RequestResult result = ((UpdateReportInvokeItem) item)
									.getResult();
							// On code 0 the server's Report, read from the result map under
							// "Report", goes back under the same "report" extra this screen was
							// started with. Notification 8260 is then posted and the activity
							// finishes. Codes -4 and -5 show their own messages, and -5 also posts
							// 8261. Any other code shows the generic error. All non-zero codes
							// keep the screen open.
							if (result.code == 0) {
								Report report = (Report) result.result
										.get("Report");
								Intent intent = new Intent();
								intent.putExtra("report", report);
								setResult(Activity.RESULT_OK, intent);
								NotificationCenter.getInstance()
										.postNotification(
												8260,
												null);
								Toast.makeText(mContext,
										R.string.dc_edit_report_success,
										Toast.LENGTH_SHORT).show();
								finish();
							} else if (result.code == -4) {
								Toast.makeText(mContext,
										R.string.dc_template_delete_you,
										Toast.LENGTH_SHORT).show();
							} else if (result.code == -5) {
								NotificationCenter
										.getInstance()
										.postNotification(
												8261,
												null);
								Toast.makeText(mContext,
										R.string.dc_template_update_you,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mContext,
										R.string.operation_http_error,
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void handleStatusFailure(
								HttpInvokeItem item, boolean isdataFromCache) {
							if (mContext == null) {
								return;
							}
							// Failure only dismisses the loading view, and the activity stays
							// open.
							LoadingView.dismiss();
						}
					});
		}
	}
}
