/*
 * Loads every template group, including its templates, through a GET and flattens them into one
 * list of WishTemplateBean. Each bean records the index of its group and whether it is the first
 * or last template in that group, so a grouped list view can draw headers and boundaries from the
 * flat list.
 */
package mimeno.wishingwell.invokeitems;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import mimeno.wishingwell.model.WishTemplate;
import mimeno.wishingwell.model.WishTemplateBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishTemplateGroupInvokeItem extends HttpInvokeItem
{
	public WishTemplateGroupInvokeItem()
	{
		this.setRelativeUrl("WishTemplateGroups?includingTemplates=true");
		this.setMethod("GET");
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<WishTemplateBean> getOutput()
	{
		return (ArrayList<WishTemplateBean>) this.getResultObject();
	}
	
	@Override
	protected Object deserializeResult(String responseBody) throws Exception
	{
		JSONObject body = JsonUtility.parseJsonObject(responseBody);
		// The response must contain a "WishTemplateGroups" array; optJSONArray returns null
		// otherwise and length() would then fail.
		JSONArray groups = body.optJSONArray("WishTemplateGroups");
		final ArrayList<WishTemplateBean> groupWishTemplates = new ArrayList<WishTemplateBean>();
		for (int i = 0, size = groups.length(); i < size; i++)
		{
			JSONObject groupJSONObject = groups.optJSONObject(i);
			// Entries that are not objects are skipped, but i still advances, so group positions
			// keep the server's indexes.
			if (groupJSONObject == null)
				continue;
			groupWishTemplates.addAll(deserializeGroup(i, groupJSONObject));
		}
		return groupWishTemplates;
	}

	/**
	 * groupPosition is the group's index in the server array, and every "Templates" array must be
	 * present.
	 */
	private ArrayList<WishTemplateBean> deserializeGroup(int groupPosition, JSONObject groupJSONObject)
	{
		ArrayList<WishTemplateBean> wishTemplates = new ArrayList<WishTemplateBean>();
		JSONArray templates = groupJSONObject.optJSONArray("Templates");
		for (int i = 0, size = templates.length(); i < size; i++)
		{
			JSONObject templateObject = templates.optJSONObject(i);
			WishTemplate wishTemplate = WishTemplate.deserialize(templateObject);
			WishTemplateBean bean = new WishTemplateBean();
			bean.setWishTemplate(wishTemplate);
			bean.setGroupPosition(groupPosition);
			// A group with one template gets both first and last set; with three templates, index
			// 0 is first and index 2 is last.
			if (i == 0)
			{
				bean.setFirstPosition(true);
			}
			if (i == size - 1)
			{
				bean.setLastPosition(true);
			}
			wishTemplates.add(bean);
		}
		return wishTemplates;
	}
	
}
