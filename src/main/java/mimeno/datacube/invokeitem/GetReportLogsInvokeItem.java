/*
 * Pages through the change logs of one report. On a zero Code, the "ReportLogs" array is parsed
 * into a list of ReportLogs entities.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;

import mimeno.datacube.entity.ReportLogs;

import com.alibaba.fastjson.JSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetReportLogsInvokeItem extends BaseHttpInvokeItem
{
	public GetReportLogsInvokeItem(Guid reportTemplateId, Guid reportId, int startIndex, int count, String reportTimestamp)
    {
        super(GET, "ReportTemplates/{0}/Reports/{1}/Logs?start={2}&count={3}&reportTimestamp={4}", reportTemplateId, reportId, startIndex, count, reportTimestamp);
    }
    
    @Override
    protected RequestResult deserializeResult(JSONObject obj, RequestResult result) throws Exception
    {
    	result.code = obj.optInt("Code");
        
        if (result.code == 0) {
        	JSONArray reportLogs = obj.optJSONArray("ReportLogs");
        	result.result.put("ReportLogs", JSON.parseArray(reportLogs.toString(), ReportLogs.class));
        }
        return result;
    }
}
