/*
 * Shows a read-only preview of a report template product before the user adds it. onCreate reads
 * the Product from the intent, builds the title bar, and downloads the template with a
 * DownloadAsyncTask; onSuccess and onFailed are the DownloadListener callbacks for that download.
 * On success the template gets the product's localized name and id, its title is shown, and its
 * metadata goes to initTemplated, while the TemplatedToFormItem methods below each append one
 * placeholder row for one metadata field to contentLayout. The title bar's add action hands the
 * loaded template to the create screen, and a RESULT_OK return from there closes this preview with
 * RESULT_OK as well.
 */
package mimeno.datacube.ui.activity;

import android.common.UrlUtility;
import android.common.http.HttpEngine;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.datacube.entity.Product;
import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.enums.ProductType;
import mimeno.datacube.invokeitem.PreviewProductInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.download.DownloadAsyncTask;
import mimeno.datacube.ui.download.DownloadListener;
import mimeno.datacube.ui.interfaces.DetailTemplatedToContentLayoutImpl;
import mimeno.datacube.ui.interfaces.TemplatedToFormItem;
import mimeno.datacube.ui.utils.DCConstantUtils;
import mimeno.datacube.ui.utils.DCUIHelper;
import mimeno.datacube.ui.widget.ReportTextView;
import mimeno.datacube.ui.widget.ReportTimeAndDateView;

import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;

import com.handmark.pulltorefresh.library.internal.Utils;

