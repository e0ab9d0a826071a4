/*
 * Fetches report template summaries for a role combination by POSTing a filter built from a
 * DCSimpleFilter. The body is written in the constructor. When Code is 0, the
 * "ReportTemplateSummaries" array is parsed into a list of ReportTemplateSummary under the same
 * key.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;
import android.common.json.JsonWriter;

import mimeno.datacube.entity.DCSimpleFilter;
import mimeno.datacube.entity.ReportTemplateSummary;
import mimeno.datacube.entity.Sort;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportTemplateSummariesInvokeItem extends BaseHttpInvokeItem {
    public ReportTemplateSummariesInvokeItem(DCSimpleFilter filterEntity,String roleCombination){
        super("POST","ReportTemplateSummaries?roleCombination={0}",roleCombination);
        setRequestBody(getJsonStr(filterEntity));
    }

    @Override
    protected RequestResult deserializeResult(JSONObject json,RequestResult result) throws Exception {
        result.code = json.optInt("Code");
        if (result.code == 0L) {
            JSONArray statistics = json.optJSONArray("ReportTemplateSummaries");
            result.result.put("ReportTemplateSummaries", JSON.parseArray(statistics.toString(), ReportTemplateSummary.class));
        }
        return result;
    }
    /**
     * Unlike the FilterEntity bodies, creator ids come straight from a list of Guids, and
     * IncludedProperties is always sent as an empty array. Neither the id list nor the sort list
     * is null-checked, so both must be set, though either may be empty.
     */
    private String getJsonStr(DCSimpleFilter filterEntity){
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();

        jsonWriter.name("Filter").beginObject();
        jsonWriter.name("CreatorUserIds").beginArray();
        List<Guid> UserIds = filterEntity.getFilterUserIds();
        for (Guid userId:UserIds) {
            jsonWriter.value(userId);
        }
        jsonWriter.endArray();
        jsonWriter.name("BeginTime").value(filterEntity.getBeginTime());
        jsonWriter.name("EndTime").value(filterEntity.getEndTime());
        jsonWriter.endObject();

            jsonWriter.name("IncludedProperties").beginArray();
        jsonWriter.endArray();

        jsonWriter.name("Sort").beginArray();
        List<Sort> sorts = filterEntity.getSorts();
        for (Sort sort:sorts) {
            jsonWriter.beginObject();

            jsonWriter.name("PropertyName").value(sort.getPropertyName());
            // An empty PropertyId leaves out PropertyId and sends IsAscending inverted. For
            // example, isAscending() false with an empty id writes
            // {"PropertyName":"x","IsAscending":true}.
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
