/*
 * Fetches every news category from the "Categories" endpoint and keeps the HTTP method at
 * HttpInvokeItem's default; NewsCategory.deserialize turns the JSON array reply into the list that
 * getOutput returns.
 */
package mimeno.newsboard.invokeitems;

import android.common.http.HttpInvokeItem;

import mimeno.newsboard.models.NewsCategory;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetNewsCategoriesInvokeItem extends HttpInvokeItem {

    public ArrayList<NewsCategory> getOutput(){
       return (ArrayList<NewsCategory>) getResultObject();
    }

    public GetNewsCategoriesInvokeItem() {
        String url = "Categories";
        setRelativeUrl(url);
    }

    @Override
    protected Object deserializeResult(String response) throws Exception {
        JSONArray jsonArray = new JSONArray(response);
        return NewsCategory.deserialize(jsonArray);
    }
}
