/*
 * Fetches one wish template by id with a GET request and hands the parsed JSON object to
 * WishTemplate.deserialize.
 */
package mimeno.wishingwell.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.wishingwell.model.WishTemplate;

import org.json.JSONObject;

public class GetWishTemplateDetail extends HttpInvokeItem
{
	public WishTemplate getOutput()
	{
		return (WishTemplate) this.getResultObject();
	}

	public GetWishTemplateDetail(Guid templateId)
	{
		String pattern = "/WishTemplates/{0}";

		String url = UrlUtility.format(pattern, templateId);
		this.setRelativeUrl(url);
		this.setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception
	{
		// The body must be a JSON object; otherwise the JSONObject constructor throws.
		JSONObject jsonObj = new JSONObject(responseBody);
		return WishTemplate.deserialize(jsonObj);
	}
}
