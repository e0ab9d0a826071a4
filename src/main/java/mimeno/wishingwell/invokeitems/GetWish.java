/*
 * Fetches one wish by id with a GET request, passing a timestamp query parameter that is first
 * converted from local time to UTC. After parsing, the wish's brief information is rebuilt as JSON
 * so that it is stored in BriefInformation form.
 */
package mimeno.wishingwell.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.wishingwell.model.BriefInformation;
import mimeno.wishingwell.model.Wish;

import com.alibaba.fastjson.JSON;

import java.util.Date;

public class GetWish extends HttpInvokeItem
{
	public Wish getOutput()
	{
		return (Wish) this.getResultObject();
	}

	public GetWish(Guid wishId, Date timestamp)
	{
		String pattern = "/Wishes/{0}?timestamp={1}";

		String url = UrlUtility.format(pattern, wishId, DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(timestamp)));
		this.setRelativeUrl(url);
		this.setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception
	{
		// The parsed BriefInformation is serialized again with fastjson and written back,
		// replacing whatever BriefInformationJson the wish held after parsing.
		Wish wish = Wish.deserializeWish(responseBody);
        BriefInformation briefInformation = wish.deserializeBriefInformation();
        wish.setBriefInformationJson(JSON.toJSONString(briefInformation));
        return wish;
	}
}
