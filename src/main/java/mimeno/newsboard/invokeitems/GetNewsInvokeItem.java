/*
 * Fetches a single news item by Guid, parsing the reply directly with the org.json constructor and
 * handing it to News.deserialize.
 */
package mimeno.newsboard.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.newsboard.models.News;

import org.json.JSONObject;

public class GetNewsInvokeItem extends HttpInvokeItem {

    public News getOutput(){
        return (News) getResultObject();
    }

    public GetNewsInvokeItem(Guid newsId) {
        String url = "NewsList/{0}";
        setRelativeUrl(UrlUtility.format(url, newsId));
    }

    @Override
    protected Object deserializeResult(String response) throws Exception {
        // The JSONObject constructor throws JSONException for text that is not an object, and
        // deserializeResult lets it propagate.
        JSONObject jsonObject = new JSONObject(response);

        return News.deserialize(jsonObject);
    }
}
