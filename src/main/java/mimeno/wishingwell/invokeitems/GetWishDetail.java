/*
 * Fetches one wish by id and timestamp through a GET request and maps the whole response body to a
 * Wish with fastjson.
 */
package mimeno.wishingwell.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.wishingwell.model.Wish;

import com.alibaba.fastjson.JSON;

import java.util.Date;

public class GetWishDetail extends HttpInvokeItem
{
	public Wish getOutput()
	{
		return (Wish) this.getResultObject();
	}

	public GetWishDetail(Guid wishId, Date timestamp)
	{
		String pattern = "Wishes/{0}?timestamp={1}";

		// As in GetWish, the timestamp is converted to UTC before formatting.
		String url = UrlUtility.format(pattern, wishId, DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(timestamp)));
		this.setRelativeUrl(url);
		this.setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception
	{
		// Unlike GetWish, no brief-information step follows, so BriefInformationJson stays exactly
		// as the server sent it.
		return JSON.parseObject(responseBody, Wish.class);
	}
}
