/*
 * Converts footprint JSON from service replies into Footprint entities. parseFootprints maps an
 * array entry by entry through parseFootprint. parseFootprint fills the scalar fields and hands
 * the image list and the FootprintAts list to parseImageIds and parseTargetUserIds. Image ids
 * arrive as a JSON string that has to be parsed a second time. The class keeps no state between
 * calls.
 */
package mimeno.footprintgraph.serialization;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import mimeno.footprintgraph.TargetUserId;
import mimeno.footprintgraph.entity.Footprint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FootprintsSerializer {
	 public static List<Footprint> parseFootprints(JSONArray jArray) {
         List<Footprint> footprints = new ArrayList<Footprint>();

         // An entry that is not an object makes parseFootprint return null, and that null is still
         // added, so the list length always equals the array length.
         for (int i = 0; i < jArray.length(); i++) {
             JSONObject jTarget = jArray.optJSONObject(i);
             Footprint footprint = FootprintsSerializer.parseFootprint(jTarget);

             footprints.add(footprint);
         }

         return footprints;
     }

	  public static Footprint parseFootprint(JSONObject jobj)
        {
            // A null input returns null rather than an empty Footprint.
            Footprint footprint = null;
            if (jobj != null)
            {
                footprint = new Footprint();

                footprint.id = JsonUtility.optGuid(jobj,"Id");
                footprint.userId = JsonUtility.optGuid(jobj,"UserId");
                footprint.title = jobj.optString("Title");
                footprint.description = jobj.optString("Description");                
                // ImagesJson is text that itself holds a JSON array, so it is parsed again. An
                // empty or absent value leaves imageIds unset. Malformed text is logged and also
                // leaves imageIds unset, without stopping the rest of the parse.
                String JSONImages = jobj.optString("ImagesJson");
                try{
                	if(!TextUtils.isEmpty(JSONImages)){
                		JSONArray jsonImages = new JSONArray(JSONImages);
                		footprint.imageIds = parseImageIds(jsonImages);
                	}
                }catch (JSONException e) {
    				e.printStackTrace();
    			}                

                footprint.addressName = jobj.optString("AddressName");
                // Coordinates are read as long values and default to 0 when absent.
                footprint.addressLatitude = jobj.optLong("AddressLatitude");
                footprint.addressLongitude = jobj.optLong("AddressLongitude");
                footprint.createdLatitude = jobj.optLong("CreatedLatitude");
                footprint.createdLongitude = jobj.optLong("CreatedLongitude");
                // An absent CreatedTime passes an empty string to
                // DateTimeUtility.covertStringToDate.
                footprint.createdTime = DateTimeUtility.covertStringToDate(jobj.optString("CreatedTime"));
                
                footprint.footprintats = parseTargetUserIds(jobj.optJSONArray("FootprintAts"));
            }

            return footprint;
        }
	
	public static List<Guid> parseImageIds(JSONArray jArray)
    {
        List<Guid> imageIds = new ArrayList<Guid>();
        // A null array gives an empty list. Otherwise one id is added per array entry, read from
        // that entry's ImageId field.
        if (jArray != null)
        {
            for (int i = 0; i < jArray.length(); i++)
            {
                JSONObject jImageId = jArray.optJSONObject(i);
                imageIds.add(JsonUtility.optGuid(jImageId,"ImageId"));
            }
        }

        return imageIds;
    }
	
	public static List<TargetUserId> parseTargetUserIds(JSONArray jArray)
    {
        List<TargetUserId> targetUserIds = new ArrayList<TargetUserId>();
        if (jArray != null)
        {
            for (int i = 0; i < jArray.length(); i++)
            {
                // Each entry's TargetUserId field is wrapped in its own TargetUserId object, one
                // per array entry. A null array gives an empty list.
                JSONObject jImageId = jArray.optJSONObject(i);
                TargetUserId targetUserId = new TargetUserId();
                targetUserId.targetUserId = JsonUtility.optGuid(jImageId,"TargetUserId");
                targetUserIds.add(targetUserId);
            }
        }

        return targetUserIds;
    }
}
