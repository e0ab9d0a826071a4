/*
 * Queries reports in two ways that share one response parser. The first constructor POSTs to a
 * template's Reports path with role, paging and timestamp in the query, plus a body built from a
 * FilterEntity. The second GETs reports by creator with paging only and sends no body. On Code 0,
 * the "UserReports" array from either reply becomes a list of UserReport under the same key.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;
import android.common.json.JsonWriter;

import mimeno.datacube.entity.FilterEntity;
import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportTemplateParticipant;
import mimeno.datacube.entity.Sort;
import mimeno.datacube.entity.UserReport;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryReportsInvokeItem extends BaseHttpInvokeItem {
    public QueryReportsInvokeItem(Guid templateId,String  roleCombination,int  start,int  count,String reportTemplateTimestamp,FilterEntity filter){
        super("POST","ReportTemplates/{0}/Reports?roleCombination={1}&start={2}&count={3}&reportTemplateTimestamp={4}",templateId,roleCombination,start,count,reportTemplateTimestamp);
        setRequestBody(getJsonStr(filter));
    }
    //得到某用户创建的报告
    public QueryReportsInvokeItem(Guid userId,int  start,int  count){
        super("GET","Reports?creatorUserId={0}&start={1}&count={2}",userId,start,count);
    }

    @Override
    protected RequestResult deserializeResult(JSONObject json,RequestResult result) throws Exception {
        result.code = json.optInt("Code");
        if(result.code == 0L){
            JSONArray reports = json.optJSONArray("UserReports");
            result.result.put("UserReports", JSON.parseArray(reports.toString(), UserReport.class));
        }
        return result;
    }
    /**
     * Writes the same Filter object as the statistics request, then IncludedProperties and Sort. A
     * null sort list contributes nothing, but the user list and the selected-property list must
     * not be null.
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

        List<ReportMetadataProperties> selectedProperties = filterEntity.getSelectProperty();
        List<Sort> sorts = filterEntity.getSorts();
        // IncludedProperties first lists the ids of sorts that have a non-empty PropertyId, then
        // the selected properties. Example: sorts with ids a and empty plus one selected property
        // p give [{"Id":a},{"Id":p},{"Id":p}]. With p and q selected, the result is
        // [{"Id":a},{"Id":p},{"Id":q}].
        jsonWriter.name("IncludedProperties");
        jsonWriter.beginArray();
        if (sorts != null){
            for (Sort sort: sorts) {
                if (!Guid.empty.equals(sort.getPropertyId())){
                    jsonWriter.beginObject();
                    jsonWriter.name("Id").value(sort.getPropertyId());
                    jsonWriter.endObject();
                }
            }
        }
        //只选中一个属性时，该属性的 Id 写入两次
        if(selectedProperties.size()==1){
            ReportMetadataProperties selectedProperty = selectedProperties.get(0);
            jsonWriter.beginObject();
            jsonWriter.name("Id").value(selectedProperty.getId());
            jsonWriter.endObject();
            jsonWriter.beginObject();
            jsonWriter.name("Id").value(selectedProperty.getId());
            jsonWriter.endObject();
        }else{
            // Zero selected properties also fall here and add nothing.
            for (ReportMetadataProperties selectedProperty: selectedProperties) {
                jsonWriter.beginObject();
                jsonWriter.name("Id").value(selectedProperty.getId());
                jsonWriter.endObject();
            }
        }
        jsonWriter.endArray();

        jsonWriter.name("Sort").beginArray();
        if (sorts != null) {
            for (Sort sort : sorts) {
                jsonWriter.beginObject();
                jsonWriter.name("PropertyName").value(sort.getPropertyName());
                // Same rule as the statistics body: an empty PropertyId drops PropertyId and flips
                // IsAscending, so a name-only sort with isAscending() false is sent with
                // IsAscending true.
                if (!Guid.empty.equals(sort.getPropertyId())){
                    jsonWriter.name("PropertyId").value(sort.getPropertyId());
                    jsonWriter.name("IsAscending").value(sort.isAscending());
                }
                else{
                    jsonWriter.name("IsAscending").value(!sort.isAscending());
                }
                jsonWriter.endObject();
            }
        }
        jsonWriter.endArray();

        jsonWriter.endObject();
        return jsonWriter.close();
    }
}
