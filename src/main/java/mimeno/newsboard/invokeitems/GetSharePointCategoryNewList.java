/*
 * Retrieves list items from the "items" endpoint with setIsO365(true) and maps each into a News
 * object flagged isSharedPoint. Title, SubTitle, Image.Url and CreatedDate map to fields, and up
 * to four content fields are repacked into one JSON string stored as content. Parse errors are
 * caught and printed, so callers get the items parsed before the failure, or an empty list.
 */
package mimeno.newsboard.invokeitems;

import android.common.DateTimeUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import mimeno.newsboard.models.News;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSharePointCategoryNewList extends HttpInvokeItem {

    public ArrayList<News> getOutput() {
        return (ArrayList<News>) getResultObject();
    }

    public GetSharePointCategoryNewList() {
        String url = "items";
        setRelativeUrl(url);
        // The method is set to GET explicitly, whereas the other requests in this package that
        // only read leave it at the default.
        setMethod("GET");
        setIsO365(true);
    }

    @Override
    protected Object deserializeResult(String response) throws Exception {
        // The list is created outside the try, so it is still returned when parsing fails partway,
        // keeping every item added before the exception.
        ArrayList<News> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A response without a "value" key yields an empty list, not an error.
            if (jsonObject.has("value")) {
                JSONArray jsonArray = jsonObject.getJSONArray("value");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonNew = jsonArray.getJSONObject(i);
                    News news = new News();
                    news.isSharedPoint = true;
                    news.title = jsonNew.optString("Title");
                    news.subTitle = jsonNew.optString("SubTitle");
                    JSONObject image = jsonNew.optJSONObject("Image");
                    if (image != null) {
                        // optJSONObject returns null for a JSON null or a non-object value, so
                        // such an Image is skipped and the item is still added.
                        news.imageUrl = image.optString("Url");
                    }
                    // The pattern expects an ISO form ending in a literal Z; when CreatedDate is
                    // absent, optString passes an empty string to the converter.
                    news.beginTime = DateTimeUtility.covertStringToDate(jsonNew.optString("CreatedDate"), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    // Collect the content parts into a single JSON object string
                    JsonWriter jsonWriter = new JsonWriter();
                    jsonWriter.beginObject();
                    // Each ContentN key is copied only when present, so the object holds just the
                    // parts the item has; an item with none gets an empty object.
                    if(jsonNew.has("Content1")){
                        jsonWriter.name("Content1").value(jsonNew.optString("Content1"));
                    }
                    if(jsonNew.has("Content2")){
                        jsonWriter.name("Content2").value(jsonNew.optString("Content2"));
                    }
                    if(jsonNew.has("Content3")){
                        jsonWriter.name("Content3").value(jsonNew.optString("Content3"));
                    }
                    if(jsonNew.has("Content4")){
                        jsonWriter.name("Content4").value(jsonNew.optString("Content4"));
                    }
                    jsonWriter.endObject();
                    news.content = jsonWriter.close();
                    list.add(news);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

        return list;
    }
}
