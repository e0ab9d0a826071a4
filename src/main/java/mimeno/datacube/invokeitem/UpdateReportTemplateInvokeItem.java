/*
 * Saves changes to an existing report template with a POST to its Update path. The body comes from
 * the static CreateReportTemplateInvokeItem.getReportTemplateJsonWriter, called with false and
 * closed here to get the text. On Code 0, the reply's "ReportTemplate" is mapped to a
 * ReportTemplate that also keeps its raw JSON.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;
import android.common.json.JsonWriter;

import mimeno.datacube.entity.ReportTemplate;

import com.alibaba.fastjson.JSON;

import org.json.JSONObject;

public class UpdateReportTemplateInvokeItem extends BaseHttpInvokeItem{
    public UpdateReportTemplateInvokeItem(Guid reportTemplateId,ReportTemplate reportTemplate){
        super("POST","ReportTemplates/{0}/Update",reportTemplateId);
        JsonWriter jsonWriter = CreateReportTemplateInvokeItem.getReportTemplateJsonWriter(false, reportTemplate);
        setRequestBody(jsonWriter.close());
    }

    @Override
    protected RequestResult deserializeResult(JSONObject json,RequestResult result) throws Exception {
        result.code = json.optInt("Code");

        if (result.code == 0L) {
            JSONObject reportTemplate = json.optJSONObject("ReportTemplate");

            ReportTemplate resultObject = JSON.parseObject(reportTemplate.toString(), ReportTemplate.class);
            resultObject.setJsonStr(reportTemplate.toString());
            result.result.put("ReportTemplate", resultObject);
        }

        return result;
    }
}
