/*
 * Read-only display of report properties. addViewToContentLayout maps a property's type string to
 * one builder method on the injected TemplatedToFormItem. showReportPropertyValue then writes the
 * stored value into that property's view as plain text in the input colour. Numeric types keep
 * their value in getL0 scaled by 1,000,000, except Integer. Date and time types convert getL0 from
 * UTC to local time and treat 0 as no value.
 */
package mimeno.datacube.ui.interfaces;

import android.widget.LinearLayout;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportPropertyValue;
import mimeno.datacube.enums.ReportPropertyType;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCDateTimeUtils;
import mimeno.datacube.ui.widget.ReportTextView;
import mimeno.datacube.ui.widget.ReportTextWrapView;
import mimeno.datacube.ui.widget.ReportTimeAndDateView;

import collaboration.infrastructure.CollaborationHeart;

import java.text.DecimalFormat;

public class DetailTemplatedToContentLayoutImpl implements TemplateToContentLayout {

	/**
	 * Builds the view for each property type; if it is null, addViewToContentLayout does nothing.
	 */
	private TemplatedToFormItem templatedToFormItem; 
	
	public DetailTemplatedToContentLayoutImpl(TemplatedToFormItem templatedToFormItem) {
		this.templatedToFormItem = templatedToFormItem;
	}
	
