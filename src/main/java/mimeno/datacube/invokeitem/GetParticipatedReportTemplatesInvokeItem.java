/*
 * Pages through the report templates a user takes part in, filtered by a role combination string.
 * On a zero Code, the "UserReportTemplates" array is parsed into a list of UserReportTemplate
 * entities.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;

import mimeno.datacube.entity.UserReportTemplate;

import com.alibaba.fastjson.JSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetParticipatedReportTemplatesInvokeItem extends BaseHttpInvokeItem
{
	public GetParticipatedReportTemplatesInvokeItem(Guid userId, String roleCombination, int startIndex, int count)
    {
        // startIndex and count become the start and count query values, so a caller pages by
        // advancing startIndex by count.
        super(GET, "Users/{0}/ParticipatedReportTemplates?roleCombination={1}&start={2}&count={3}", userId, roleCombination, startIndex, count);
    }
    
    @Override
    protected RequestResult deserializeResult(JSONObject obj, RequestResult result) throws Exception
    {
    	result.code = obj.optInt("Code");
        
        if (result.code == 0) {
        	JSONArray reportTemplates = obj.optJSONArray("UserReportTemplates");
        	result.result.put("UserReportTemplates", JSON.parseArray(reportTemplates.toString(), UserReportTemplate.class));
        }
        return result;
    }
}
