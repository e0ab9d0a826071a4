/*
 * Fetches one report template by id with a GET and turns the reply into a ReportTemplate entity.
 * Both constructors target the same path, and the second fills the timestamp query parameter with
 * the current time. deserializeResult records Code and, on success, stores the parsed template
 * under the "ReportTemplate" key.
 */
package mimeno.datacube.invokeitem;

import android.common.DateTimeUtility;
import android.common.Guid;

import mimeno.datacube.entity.ReportTemplate;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import org.json.JSONObject;

public class GetReportTemplateInvokeItem extends BaseHttpInvokeItem {
    public GetReportTemplateInvokeItem(Guid reportTemplateId,String reportTemplateTimestamp){
        super("GET", "ReportTemplates/{0}?reportTemplateTimestamp={1}", reportTemplateId, reportTemplateTimestamp);
    }

    /**
     * Passes the current Date straight to getDateTimeString, without the convertLocalToUtc step
     * that ReportOutputInvokeItem applies.
     */
    public GetReportTemplateInvokeItem(Guid reportTemplateId){
        super("GET", "ReportTemplates/{0}?reportTemplateTimestamp={1}", reportTemplateId, DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis())));
    }

    @Override
    protected RequestResult deserializeResult(JSONObject json,RequestResult result) throws Exception {
        result.code = json.optInt("Code");

        // optInt yields 0 when Code is missing, so a reply without Code also takes this branch.
        if(result.code == 0L) {
            JSONObject reportTemplate = json.optJSONObject("ReportTemplate");
            ReportTemplate resultObject = JSON.parseObject(reportTemplate.toString(), ReportTemplate.class);
            // The raw JSON text is kept on the entity next to the fields fastjson mapped.
            resultObject.setJsonStr(reportTemplate.toString());
            result.result.put("ReportTemplate", resultObject);
        }
        return result;
    }
}
