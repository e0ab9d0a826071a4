/*
 * Loads the complete template list through a GET to WishTemplates and parses each array element
 * with WishTemplate.deserialize, keeping the server's order.
 */
package mimeno.wishingwell.invokeitems;

import android.common.http.HttpInvokeItem;

import mimeno.wishingwell.model.WishTemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishTemplateInvokeItem extends HttpInvokeItem
{
	@SuppressWarnings("unchecked")
	public List<WishTemplate> getOutput()
	{
		return (List<WishTemplate>) this.getResultObject();
	}
	
	public WishTemplateInvokeItem()
	{
		super();
		this.setRelativeUrl("WishTemplates");
		this.setMethod("GET");
	}
	
	@Override
	protected Object deserializeResult(String responseBody) throws Exception
	{
		List<WishTemplate> wishTemplatesList = new ArrayList<WishTemplate>();
		// The body must be a JSON array, and getJSONObject throws on any element that is not an
		// object, failing the whole parse.
		JSONArray array = new JSONArray(responseBody);
		int length = array.length();

		for (int i = 0; i < length; i++)
		{
			JSONObject obj = array.getJSONObject(i);
			WishTemplate template = WishTemplate.deserialize(obj);
			
			wishTemplatesList.add(template);
		}
		return wishTemplatesList;
	}
}
