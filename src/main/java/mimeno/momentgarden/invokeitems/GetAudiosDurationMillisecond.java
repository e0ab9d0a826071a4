/*
 * Fetches the durations of several audio clips in one POST to "{appId}/BatchGet". The constructor
 * sets the URL and a JSON body listing the ids. deserializeResult turns the returned JSON array
 * into a map from id to duration in milliseconds, and getOutput casts the stored result back to
 * that map type.
 */
package mimeno.momentgarden.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAudiosDurationMillisecond extends HttpInvokeItem {
	public HashMap<Guid, Long> getOutput() {
        return (HashMap<Guid, Long>) this.getResultObject();
    }
	
	public GetAudiosDurationMillisecond(ArrayList<Guid> audioIds, Guid appId) {
		final String pattern = "{0}/BatchGet";
		String url = UrlUtility.format(pattern, appId);
		this.setRelativeUrl(url);
		this.setMethod("POST");
		this.setRequestBody(requestBody(audioIds));
	}
	
	/**
	 * Writes {"AudioIds":[id, ...]}. An empty list sends an empty array. A null list throws
	 * NullPointerException in the for-each loop.
	 */
	private String requestBody(ArrayList<Guid> audioIds) {
        JsonWriter writer = new JsonWriter();
        writer.beginObject();
        writer.name("AudioIds").beginArray();
        for (Guid id : audioIds) {
        	writer.value(id);
        }
        writer.endArray();
        writer.endObject();
        return writer.close();
    }

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONArray array = new JSONArray(responseBody);
		HashMap<Guid, Long> voiceMap = null;
		if (array != null) {
			voiceMap = new HashMap<Guid, Long>();
			for (int i = 0; i < array.length(); i++) {
				// Entries that are not JSON objects are skipped. A missing DurationMilliseconds
				// becomes 0 through optLong. When two entries share an id, the later one
				// overwrites the earlier one in the map.
				JSONObject objset = array.optJSONObject(i);
				if (objset != null) {
					Guid id = JsonUtility.optGuid(objset, "Id");
					voiceMap.put(id, objset.optLong("DurationMilliseconds"));
				}
			}
		}
		return voiceMap;
	}
}
