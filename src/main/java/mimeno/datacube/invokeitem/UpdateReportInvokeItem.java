/*
 * Updates one report by POSTing its full state, then parses the stored report from the reply. The
 * constructor writes the body at once as {"Report":{...}}, using the Report's identity fields,
 * text fields, enum values converted to integers, and its property values. Later changes to the
 * Report object are therefore not sent. On Code 0, the reply's "Report" becomes a Report entity
 * that also keeps its raw JSON text.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;
import android.common.json.JsonWriter;

import mimeno.datacube.entity.Report;
import mimeno.datacube.entity.ReportPropertyValue;
import mimeno.datacube.enums.ReportImportance;
import mimeno.datacube.enums.ReportPropertyType;
import mimeno.datacube.enums.ReportStatus;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.json.JSONObject;

public class UpdateReportInvokeItem  extends BaseHttpInvokeItem {
    public UpdateReportInvokeItem(Guid reportTemplateId,Guid reportId,Report report){
        super("POST","ReportTemplates/{0}/Reports/{1}/Update",reportTemplateId,reportId);
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("Report").beginObject();
        jsonWriter.name("Id").value(report.getId());

        jsonWriter.name("CorporationId").value(report.getCorporationId());

        jsonWriter.name("ReadableId").value(report.getReadableId());

        jsonWriter.name("CreatorUserId").value(report.getCreatorUserId());

        jsonWriter.name("Subject").value(report.getSubject());

        jsonWriter.name("Content").value(report.getContent());

        jsonWriter.name("Keywords").value(report.getKeywords());

        jsonWriter.name("BriefInformationJson").value(report.getBriefInformationJson());

        // Importance and Status are sent as the integers from their enums' toInt, not as names.
        int importance = ReportImportance.toInt(report.getImportance());
        jsonWriter.name("Importance").value(importance);
        int reportStatus = ReportStatus.toInt(report.getStatus());
        jsonWriter.name("Status").value(reportStatus);
        jsonWriter.name("Timestamp").value(report.getTimestamp());
        jsonWriter.name("TemplateId").value(report.getTemplateId());

        // PropertyValues is always present, and a null list yields []. Values whose
        // isHaveInputData() is false are skipped, so a report with three values, of which one has
        // input, sends a single entry.
        jsonWriter.name("PropertyValues");
        jsonWriter.beginArray();
        List<ReportPropertyValue> propertyValues = report.getPropertyValues();
        if (propertyValues != null) {
            for (ReportPropertyValue value : propertyValues) {
                if (value.isHaveInputData()) {
                    jsonWriter.beginObject();
                    jsonWriter.name("PropertyId").value(value.getPropertyId());
                    jsonWriter.name("L0").value(value.getL0());
                    jsonWriter.name("L1").value(value.getL1());
                    jsonWriter.name("MS0").value(value.getMS0());
                    jsonWriter.name("US0").value(value.getUS0());
                    jsonWriter.name("G0").value(value.getG0());
                    // Each entry carries the property id, the five value slots L0, L1, MS0, US0
                    // and G0 as given, and Type as the string from
                    // ReportPropertyType.valueToString.
                    jsonWriter.name("Type").value(ReportPropertyType.valueToString(value.getType()));
                    jsonWriter.endObject();
                }
            }
        }
        jsonWriter.endArray();

        jsonWriter.endObject();
        jsonWriter.endObject();

        setRequestBody(jsonWriter.close());
    }

    @Override
    protected RequestResult deserializeResult(JSONObject json,RequestResult result) throws Exception {
        result.code = json.optInt("Code");

        if(result.code == 0L){
            JSONObject report = json.optJSONObject("Report");
            Report resultObject = JSON.parseObject(report.toString(), Report.class);
            // Keeps the server's JSON text on the entity alongside the mapped fields.
            resultObject.setJsonStr(report.toString());
            result.result.put("Report",resultObject);
        }
        return result;
    }
}
