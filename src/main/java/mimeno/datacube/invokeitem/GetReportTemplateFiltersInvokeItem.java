/*
 * Fetches the template filters. On a zero Code, it stores the templates listed inside the response
 * under "UserReportTemplates".
 */
package mimeno.datacube.invokeitem;

import mimeno.datacube.entity.UserReportTemplate;

import com.alibaba.fastjson.JSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetReportTemplateFiltersInvokeItem extends BaseHttpInvokeItem 
{
	public GetReportTemplateFiltersInvokeItem()
    {
        super(GET, "ReportTemplateFilters");
    }
    
    @Override
    protected RequestResult deserializeResult(JSONObject obj, RequestResult result) throws Exception
    {
    	result.code = obj.optInt("Code");
        if (result.code == 0 ) {
        	// The array sits one level down, inside the "ReportTemplateFilters" object, rather
        	// than at the top of the response.
        	JSONArray ReportTemplates = obj.optJSONObject("ReportTemplateFilters").optJSONArray("UserReportTemplates");
        	result.result.put("UserReportTemplates", JSON.parseArray(ReportTemplates.toString(), UserReportTemplate.class));
        }
        
        return result;
    }
}
