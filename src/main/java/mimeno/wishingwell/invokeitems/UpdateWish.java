/*
 * Sends a wish's editable fields to the server through a POST to the wish's Update path.
 * getJsonString writes a single JSON object. It covers the scalar fields, then a Participants
 * array built by getWishParticipants, then an Extension value that RefUtil writes into the same
 * JsonWriter. The result is left to the base class's deserialization.
 */
package mimeno.wishingwell.invokeitems;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishParticipant;
import mimeno.wishingwell.util.RefUtil;

import java.util.List;

public class UpdateWish extends HttpInvokeItem
{
	/*
     * Update wish info.
     * @param wish
     */
	public UpdateWish(Wish wish)
	{
		final String pattern = "/Wishes/{0}/Update";
		
		String url = UrlUtility.format(pattern, wish.getId());
		this.setRelativeUrl(url);
		this.setMethod("POST");
		// The body is built from wish at construction time, so later changes to wish are not sent.
		this.setRequestBody(getJsonString(wish));
    }

	/**
	 * Returns the raw result object, because deserializeResult adds no parsing of its own.
	 */
	public Object getOutput() 
	{
		return this.getResultObject();
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception
	{
		return super.deserializeResult(responseBody);
	}
	
	/**
	 * The key order is fixed: scalars, then Participants, then Extension. Each name call must be
	 * followed by exactly one value, array or object written into the writer.
	 */
	private String getJsonString(Wish wish)
	{
		final JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("TemplateId").value(wish.getTemplateId());
        jsonWriter.name("Subject").value(wish.getSubject());
        jsonWriter.name("Content").value(wish.getContent());
        jsonWriter.name("BriefInformationJson").value(wish.getBriefInformationJson());
        jsonWriter.name("MaterialsJson").value(wish.getMaterialsJson());
        jsonWriter.name("DueTime").value(wish.getDueTime());
        
        jsonWriter.name("Participants");
        // The name "Participants" is written here and its array is written by the helper, so the
        // two calls must stay together.
        getWishParticipants(jsonWriter, wish);
        
        jsonWriter.name("Extension");
        // RefUtil must write exactly one value for the "Extension" name before endObject is
        // called.
        RefUtil.getWishExtension(wish, jsonWriter);
        
        jsonWriter.endObject();
		return jsonWriter.close();
	}
	
	/**
	 * Always writes an array, which is empty when the participant list is null or empty. Each
	 * participant becomes an object with UserId, numeric Role and Position.
	 */
	private void getWishParticipants(JsonWriter jsonWriter, Wish wish)
	{
		jsonWriter.beginArray();
		List<WishParticipant> list = wish.getParticipants();
		if(null != list && list.size() > 0)
		{
			int count = list.size();
			for(int i = 0; i < count; i++)
			{
				WishParticipant wishParticipant = list.get(i);
				jsonWriter.beginObject();
				jsonWriter.name("UserId").value(wishParticipant.getUserId());
				// getRole must not be null for any participant, since toInt is called on it.
				jsonWriter.name("Role").value(wishParticipant.getRole().toInt());
				jsonWriter.name("Position").value(wishParticipant.getPosition());
				jsonWriter.endObject();
			}
		}
		jsonWriter.endArray();
	}
	
}
