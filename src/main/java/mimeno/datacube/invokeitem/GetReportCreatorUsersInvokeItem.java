/*
 * Posts a filter string to list the users who created reports under a template. On a zero Code, it
 * stores both the template, as a ReportTemplate, and the creator ids, as a List of Guid.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;

import mimeno.datacube.entity.ReportTemplate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetReportCreatorUsersInvokeItem extends BaseHttpInvokeItem
{
	public GetReportCreatorUsersInvokeItem(Guid reportTemplateId, String timestamp, String simpleFilterStr)
    {
        super(POST, "ReportTemplates/{0}/ReportCreatorUsers?reportTemplateTimestamp={1}", reportTemplateId, timestamp);
        
        // The filter string is sent as the body exactly as given; this class does not build or
        // check it.
        this.setRequestBody(simpleFilterStr);
    }
    
    @Override
    protected RequestResult deserializeResult(JSONObject obj, RequestResult result) throws Exception
    {
    	result.code = obj.optInt("Code");
        
        if (result.code == 0)
        {
        	JSONObject reportTemplate = obj.optJSONObject("ReportTemplate");
        	JSONArray CreatorUsers = obj.optJSONArray("CreatorUsers");
        	
            List<Guid> selectUserIds = new ArrayList<Guid>();
            // Only each user's "Id" is kept, and it is parsed with Guid.parse; other fields of the
            // creator objects are ignored.
            for (int i = 0; i < CreatorUsers.length(); i++) {
            	JSONObject creatorUser = CreatorUsers.getJSONObject(i);
            	String userIdStr = creatorUser.optString("Id");
            	Guid userid = Guid.parse(userIdStr);
            	selectUserIds.add(userid);
            }	
            result.result.put("ReportTemplate", JSON.parseObject(reportTemplate.toString(), ReportTemplate.class));
            result.result.put("CreatorUsers", selectUserIds);
        }
        
        return result;
    }
}
