/*
 * Base screen for template-driven forms. onCreate installs the layout that a subclass names, and
 * initTemplated turns a JSON list of metadata properties into one form row per property. A
 * subclass must assign templatedToContentLayout inside initTemplatedSet, because initTemplated
 * calls that hook just before adding rows and showReportPropertyValue forwards to the same object.
 * getMapValue indexes a report's property values by property ID so rows can be matched to values
 * that already exist.
 */
package mimeno.datacube.ui.activity;

import android.common.Guid;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import mimeno.datacube.entity.Report;
import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportPropertyValue;
import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.ui.interfaces.TemplateToContentLayout;
import mimeno.datacube.ui.interfaces.TemplatedToFormItem;
import mimeno.datacube.ui.utils.DCListUtils;

import collaboration.infrastructure.ui.BaseActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理模版化相关抽象类
 */
public abstract class DCBaseActivity extends BaseActivity implements TemplatedToFormItem {

    /**
     * Stays null until a subclass assigns it in initTemplatedSet, and both initTemplated and
     * showReportPropertyValue dereference it.
     */
    protected TemplateToContentLayout templatedToContentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(getLayoutId());
    }

    /*
     * 初始化要填充的模版，每个元数据属性添加一个Item
     */
    public final void initTemplated(String metaDataJson){
        // Null or empty JSON, or JSON that yields an empty list, returns without calling
        // initTemplatedSet or adding any row.
        if (!TextUtils.isEmpty(metaDataJson)) {
            List<ReportMetadataProperties> metaDataBeanList = ReportTemplate.deserializeMetadataProperties(metaDataJson);
            if (!DCListUtils.isEmpty(metaDataBeanList)) {
                initTemplatedSet();
                for (int index = 0; index < metaDataBeanList.size(); index++) {
                    ReportMetadataProperties metaDataBean = metaDataBeanList.get(index);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Each row fills the width and wraps its height, and gets its zero-based index
                    // and the list size; the third of five properties gets index 2 and size 5.
                    templatedToContentLayout.addViewToContentLayout(params, metaDataBean, index, metaDataBeanList.size());
                }
            }
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initTemplatedSet();

    /**
     * 显示ReportMetadataProperty的值
     */
    public void showReportPropertyValue(ReportMetadataProperties metaDataBean, ReportPropertyValue propertyValue){
        templatedToContentLayout.showReportPropertyValue(metaDataBean,propertyValue);
    }

    /**
     * 获取属性相应的Value
     */
    public Map<Guid, ReportPropertyValue> getMapValue(Report report) {
        Map<Guid, ReportPropertyValue> map;
        // A null report, or one without values, yields an empty map, so callers never receive
        // null.
        if (report != null && !DCListUtils.isEmpty(report.getPropertyValues())) {
            List<ReportPropertyValue> propertyValues = report.getPropertyValues();
            map = new HashMap<Guid, ReportPropertyValue>();
            for (ReportPropertyValue value : propertyValues) {
                // Flags the report's own value objects as already holding input.
                value.setHaveInputData(true);
                // If two values share a property ID, the later one in the list replaces the
                // earlier one.
                map.put(value.getPropertyId(), value);
            }
        } else {
            map = new HashMap<Guid, ReportPropertyValue>();
        }
        return map;
    }
}
