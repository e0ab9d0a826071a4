/*
 * Requests one user's notifications within one app and maps each element of the JSON array reply
 * to a NotificationEntity keyed by its AppModuleId. getOutput casts the stored object back to that
 * map.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNotifications extends HttpInvokeItem{

	public GetNotifications(Guid appId, Guid userId){
		String pattern = "Apps/{0}/Users/{1}/Notifications";
		String url = UrlUtility.format(pattern, appId, userId);
		setRelativeUrl(url);
		setMethod("GET");
	}
	
	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		HashMap<Guid, NotificationEntity> result = new HashMap<Guid, NotificationEntity>();
		JSONArray array = new JSONArray(responseBody);
		for(int i=0;i<array.length();i++){
			NotificationEntity item = new NotificationEntity();
			JSONObject entry  = array.optJSONObject(i);
			Guid appId = JsonUtility.optGuid(entry, "AppModuleId");
			item.setAppModuleId(appId);
			item.setNumber(entry.optInt("Number"));
			try{
				item.setFlag(entry.optBoolean("Flag"));
				// getString throws when Json is absent. The catch keeps the entity with the fields
				// set so far, and Flag is already set because it is read first.
				item.setJson(entry.getString("Json"));
			}catch(JSONException e){
				
			}
			// Entries that share an AppModuleId overwrite one another, so the last one in the
			// array wins.
			result.put(appId, item);
		}
		return result;		
	}

	
	@SuppressWarnings("unchecked")
	public HashMap<Guid, NotificationEntity> getOutput(){
		return (HashMap<Guid, NotificationEntity>)getResultObject();
	}
}
