/*
 * Editable form for report properties, with the same type-to-builder dispatch as the read-only
 * display. showReportPropertyValue prefills existing values: text and the numeric types go into
 * edit fields so the user can change them, while selection, date, time and date-time values go
 * into text views in the input colour. Numeric values other than Integer are stored in getL0
 * multiplied by 1,000,000. Date and time values are converted from UTC to local time, and a getL0
 * of 0 leaves them empty.
 */
package mimeno.datacube.ui.interfaces;

import android.widget.LinearLayout;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportPropertyValue;
import mimeno.datacube.enums.ReportPropertyType;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCDateTimeUtils;
import mimeno.datacube.ui.widget.ReportEditView;
import mimeno.datacube.ui.widget.ReportEditWrapView;
import mimeno.datacube.ui.widget.ReportTextView;
import mimeno.datacube.ui.widget.ReportTimeAndDateView;

import collaboration.infrastructure.CollaborationHeart;

import java.text.DecimalFormat;

public class TemplatedToContentLayoutImpl implements TemplateToContentLayout {

	/**
	 * Builds the input view for each property type; if it is null, addViewToContentLayout does
	 * nothing.
	 */
	private TemplatedToFormItem templatedToFormItem; 
	
	public TemplatedToContentLayoutImpl(TemplatedToFormItem templatedToFormItem) {
		this.templatedToFormItem = templatedToFormItem;
	}
	
	@Override
	public void addViewToContentLayout(LinearLayout.LayoutParams layoutParams, ReportMetadataProperties reportMetadataProperties, int position, int allcount) {

		// Null arguments and unhandled types add no view and raise no error.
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
	
	@Override
	public void showReportPropertyValue(ReportMetadataProperties reportMetadataProperties,
			ReportPropertyValue reportPropertyValue) {
		
		// Each case casts getView() to the widget that its builder is expected to create; a
		// mismatch throws ClassCastException. Properties without input data are left as they are.
		ReportPropertyType reportPropertyType = ReportPropertyType.stringToValue(reportMetadataProperties.getType());
		
		switch (reportPropertyType) {
		case String:
			
			if(reportPropertyValue.isHaveInputData()) {

				ReportEditWrapView item = (ReportEditWrapView) reportPropertyValue.getView();
				// Text values go straight into the edit field, so the user starts from the saved
				// text.
				item.getEdit().setText(reportPropertyValue.getMS0());
			}
			
			break;
			
		case Percentage:
			
			if(reportPropertyValue.isHaveInputData()) {

				ReportEditView item = (ReportEditView) reportPropertyValue.getView();
				// Unscales by 1,000,000 and keeps two decimals: getL0 12345678 fills the field
				// with "12.35".
				double percentageValue = reportPropertyValue.getL0() * 1.0 / 1000000;
				DecimalFormat decimalFormat = new DecimalFormat("#.##");
				item.getEdit().setText(decimalFormat.format(percentageValue));
			}
			
			break;
			
		case Integer:

			if(reportPropertyValue.isHaveInputData()) {

				ReportEditView item = (ReportEditView) reportPropertyValue.getView();
				long integerValue = reportPropertyValue.getL0();
				// Integer values are stored unscaled and written as plain digits.
				item.getEdit().setText(integerValue + "");
			}
			
			break;
			
		case Decimal6Places:

			if(reportPropertyValue.isHaveInputData()) {

				ReportEditView item = (ReportEditView) reportPropertyValue.getView();
				// Keeps up to six decimals with no trailing zeros: 1500000 becomes "1.5".
				double sixDecimalValue = reportPropertyValue.getL0() * 1.0 / 1000000;
				DecimalFormat decimalFormat = new DecimalFormat("#.######");
				item.getEdit().setText(decimalFormat.format(sixDecimalValue));
			}
			
			break;
			
		case Currency:
			
			if(reportPropertyValue.isHaveInputData()) {

				ReportEditView item = (ReportEditView) reportPropertyValue.getView();
				// Currency uses the same scale and two-decimal format as a percentage: 1999990000
				// becomes "1999.99".
				double currencyValue = reportPropertyValue.getL0() * 1.0 / 1000000;
				DecimalFormat decimalFormat = new DecimalFormat("#.##");
				item.getEdit().setText(decimalFormat.format(currencyValue));
			}
			
			break;

		case SingleSelection:
			
			if(reportPropertyValue.isHaveInputData()) {

				// A selection is shown in a text view rather than an edit field, coloured like
				// entered input.
				ReportTextView item = (ReportTextView) reportPropertyValue.getView();
				item.getContent().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				item.setContentShowText(reportPropertyValue.getMS0());
			}
			
			break;
			
		case Date:
			
			// A getL0 of 0 counts as unset, so the date view keeps its placeholder.
			if(reportPropertyValue.isHaveInputData() && reportPropertyValue.getL0() != 0) {

				ReportTextView item = (ReportTextView) reportPropertyValue.getView();
				item.getContent().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				item.setContentShowText(DCDateTimeUtils.getDateYY_MM_DD(reportPropertyValue.getL0TimeUTCToLocal()));
			}
			
			break;
			
		case TimeSpan:
			
			if(reportPropertyValue.isHaveInputData() && reportPropertyValue.getL0() != 0) {

				ReportTextView item = (ReportTextView) reportPropertyValue.getView();
				item.getContent().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				item.setContentShowText(DCDateTimeUtils.getTimeHH_MM(reportPropertyValue.getL0TimeUTCToLocal()));
			}
			
			break;
			
		case DateTime:
			
			// Date and time texts both come from one UTC-to-local conversion of getL0.
			if(reportPropertyValue.isHaveInputData() && reportPropertyValue.getL0() != 0) {

				ReportTimeAndDateView item = (ReportTimeAndDateView) reportPropertyValue.getView();
				item.getDate().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				item.getTime().setTextColor(CollaborationHeart.appContext.getResources().getColor(R.color.datacube_input_color));
				
				item.getDate().setText(DCDateTimeUtils.getDateYY_MM_DD(reportPropertyValue.getL0TimeUTCToLocal()));
				item.getTime().setText(DCDateTimeUtils.getTimeHH_MM(reportPropertyValue.getL0TimeUTCToLocal()));
			}
			
			break;
		default:
			break;
		}
	}

}
