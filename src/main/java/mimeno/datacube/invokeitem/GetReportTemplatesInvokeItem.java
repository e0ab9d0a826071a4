/*
 * Lists report templates with a single GET whose query asks for up to 999 templates starting at 0,
 * so no paging happens here. On Code 0, fastjson parses the "ReportTemplates" array into a list of
 * ReportTemplate, stored under the same key.
 */
package mimeno.datacube.invokeitem;

import mimeno.datacube.entity.ReportTemplate;

import com.alibaba.fastjson.JSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetReportTemplatesInvokeItem extends BaseHttpInvokeItem {
    public GetReportTemplatesInvokeItem(){
        super("GET","ReportTemplates?start=0&count=999");
    }

    @Override
    protected RequestResult deserializeResult(JSONObject json, RequestResult result) throws Exception {
        result.code = json.optInt("Code");
        if(result.code == 0L){
            JSONArray reportTemplates = json.optJSONArray("ReportTemplates");
            result.result.put("ReportTemplates", JSON.parseArray(reportTemplates.toString(), ReportTemplate.class));
        }
        return result;
    }
}
