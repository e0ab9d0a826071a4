/*
 * Fetches the categories linked to one user, with schemaVersion=1 in the query. The reply object
 * supplies Code, Description and a UserNewsCategories array, which NewsCategory.deserialize parses
 * into the NewsCategories wrapper that getOutput returns.
 */
package mimeno.newsboard.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.newsboard.models.NewsCategory;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserNewsCategories extends HttpInvokeItem {

    public NewsCategories getOutput(){
        return (NewsCategories) getResultObject();
    }

    public GetUserNewsCategories(Guid userId) {
        // This path starts with a slash, unlike GetNewsCategoriesInvokeItem; how it is joined with
        // the base address is decided in HttpInvokeItem.
        String url = "/Users/{0}/Categories?schemaVersion=1";
        setRelativeUrl(UrlUtility.format(url, userId));
    }

    @Override
    protected Object deserializeResult(String response) throws Exception {
        NewsCategories newsCategories = new NewsCategories();
        JSONObject jsonObject = new JSONObject(response);
        newsCategories.code = jsonObject.optInt("Code");
        newsCategories.description = jsonObject.optString("Description");

        // optJSONArray yields null when the key is absent or not an array, and that null goes to
        // NewsCategory.deserialize as it is.
        JSONArray jsonArray = jsonObject.optJSONArray("UserNewsCategories");
        newsCategories.setNewCategories(NewsCategory.deserialize(jsonArray));

        return newsCategories;
    }

    /**
     * Adds the category list, held behind a getter and setter, to the standard code and
     * description output.
     */
    public class NewsCategories extends HttpInvokeItemStandardOutput{
        private List<NewsCategory> newCategories;

        public List<NewsCategory> getNewCategories() {
            return newCategories;
        }

        public void setNewCategories(List<NewsCategory> newCategories) {
            this.newCategories = newCategories;
        }
    }
}
