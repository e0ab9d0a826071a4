/*
 * Builders for one form row per property type. Both content-layout classes call exactly one of
 * these from addViewToContentLayout, chosen by the property's type string, and pass the layout
 * params, the property metadata, the position and allcount through unchanged.
 */
package mimeno.datacube.ui.interfaces;

import android.widget.LinearLayout;

import mimeno.datacube.entity.ReportMetadataProperties;

/**
 * The nine methods match the nine ReportPropertyType cases that the dispatch handles, one for one.
 */
public interface TemplatedToFormItem {

	//添加文本框
	void addTextTypeToContent(LinearLayout.LayoutParams layoutParams, ReportMetadataProperties reportMetaDataProperties, int position, int allcount);
	
	//添加百分比
	void addPercentageTypeToContent(LinearLayout.LayoutParams layoutParams, ReportMetadataProperties reportMetaDataProperties, int position, int allcount);

	//添加数字
	void addNumberTypeToContent(LinearLayout.LayoutParams layoutParams, ReportMetadataProperties reportMetaDataProperties, int position, int allcount);

	//添加含6位小数
	void addDecimalTypeToContent(LinearLayout.LayoutParams layoutParams, ReportMetadataProperties reportMetaDataProperties, int position, int allcount);

	//添加货币
	void addCurrencyTypeToContent(LinearLayout.LayoutParams layoutParams, ReportMetadataProperties reportMetaDataProperties, int position, int allcount);

	//添加弹出选择框
	void addOptionsTypeToContent(LinearLayout.LayoutParams layoutParams, ReportMetadataProperties reportMetaDataProperties, int position, int allcount);

	//添加日期选择框
	void addDateTypeToContent(LinearLayout.LayoutParams layoutParams, ReportMetadataProperties reportMetaDataProperties, int position, int allcount);

	//添加时间选择框
	void addTimeSpanTypeToContent(LinearLayout.LayoutParams layoutParams, ReportMetadataProperties reportMetaDataProperties, int position, int allcount);

	//添加日期时间选择框
	void addDateTimeTypeToContent(LinearLayout.LayoutParams layoutParams, ReportMetadataProperties reportMetaDataProperties, int position, int allcount);

}
