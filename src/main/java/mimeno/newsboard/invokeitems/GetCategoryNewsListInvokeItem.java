/*
 * Requests one page of a category's news list and parses the reply, a JSON array, into News
 * objects with News.deserialize.
 */
package mimeno.newsboard.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.newsboard.models.News;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetCategoryNewsListInvokeItem extends HttpInvokeItem {

    /**
     * Holds the category the request was built for; nothing in this class reads it back.
     */
    public Guid _categoryId;

    public ArrayList<News> getOutput(){
        return (ArrayList<News>) getResultObject();
    }

    public GetCategoryNewsListInvokeItem(Guid categoryId, int start, int count, boolean isBanner) {
        _categoryId = categoryId;
        // start, count and isBanner are turned into strings before formatting, and newsType is
        // fixed at 1; for example start 0, count 20 and isBanner false give
        // "start=0&count=20&isBanner=false".
        String url = "Categories/{0}/NewsList?start={1}&count={2}&isBanner={3}&newsType=1";
        setRelativeUrl(UrlUtility.format(url, categoryId, String.valueOf(start), String.valueOf(count), String.valueOf(isBanner)));
    }

    @Override
    protected Object deserializeResult(String response) throws Exception {
        JSONArray jsonArray = new JSONArray(response);
        return News.deserialize(jsonArray);
    }
}