	@Override
	public void addViewToContentLayout(LinearLayout.LayoutParams layoutParams, ReportMetadataProperties reportMetadataProperties, int position, int allcount) {

		// If any argument is null, no view is added and no error is raised; types outside the nine
		// cases fall to default and add nothing as well.
		if(layoutParams != null && reportMetadataProperties != null && templatedToFormItem != null) {
			
			ReportPropertyType reportPropertyType = ReportPropertyType.stringToValue(reportMetadataProperties.getType());
			
			switch (reportPropertyType) {
			case String:
				templatedToFormItem.addTextTypeToContent(layoutParams, reportMetadataProperties, position, allcount);
				break;
				
			case Percentage:
				templatedToFormItem.addPercentageTypeToContent(layoutParams, reportMetadataProperties, position, allcount);
				break;
				
			case Integer:
				templatedToFormItem.addNumberTypeToContent(layoutParams, reportMetadataProperties, position, allcount);
				break;

			case Decimal6Places:
				templatedToFormItem.addDecimalTypeToContent(layoutParams, reportMetadataProperties, position, allcount);
				break;
				
			case Currency:
				templatedToFormItem.addCurrencyTypeToContent(layoutParams, reportMetadataProperties, position, allcount);
				break;

			case SingleSelection:
				templatedToFormItem.addOptionsTypeToContent(layoutParams, reportMetadataProperties, position, allcount);
				break;
				
			case Date:
				templatedToFormItem.addDateTypeToContent(layoutParams, reportMetadataProperties, position, allcount);
				break;
				
			case TimeSpan:
				templatedToFormItem.addTimeSpanTypeToContent(layoutParams, reportMetadataProperties, position, allcount);
				break;

			case DateTime:
				templatedToFormItem.addDateTimeTypeToContent(layoutParams, reportMetadataProperties, position, allcount);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Each case casts getView() to the widget class that its builder is expected to create; a view
	 * of another class throws ClassCastException. Values without input data leave the view
	 * unchanged.
	 */
	@Override
	public void showReportPropertyValue(ReportMetadataProperties reportMetadataProperties,
			ReportPropertyValue reportPropertyValue) {
		
		ReportPropertyType reportPropertyType = ReportPropertyType.stringToValue(reportMetadataProperties.getType());
		
		switch (reportPropertyType) {
		case String:
			
			if(reportPropertyValue.isHaveInputData()) {

				ReportTextWrapView item = (ReportTextWrapView) reportPropertyValue.getView();
				item.getContent().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				
				item.setContentShowText(reportPropertyValue.getMS0());
			}
			
			break;
			
		case Percentage:
			
			if(reportPropertyValue.isHaveInputData()) {

				ReportTextView item = (ReportTextView) reportPropertyValue.getView();
				item.getContent().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				
				// The value is stored multiplied by 1,000,000 and shown with at most two decimals:
				// getL0 12345678 gives 12.345678, shown as "12.35".
				double percentageValue = reportPropertyValue.getL0() * 1.0 / 1000000;
				DecimalFormat decimalFormat = new DecimalFormat("#.##");
				item.setContentShowText(decimalFormat.format(percentageValue));
			}
			
			break;
			
		case Integer:

			if(reportPropertyValue.isHaveInputData()) {

				ReportTextView item = (ReportTextView) reportPropertyValue.getView();
				item.getContent().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				
				// Integer is the only numeric type stored unscaled and shown as its plain decimal
				// digits.
				long integerValue = reportPropertyValue.getL0();
				item.setContentShowText(integerValue + "");
			}
			
			break;
			
		case Decimal6Places:

			if(reportPropertyValue.isHaveInputData()) {

				ReportTextView item = (ReportTextView) reportPropertyValue.getView();
				item.getContent().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				
				// Uses the same scale but keeps up to six decimals, and "#" drops trailing zeros:
				// 1500000 gives 1.5, shown as "1.5".
				double sixDecimalValue = reportPropertyValue.getL0() * 1.0 / 1000000;
				DecimalFormat decimalFormat = new DecimalFormat("#.######");
				item.setContentShowText(decimalFormat.format(sixDecimalValue));
			}
			
			break;
			
		case Currency:
			
			if(reportPropertyValue.isHaveInputData()) {

				ReportTextView item = (ReportTextView) reportPropertyValue.getView();
				item.getContent().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				
				// Uses the same scale and two-decimal format as a percentage: 1999990000 gives
				// 1999.99.
				double currencyValue = reportPropertyValue.getL0() * 1.0 / 1000000;
				DecimalFormat decimalFormat = new DecimalFormat("#.##");
				item.setContentShowText(decimalFormat.format(currencyValue));
			}
			
			break;

		case SingleSelection:
			
			if(reportPropertyValue.isHaveInputData()) {

				ReportTextView item = (ReportTextView) reportPropertyValue.getView();
				item.getContent().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				item.setContentShowText(reportPropertyValue.getMS0());
			}
			
			break;
			
		case Date:
			
			// A getL0 of 0 counts as "no date" even when input data is present, so the view keeps
			// its placeholder.
			if(reportPropertyValue.isHaveInputData() && reportPropertyValue.getL0() != 0) {

				ReportTextView item = (ReportTextView) reportPropertyValue.getView();
				item.getContent().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				
				item.setContentShowText(DCDateTimeUtils.getDateYY_MM_DD(reportPropertyValue.getL0TimeUTCToLocal()));
			}
			
			break;
			
		case TimeSpan:
			
			// A time-only value is taken from the same converted getL0 and shown as hours and
			// minutes.
			if(reportPropertyValue.isHaveInputData() && reportPropertyValue.getL0() != 0) {

				ReportTextView item = (ReportTextView) reportPropertyValue.getView();
				item.getContent().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				item.setContentShowText(DCDateTimeUtils.getTimeHH_MM(reportPropertyValue.getL0TimeUTCToLocal()));
			}
			
			break;
			
		case DateTime:
			
			if(reportPropertyValue.isHaveInputData() && reportPropertyValue.getL0() != 0) {

				ReportTimeAndDateView item = (ReportTimeAndDateView) reportPropertyValue.getView();
				
				// Hides the view's prompt before the date and time texts are filled in.
				item.showPrompt(false);
				item.getDate().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				item.getTime().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				
				// Date and time both come from one UTC-to-local conversion of the same getL0
				// value.
				item.getDate().setText(DCDateTimeUtils.getDateYY_MM_DD(reportPropertyValue.getL0TimeUTCToLocal()));
				item.getTime().setText(DCDateTimeUtils.getTimeHH_MM(reportPropertyValue.getL0TimeUTCToLocal()));
			}
			
			break;
		default:
			break;
		}
	}
}
