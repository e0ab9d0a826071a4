/*
 * Requests directory users relative to one user and parses the JSON array reply into DirectoryUser
 * objects. When a non-empty id list is given, the request becomes a POST whose body is an object
 * with a UserIds array holding each id in list order.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetUsers extends HttpInvokeItem {

	public ArrayList<DirectoryUser> getOutput() {
		return (ArrayList<DirectoryUser>) getResultObject();
	}

	public GetUsers(Guid userId,ArrayList<Guid> userIdList) {
		String pattern = "Users/{0}/Users";
		String url = UrlUtility.format(pattern, userId);
		// A null or empty list skips this block, so this constructor sets no method and no request
		// body.
		if(userIdList!=null&&userIdList.size()>0){
			setMethod("POST");
			JsonWriter jsonWriter = new JsonWriter();
			jsonWriter.beginObject();
			jsonWriter.name("UserIds");
			jsonWriter.beginArray();
			for (Guid id : userIdList) {
				// Each id is written as one array value, so a list of two ids yields a UserIds
				// array with two values.
				jsonWriter.value(id);
			}
			jsonWriter.endArray();
			jsonWriter.endObject();
			setRequestBody(jsonWriter.close()); 
		}
		setRelativeUrl(url);
	}

	@Override
	public Object deserializeResult(String responseBody) throws Exception {
		JSONArray json = new JSONArray(responseBody);
		return DirectoryUser.deserialize(json);
	}
}
