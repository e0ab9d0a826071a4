/*
 * Requests statistics for one report template by POSTing a filter built from a FilterEntity. The
 * constructor serialises the filter into the request body immediately, so the FilterEntity is read
 * only once, at construction. When Code is 0, deserializeResult maps the "Statistics" object into
 * a ReportStatistics and stores it under the same key.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;
import android.common.json.JsonWriter;

import mimeno.datacube.entity.FilterEntity;
import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportStatistics;
import mimeno.datacube.entity.ReportTemplateParticipant;
import mimeno.datacube.entity.Sort;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.json.JSONObject;

public class GetReportTemplateStatisticsInvokeItem extends BaseHttpInvokeItem {
    public GetReportTemplateStatisticsInvokeItem(Guid reportTemplateId,String reportTemplateTimestamp,FilterEntity  filterEntity){
        super("POST", "ReportTemplates/{0}/Statistics?reportTemplateTimestamp={1}", reportTemplateId, reportTemplateTimestamp);
        setRequestBody(getJsonStr(filterEntity));
    }

    @Override
    protected RequestResult deserializeResult(JSONObject json,RequestResult result) throws Exception {
        result.code = json.optInt("Code");

        if(result.code == 0L){
            JSONObject statistics = json.optJSONObject("Statistics");
            result.result.put("Statistics", JSON.parseObject(statistics.toString(), ReportStatistics.class));
        }
        return result;
    }
    /**
     * Builds
     * {"Filter":{"CreatorUserIds":[...],"BeginTime":...,"EndTime":...},"IncludedProperties":[{"Id":...}],"Sort":[...]}.
     * The selected users, the second property and the sort list are dereferenced without null
     * checks, so each must be set before construction, though either list may be empty.
     */
    private String getJsonStr(FilterEntity filterEntity){
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();

        jsonWriter.name("Filter").beginObject();
        jsonWriter.name("CreatorUserIds").beginArray();
        List<ReportTemplateParticipant> users = filterEntity.getSelectUsers();
        for (ReportTemplateParticipant userItem:users) {
            jsonWriter.value(userItem.getUserId());
        }
        jsonWriter.endArray();
        jsonWriter.name("BeginTime").value(filterEntity.getBeginTime());
        jsonWriter.name("EndTime").value(filterEntity.getEndTime());
        jsonWriter.endObject();

        // Only the second property is sent, so IncludedProperties always holds exactly one object.
        ReportMetadataProperties selectedProperty = filterEntity.getSecondProperty();
        jsonWriter.name("IncludedProperties");
        jsonWriter.beginArray();
        jsonWriter.beginObject();
        jsonWriter.name("Id").value(selectedProperty.getId());
        jsonWriter.endObject();
        jsonWriter.endArray();

        jsonWriter.name("Sort").beginArray();
        List<Sort> sorts = filterEntity.getSorts();
        for (Sort sort:sorts) {
            jsonWriter.beginObject();

            jsonWriter.name("PropertyName").value(sort.getPropertyName());
            // A sort with an empty PropertyId omits PropertyId and sends IsAscending negated. For
            // example, isAscending() true gives {"PropertyName":"x","IsAscending":false}. A sort
            // with a real id sends its id and the flag unchanged.
            if (!Guid.empty.equals(sort.getPropertyId())){
                jsonWriter.name("PropertyId").value(sort.getPropertyId());
                jsonWriter.name("IsAscending").value(sort.isAscending());
            }
            else{
                jsonWriter.name("IsAscending").value(!sort.isAscending());
            }
            jsonWriter.endObject();
        }
        jsonWriter.endArray();
        jsonWriter.endObject();
        return jsonWriter.close();
    }
}
