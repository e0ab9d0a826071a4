/*
 * Contract for building one form view per template property and later filling it with a stored
 * value; addViewToContentLayout must run first, because showReportPropertyValue writes into the
 * view it created.
 */
package mimeno.datacube.ui.interfaces;

import android.widget.LinearLayout;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportPropertyValue;

public interface TemplateToContentLayout {

	void addViewToContentLayout(LinearLayout.LayoutParams layoutParams, ReportMetadataProperties reportMetadataProperties, int position, int allcount);
	
	void showReportPropertyValue(ReportMetadataProperties reportMetadataProperties, ReportPropertyValue reportPropertyValue);
}
