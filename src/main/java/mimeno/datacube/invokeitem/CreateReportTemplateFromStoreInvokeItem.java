/*
 * Installs a store product as a report template. The product type and store product id go in the
 * query. The body is the same template JSON used for plain creation.
 */
package mimeno.datacube.invokeitem;

import android.common.json.JsonWriter;

import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.enums.ProductType;

import com.alibaba.fastjson.JSON;

import org.json.JSONObject;

public class CreateReportTemplateFromStoreInvokeItem extends BaseHttpInvokeItem
{
	public CreateReportTemplateFromStoreInvokeItem(ProductType productType, ReportTemplate reportTemplate)
    {
        // ProductType is sent as its integer from ProductType.toInt, and the product id is read
        // from the template rather than passed separately.
        super(POST, "ReportTemplates/CreateFromStore?productType={0}&productId={1}", ProductType.toInt(productType), reportTemplate.getStoreProductId());
        
        // Passing true makes the shared writer send Position -1 and an empty property group id,
        // the same as a plain create.
        JsonWriter writer = CreateReportTemplateInvokeItem.getReportTemplateJsonWriter(true, reportTemplate);
        
        this.setRequestBody(writer.close());
    }
    
    @Override
    protected RequestResult deserializeResult(JSONObject obj, RequestResult result) throws Exception
    {
    	result.code = obj.optInt("Code");
        
        if (result.code == 0)
        {
            JSONObject reportTemplate = obj.optJSONObject("ReportTemplate");
            result.result.put("ReportTemplate", JSON.parseObject(reportTemplate.toString(), ReportTemplate.class));
        }
        
        return result;
    }
}
