/*
 * Holds a news category and converts it to and from JSON. serialize writes the fields chosen by a
 * Format, and the list overload wraps them in an array. deserialize accepts either a flat category
 * object or a wrapper whose Category key holds the category. In both cases UnreadCount comes from
 * the outer object, and ListApiUrl is pulled out of a Metadata JSON string when one is present.
 */
package mimeno.newsboard.models;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsCategory {

    /**
     * Named integer constants; deserialize stores DataSource as a plain int without checking it
     * against them.
     */
    public static class NewsCategoryDataSource {
        public static final int NB_NEWS_DATASOURCE_IOFFICE = 0;
        public static final int NB_NEWS_DATASOURCE_SHAREPOINT = 10;
    }

    public Guid id;
    public Guid corporationId;
    public String name;
    public long position;
    public PublishStatus publishStatus;
    public Date createdTime;
    public int unreadCount;
    public int dataSource;
    /**
     * Stays null unless Metadata is non-empty, parses as JSON and contains a ListApiUrl key.
     */
    public String listApiUrl;

    public NewsCategory(){
    }

    /**
     * Per-field switches for serialize; any flag left false leaves that key out.
     */
    public static class Format {
        public boolean id;
        public boolean corporationId;
        public boolean name;
        public boolean position;
        public boolean publishStatus;
        public boolean createdTime;
        public boolean unreadCount;
    }

    /**
     * Uses the same fixed-order, flag-driven writing as News.serialize; publishStatus goes out as
     * its code, so Draft is written as 0.
     */
    public static void serialize(JsonWriter jsonWriter, NewsCategory newsCategory, Format format) {
        jsonWriter.beginObject();
        if (format.id) {
            jsonWriter.name("Id").value(newsCategory.id);
        }

        if (format.corporationId) {
            jsonWriter.name("CorporationId").value(newsCategory.corporationId);
        }

        if (format.name) {
            jsonWriter.name("Name").value(newsCategory.name);
        }

        if (format.position) {
            jsonWriter.name("Position").value(newsCategory.position);
        }

        if (format.publishStatus) {
            // A null publishStatus throws NullPointerException here when this flag is set.
            jsonWriter.name("PublishStatus").value(PublishStatus.toInt(newsCategory.publishStatus));
        }

        if (format.createdTime) {
            jsonWriter.name("CreatedTime").value(DateTimeUtility.getDateTimeString(newsCategory.createdTime));
        }

        if (format.unreadCount) {
            jsonWriter.name("UnreadCount").value(newsCategory.unreadCount);
        }

        jsonWriter.endObject();
    }

    public static void serialize(JsonWriter jsonWriter, List<NewsCategory> newsCategories, Format format) {
        jsonWriter.beginArray();
        for(NewsCategory category : newsCategories) {
            serialize(jsonWriter, category, format);
        }

        jsonWriter.endArray();
    }

    public static NewsCategory deserialize(JSONObject jsonObject) {
        NewsCategory newsCategory = new NewsCategory();
        // Read before unwrapping, so for {"UnreadCount":3,"Category":{...}} the count 3 comes from
        // the wrapper and every other field from the inner object.
        newsCategory.unreadCount = jsonObject.optInt("UnreadCount");

        JSONObject category = jsonObject.optJSONObject("Category");
        // With no Category object the input itself is the category, which lets both flat and
        // wrapped responses parse.
        if(category == null) {
            category = jsonObject;
        }

        newsCategory.id = JsonUtility.optGuid(category, "Id");
        newsCategory.corporationId = JsonUtility.optGuid(category, "CorporationId");
        newsCategory.name = category.optString("Name");
        newsCategory.position = category.optLong("Position");
        // A missing PublishStatus gives 0, which maps to Draft; any code other than 0 or 16
        // throws.
        newsCategory.publishStatus = PublishStatus.valueOf(category.optInt("PublishStatus"));
        newsCategory.createdTime  = DateTimeUtility.covertStringToDate(category.optString("CreatedTime"));
        newsCategory.dataSource = category.optInt("DataSource");
        // Metadata is itself a JSON string; a malformed one is logged and skipped, leaving
        // listApiUrl null while the rest of the category is still returned.
        if(category.has("Metadata")){
            try {
                String metadata = category.optString("Metadata");
                if(!TextUtils.isEmpty(metadata)){
                    JSONObject meta = new JSONObject(metadata);
                    if(meta.has("ListApiUrl")){
                        newsCategory.listApiUrl = meta.optString("ListApiUrl");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newsCategory;
    }

    /**
     * Converts the elements in index order; one element that throws aborts the whole list.
     */
    public static List<NewsCategory> deserialize(JSONArray jsonArray) {
        List<NewsCategory> newsCategories = new ArrayList<>();
            for(int i = 0; i < jsonArray.length(); i++) {
                newsCategories.add(deserialize(jsonArray.optJSONObject(i)));
            }

        return newsCategories;
    }
}