public class DCPreviewReportActivity extends DCBaseActivity implements
		DownloadListener, TemplatedToFormItem {
	/**
	 * Stays null until a download succeeds, and the add action does nothing while it is null.
	 */
	private ReportTemplate reportTemplate;
	private Product product;
	private TextView reportNameTv;
	private LinearLayout contentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inherited field, assigned before the view is set up and before the download is started.
		templatedToContentLayout = new DetailTemplatedToContentLayoutImpl(
				DCPreviewReportActivity.this);
		product = getIntent().getParcelableExtra("Product");
		initActionBar(getString(R.string.dc_template_detail));
		initView();
		// The download is started before the expiry check, so the preview still loads when the
		// expired dialog is shown.
		requestData(product);
		if (!AppProfileUtils.allowCreatingMoudle(this,
				DataCubeApplication.dataCubeAppId)) {
			DialogUtility.showExpiredDialog(this);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dc_activity_preview_report;
	}

	@Override
	protected void initTemplatedSet() {
		// Empties contentLayout so rows from an earlier render are not kept next to the new ones.
		contentLayout.removeAllViews();
	}

	private void initActionBar(String title) {
		AbTitleBar abTitleBar = getTitleBar();
		abTitleBar.setLogo(R.drawable.dc_menu_back_icon);
		abTitleBar.setTitleText(title);
		abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
				R.drawable.actionbar_datacube_backbg));
		responseToBack(abTitleBar);

		// Inflated with a null parent, so the layout attributes on the XML root are not applied at
		// this point.
		View rightView = LayoutInflater.from(DCPreviewReportActivity.this)
				.inflate(R.layout.actionbar_right_view_layout, null);
		TextView rightTextView = (TextView) rightView.findViewById(R.id.tvRight);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setText(R.string.dc_preview_add);
		responseToCreateReport(rightTextView);
		// Clearing first means calling this again replaces the right-hand action instead of adding
		// a second one.
		abTitleBar.clearRightView();
		//添加右侧layout
		abTitleBar.addRightView(rightView);
	}

	private void responseToCreateReport(TextView rightView) {
		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores rapid repeat taps so one press cannot open the create screen twice.
				if (!Utils.isFastDoubleClick()) {
					if (reportTemplate != null) {
						// reportTemplate is only set by onSuccess, and a download only starts when
						// product is non-null, so product is non-null here.
						reportTemplate.setName(product.getLocalization()
								.getName());
						reportTemplate.setStoreProductId(product.getId());
						// The request code is the one onActivityResult checks before it closes
						// this screen.
						DCUIHelper.createReportTemplate(mContext, DCConstantUtils.RequestCode.PREVIEW_TO_CREATE,
								reportTemplate);
					}
				}
			}
		});
	}

	/**
	 * 处理actionbar返回按钮点击事件
	 */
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
		reportNameTv = (TextView) findViewById(R.id.tvReportName);
		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
	}

	private void requestData(Product product) {
		if (product != null) {
			// The loading view is dismissed in onSuccess or onFailed; a null product shows neither
			// the loader nor any content.
			LoadingView.show(this, this);
			PreviewProductInvokeItem previewProductInvokeItem = new PreviewProductInvokeItem(
					ProductType.DataCubeReportTemplate, product.getId());
			HttpEngine httpEngine = DataCubeApplication.getOnlineShopEngine();
			// The invoke item only supplies the relative path: the URL is the online-shop engine's
			// root joined with it, and DownloadAsyncTask fetches it using that engine's access
			// token.
			String downloadUrl = UrlUtility.combine(httpEngine.getRootUrl(),
					previewProductInvokeItem.getRelativeUrl());
			DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(
					downloadUrl, httpEngine.getAccessToken(), product.getId(),
					this);
			downloadAsyncTask.execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the result code and the request code must match, so cancelling the create screen
		// leaves this preview open.
		if (resultCode == RESULT_OK && requestCode == DCConstantUtils.RequestCode.PREVIEW_TO_CREATE) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onSuccess(Object object) {
		// mContext is cleared in onDestroy, so a download that finishes after the screen has
		// closed touches no views.
		if (mContext != null) {
			LoadingView.dismiss();
			// A null result only dismisses the loader and leaves the form empty.
			if (object != null) {
				// The cast expects the download listener to deliver a ReportTemplate; the name and
				// store id are overwritten with the product's values.
				reportTemplate = (ReportTemplate) object;
				reportTemplate.setName(product.getLocalization().getName());
				reportTemplate.setStoreProductId(product.getId());
				reportNameTv.setText(reportTemplate.getName());
				initTemplated(reportTemplate.getMetadata());
			}
		}
	}

	@Override
	public void onFailed() {
		if (mContext != null) {
			LoadingView.dismiss();
		}
	}

	/**
	 * Every row added here is a placeholder: the hint string is shown in the prompt colour where a
	 * value would go. This decimal row, like the date and text rows, does not turn on long-click
	 * copy.
	 */
	@Override
	public void addDecimalTypeToContent(
			LinearLayout.LayoutParams layoutParams,
			ReportMetadataProperties properties, int position, int allcount) {
		ReportTextView itemView = new ReportTextView(this);
		String hintString = getString(R.string.dc_select_number);
		// For an optional field the plain hint is passed as the argument to the
		// dc_select_type_optional format string, so the wrapped text replaces it.
		if (properties.isOptional()) {
			hintString = getString(
					R.string.dc_select_type_optional, hintString);
		}
		itemView.setContentShowText(hintString);
		itemView.getContent().setTextColor(
				DCPreviewReportActivity.this.getResources().getColor(
						R.color.prompt_hint_color));
		itemView.setTitleText(properties.getDisplayName());
		itemView.setArrowVisibility(View.GONE);
		itemView.showTopLine(false);
		// Only the last row drops its bottom divider; with allcount 3, positions 0 and 1 show the
		// line and position 2 does not.
		if (position == allcount - 1)
			itemView.showBottomLine(false);
		else
			itemView.showBottomLine(true);
		contentLayout.addView(itemView, layoutParams);
	}

	@Override
	public void addPercentageTypeToContent(
			LinearLayout.LayoutParams layoutParams,
			ReportMetadataProperties properties, int position, int allcount) {
		ReportTextView itemView = new ReportTextView(DCPreviewReportActivity.this);
		itemView.setCanLongClickCopy(true);
		String hintString = getString(
				R.string.dc_select_percentage_no_prompt);
		if (properties.isOptional()) {
			hintString = getString(
					R.string.dc_select_type_optional, hintString);
		}
		// Percentage rows also show the dc_add_report_percent prompt text beside the hint.
		itemView.setContentPromptText(getString(R.string.dc_add_report_percent));
		itemView.setContentShowText(hintString);
		itemView.getContent().setTextColor(
				DCPreviewReportActivity.this.getResources().getColor(
						R.color.prompt_hint_color));
		itemView.setTitleText(properties.getDisplayName());
		itemView.setArrowVisibility(View.GONE);
		itemView.showTopLine(false);
		if (position == allcount - 1)
			itemView.showBottomLine(false);
		else
			itemView.showBottomLine(true);
		contentLayout.addView(itemView, layoutParams);
	}

	@Override
	public void addDateTimeTypeToContent(
			LinearLayout.LayoutParams layoutParams,
			ReportMetadataProperties properties, int position, int allcount) {
		// Date-time fields use ReportTimeAndDateView, whose time text takes the hint and whose
		// prompt is turned on.
		ReportTimeAndDateView itemView = new ReportTimeAndDateView(
				DCPreviewReportActivity.this);
		itemView.setCanLongClickCopy(true);
		String hintString = getString(R.string.dc_select_dateandtime);
		if (properties.isOptional()) {
			hintString = getString(
					R.string.dc_select_type_optional, hintString);
		}
		itemView.setTimeText(hintString);
		itemView.showPrompt(true);
		itemView.getTime().setTextColor(
				DCPreviewReportActivity.this.getResources().getColor(
						R.color.prompt_hint_color));
		itemView.setTitleText(properties.getDisplayName());
		itemView.showTopLine(false);
		if (position == allcount - 1)
			itemView.showBottomLine(false);
		else
			itemView.showBottomLine(true);
		contentLayout.addView(itemView, layoutParams);
	}

	@Override
	public void addTimeSpanTypeToContent(LinearLayout.LayoutParams layoutParams,
			ReportMetadataProperties properties, int position, int allcount) {
		ReportTextView itemView = new ReportTextView(DCPreviewReportActivity.this);
		itemView.setCanLongClickCopy(true);
		String hintString = getString(R.string.dc_select_timespan);
		if (properties.isOptional()) {
			hintString = getString(
					R.string.dc_select_type_optional, hintString);
		}
		itemView.setContentShowText(hintString);
		itemView.getContent().setTextColor(
				DCPreviewReportActivity.this.getResources().getColor(
						R.color.prompt_hint_color));
		itemView.setTitleText(properties.getDisplayName());
		// No setArrowVisibility call is made for time-span, date and options rows, so those rows
		// keep the view's default arrow state.
		itemView.showTopLine(false);
		if (position == allcount - 1)
			itemView.showBottomLine(false);
		else
			itemView.showBottomLine(true);
		contentLayout.addView(itemView, layoutParams);
	}

	@Override
	public void addDateTypeToContent(LinearLayout.LayoutParams layoutParams,
			ReportMetadataProperties properties, int position, int allcount) {
		ReportTextView itemView = new ReportTextView(DCPreviewReportActivity.this);
		String hintString = getString(R.string.dc_select_date);
		if (properties.isOptional()) {
			hintString = getString(
					R.string.dc_select_type_optional, hintString);
		}
		itemView.setContentShowText(hintString);
		itemView.getContent().setTextColor(
				DCPreviewReportActivity.this.getResources().getColor(
						R.color.prompt_hint_color));
		itemView.setTitleText(properties.getDisplayName());
		itemView.showTopLine(false);
		if (position == allcount - 1)
			itemView.showBottomLine(false);
		else
			itemView.showBottomLine(true);
		contentLayout.addView(itemView, layoutParams);
	}

	@Override
	public void addOptionsTypeToContent(
			LinearLayout.LayoutParams layoutParams,
			ReportMetadataProperties properties, int position, int allcount) {
		ReportTextView itemView = new ReportTextView(DCPreviewReportActivity.this);
		itemView.setCanLongClickCopy(true);
		String hintString = getString(R.string.dc_select_option);
		if (properties.isOptional()) {
			hintString = getString(
					R.string.dc_select_type_optional, hintString);
		}
		itemView.setContentShowText(hintString);
		itemView.getContent().setTextColor(
				DCPreviewReportActivity.this.getResources().getColor(
						R.color.prompt_hint_color));
		itemView.setTitleText(properties.getDisplayName());
		itemView.showTopLine(false);
		if (position == allcount - 1)
			itemView.showBottomLine(false);
		else
			itemView.showBottomLine(true);
		contentLayout.addView(itemView, layoutParams);
	}

	@Override
	public void addCurrencyTypeToContent(
			LinearLayout.LayoutParams layoutParams,
			ReportMetadataProperties properties, int position, int allcount) {
		ReportTextView itemView = new ReportTextView(DCPreviewReportActivity.this);
		itemView.setCanLongClickCopy(true);
	 	String hintString = getString(R.string.dc_select_currency);
	 	if (properties.isOptional()) {
	 		hintString = getString(
					R.string.dc_select_type_optional, hintString);
	 	}
		itemView.setContentShowText(hintString);
		// Currency rows also show the dc_add_report_yuan prompt text next to the hint.
		itemView.setContentPromptText(getString(R.string.dc_add_report_yuan));
		itemView.setTitleText(properties.getDisplayName());
		itemView.getContent().setTextColor(
				DCPreviewReportActivity.this.getResources().getColor(
						R.color.prompt_hint_color));
		itemView.setArrowVisibility(View.GONE);
		itemView.showTopLine(false);
		if (position == allcount - 1)
			itemView.showBottomLine(false);
		else
			itemView.showBottomLine(true);
		contentLayout.addView(itemView, layoutParams);
	}

	@Override
	public void addNumberTypeToContent(LinearLayout.LayoutParams layoutParams,
			ReportMetadataProperties properties, int position, int allcount) {
		// Same setup as the decimal row, except that long-click copy is turned on.
		ReportTextView itemView = new ReportTextView(DCPreviewReportActivity.this);
		itemView.setCanLongClickCopy(true);
		String hintString = getString(R.string.dc_select_number);
		if (properties.isOptional()) {
			hintString = getString(
					R.string.dc_select_type_optional, hintString);
		}
		itemView.setContentShowText(hintString);
		itemView.getContent().setTextColor(
				DCPreviewReportActivity.this.getResources().getColor(
						R.color.prompt_hint_color));
		itemView.setTitleText(properties.getDisplayName());
		itemView.setArrowVisibility(View.GONE);
		itemView.showTopLine(false);
		if (position == allcount - 1)
			itemView.showBottomLine(false);
		else
			itemView.showBottomLine(true);
		contentLayout.addView(itemView, layoutParams);
	}

	@Override
	public void addTextTypeToContent(LinearLayout.LayoutParams layoutParams,
			ReportMetadataProperties properties, int position, int allcount) {
		// Text rows do not turn on long-click copy, and their hint comes from dc_select_text.
		ReportTextView itemView = new ReportTextView(DCPreviewReportActivity.this);
	 	String hintString = getString(R.string.dc_select_text);
	 	if (properties.isOptional()) {
	 		hintString = getString(
					R.string.dc_select_type_optional, hintString);
	 	}
		itemView.setContentShowText(hintString);
		itemView.setTitleText(properties.getDisplayName());
		itemView.getContent().setTextColor(
				DCPreviewReportActivity.this.getResources().getColor(
						R.color.prompt_hint_color));
		itemView.setArrowVisibility(View.GONE);
		itemView.showTopLine(false);
		if (position == allcount - 1)
			itemView.showBottomLine(false);
		else
			itemView.showBottomLine(true);
		contentLayout.addView(itemView, layoutParams);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing mContext is what the onSuccess and onFailed guards test.
		mContext = null;
	}

}
