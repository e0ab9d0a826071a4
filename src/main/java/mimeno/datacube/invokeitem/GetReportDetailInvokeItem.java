/*
 * Fetches one report by template id, report id and timestamp. On a zero Code, it parses the
 * "Report" object into a Report entity.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;

import mimeno.datacube.entity.Report;

import com.alibaba.fastjson.JSON;

import org.json.JSONObject;

public class GetReportDetailInvokeItem extends BaseHttpInvokeItem
{
	public GetReportDetailInvokeItem(Guid reportTemplateId, Guid reportId, String reportTimestamp)
    {
        super(GET, "ReportTemplates/{0}/Reports/{1}?reportTimestamp={2}", reportTemplateId, reportId, reportTimestamp);
    }
    
    @Override
    protected RequestResult deserializeResult(JSONObject obj, RequestResult result) throws Exception
    {
    	result.code = obj.optInt("Code");
        
        if (result.code == 0)
        {
            JSONObject reportInfo = obj.optJSONObject("Report");
            Report resultObject = JSON.parseObject(reportInfo.toString(), Report.class);
            // The raw JSON text is also stored on the entity, so fields that Report does not map
            // can still be read later.
            resultObject.setJsonStr(reportInfo.toString());
            result.result.put("Report", resultObject);
        }
        
        return result;
    }
}
