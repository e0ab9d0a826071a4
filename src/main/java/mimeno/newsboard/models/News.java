/*
 * Holds one news item and moves it between three forms: JSON written through a JsonWriter, JSON
 * read from org.json objects, and an Android Parcel. serialize writes only the fields whose flag
 * is set in a Format, so each caller picks its own key set, and the list overload wraps the same
 * per-item output in an array. deserialize reads every mapped key, turns enum codes into values
 * through NewsType and PublishStatus and dates through DateTimeUtility, then expands the ImageList
 * text into imageListObject. The Parcel constructor must read fields in the same order that
 * writeToParcel writes them, and CREATOR relies on that to rebuild instances.
 */
package mimeno.newsboard.models;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class News implements Parcelable {
    public Guid id;
    public Guid newsCategoryId;
    public NewsType type;
    public String title;
    public String subTitle;
    public Guid image;
    /**
     * Carried through the Parcel, but the JSON methods here neither read nor write it.
     */
    public String imageUrl;
    /**
     * Raw JSON array text as received under ImageList; deserialize parses it into imageListObject,
     * and serialize writes the text back unchanged.
     */
    public String imageList;
    public String content;
    public boolean isBanner;
    public long pageViews;
    public long position;
    public PublishStatus publishStatus;
    public Date beginTime;
    public Date endTime;
    public Date createdTime;
    public String metadata;
    /**
     * Image ids taken from the ImageId key of each ImageList element; after deserialize or Parcel
     * construction it is a list, empty when ImageList is blank or absent.
     */
    public ArrayList<Guid> imageListObject;
    public int commentCount;
    /**
     * Kept as the raw integer read from the ShareLevel key rather than as a ShareLevel enum value.
     */
    public int shareLevel;
    /**
     * Travels only through the Parcel; the JSON methods never set it, so items built by
     * deserialize keep false.
     */
    public boolean isSharedPoint = false;

    public News() {

    }

    /**
     * Per-field switches for serialize; a fresh Format has every flag false, which makes serialize
     * write an empty object {}.
     */
    public static class Format {
        public boolean id;
        public boolean newsCategoryId;
        public boolean type;
        public boolean title;
        public boolean subTitle;
        public boolean image;
        public boolean imageList;
        public boolean content;
        public boolean isBanner;
        public boolean pageViews;
        public boolean position;
        public boolean publishStatus;
        public boolean beginTime;
        public boolean endTime;
        public boolean createdTime;
        public boolean metadata;

        public boolean commentCount;
        public boolean shareLevel;
    }

    /**
     * Writes keys in a fixed order, each only when its flag is set; enums go out as their integer
     * codes (PublishStatus.Published as 16) and dates as strings from DateTimeUtility.
     */
    public static void serialize(JsonWriter jsonWriter, News news, Format format) {
        jsonWriter.beginObject();
        if (format.id) {
            jsonWriter.name("Id").value(news.id);
        }

        if (format.newsCategoryId) {
            jsonWriter.name("NewsCategoryId").value(news.newsCategoryId);
        }

        if (format.type) {
            // With format.type set, a null news.type throws NullPointerException, because toInt
            // switches on the enum.
            jsonWriter.name("Type").value(NewsType.toInt(news.type));
        }

        if (format.title) {
            jsonWriter.name("Title").value(news.title);
        }

        if (format.subTitle) {
            jsonWriter.name("SubTitle").value(news.subTitle);
        }

        if (format.image) {
            jsonWriter.name("Image").value(news.image);
        }

        if (format.imageList) {
            jsonWriter.name("ImageList").value(news.imageList);
        }

        if (format.content) {
            jsonWriter.name("Content").value(news.content);
        }

        if (format.isBanner) {
            jsonWriter.name("IsBanner").value(news.isBanner);
        }

        if (format.pageViews) {
            jsonWriter.name("PageViews").value(news.pageViews);
        }

        if (format.position) {
            jsonWriter.name("Position").value(news.position);
        }

        if (format.publishStatus) {
            jsonWriter.name("PublishStatus").value(PublishStatus.toInt(news.publishStatus));
        }

        if (format.beginTime) {
            jsonWriter.name("BeginTime").value(DateTimeUtility.getDateTimeString(news.beginTime));
        }

        if (format.endTime) {
            jsonWriter.name("EndTime").value(DateTimeUtility.getDateTimeString(news.endTime));
        }

        if (format.createdTime) {
            jsonWriter.name("CreatedTime").value(DateTimeUtility.getDateTimeString(news.createdTime));
        }

        if (format.metadata) {
            jsonWriter.name("Metadata").value(news.metadata);
        }

        if (format.commentCount) {
            jsonWriter.name("CommentCount").value(news.commentCount);
        }

        if (format.shareLevel) {
            jsonWriter.name("ShareLevel").value(news.shareLevel);
        }

        jsonWriter.endObject();
    }

    /**
     * Serializes every item with the same Format inside one JSON array; an empty list gives [].
     */
    public static void serialize(JsonWriter jsonWriter, List<News> newsList, Format format) {
        jsonWriter.beginArray();
        for(News news : newsList) {
            serialize(jsonWriter, news, format);
        }
        jsonWriter.endArray();
    }

    /**
     * Missing keys fall back to the org.json defaults of 0, false or an empty string, so an object
     * without Type or PublishStatus becomes a Normal, Draft item; an unknown code such as Type 5
     * makes valueOf throw NotSupportedException and aborts the whole item.
     */
    public static News deserialize(JSONObject jsonObject) {
        News news = new News();
        news.id = JsonUtility.optGuid(jsonObject, "Id");
        news.newsCategoryId = JsonUtility.optGuid(jsonObject, "NewsCategoryId");
        news.type = NewsType.valueOf(jsonObject.optInt("Type"));
        news.title = jsonObject.optString("Title");
        news.subTitle = jsonObject.optString("SubTitle");
        news.image = JsonUtility.optGuid(jsonObject, "Image");
        news.imageList = jsonObject.optString("ImageList");
        news.content = jsonObject.optString("Content");
        news.isBanner = jsonObject.optBoolean("IsBanner");
        news.pageViews = jsonObject.optLong("PageViews");
        news.commentCount = jsonObject.optInt("CommentCount");
        news.shareLevel = jsonObject.optInt("ShareLevel");
        news.position = jsonObject.optLong("Position");
        news.publishStatus = PublishStatus.valueOf(jsonObject.optInt("PublishStatus"));
        news.beginTime = DateTimeUtility.covertStringToDate(jsonObject.optString("BeginTime"));
        news.endTime = DateTimeUtility.covertStringToDate(jsonObject.optString("EndTime"));
        news.createdTime = DateTimeUtility.covertStringToDate(jsonObject.optString("CreatedTime"));
        news.metadata = jsonObject.optString("Metadata");
        // Created before parsing, so the list is empty rather than null when ImageList is blank.
        news.imageListObject = new ArrayList<>();
        if(!TextUtils.isEmpty(news.imageList)){
            // ImageList holds an array of objects, and each element adds its ImageId in array
            // order; a two-element array yields two Guids.
            JSONArray imageList = JsonUtility.parseJsonArray(news.imageList);
            for(int i=0; i<imageList.length(); i++){
                news.imageListObject.add(JsonUtility.optGuid(imageList.optJSONObject(i), "ImageId"));
            }
        }
        return news;

    }

    /**
     * Converts the elements in index order; an element that makes the single-item deserialize
     * throw aborts the whole list.
     */
    public static List<News> deserialize(JSONArray jsonArray) {
        List<News> newsList = new ArrayList<>();
        for(int i=0; i<jsonArray.length(); i++){
            newsList.add(deserialize(jsonArray.optJSONObject(i)));
        }

        return newsList;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on
     * only one side shifts every later read.
     */
    protected News(Parcel in) {
        id = (Guid) in.readSerializable();
        newsCategoryId = (Guid) in.readSerializable();
        int tmpType = in.readInt();
        // -1 stands for a null enum; any other value is an ordinal, not the JSON code, so
        // Published travels as 1 in a Parcel but as 16 in JSON.
        type = tmpType == -1 ? null : NewsType.values()[tmpType];
        title = in.readString();
        subTitle = in.readString();
        image = (Guid) in.readSerializable();
        imageUrl = in.readString();
        imageList = in.readString();
        content = in.readString();
        isBanner = in.readByte() != 0;
        pageViews = in.readLong();
        position = in.readLong();
        int tmpPublishStatus = in.readInt();
        publishStatus = tmpPublishStatus == -1 ? null : PublishStatus.values()[tmpPublishStatus];
        // Dates travel as epoch milliseconds, with -1 standing for null.
        long tmpBeginTime = in.readLong();
        beginTime = tmpBeginTime == -1 ? null : new Date(tmpBeginTime);
        long tmpEndTime = in.readLong();
        endTime = tmpEndTime == -1 ? null : new Date(tmpEndTime);
        long tmpCreatedTime = in.readLong();
        createdTime = tmpCreatedTime == -1 ? null : new Date(tmpCreatedTime);
        metadata = in.readString();
        imageListObject = new ArrayList<>();
        // The Guid class loader is passed so the list elements can be unmarshalled.
        in.readList(imageListObject, Guid.class.getClassLoader());
        commentCount = in.readInt();
        shareLevel = in.readInt();
        isSharedPoint = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(id);
        dest.writeSerializable(newsCategoryId);
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeSerializable(image);
        dest.writeString(imageUrl);
        dest.writeString(imageList);
        dest.writeString(content);
        // Booleans are written as a byte of 1 or 0, because the reader compares that byte against
        // 0.
        dest.writeByte((byte) (isBanner ? 1 : 0));
        dest.writeLong(pageViews);
        dest.writeLong(position);
        dest.writeInt(publishStatus == null ? -1 : publishStatus.ordinal());
        dest.writeLong(beginTime == null ? -1 : beginTime.getTime());
        dest.writeLong(endTime == null ? -1 : endTime.getTime());
        dest.writeLong(createdTime == null ? -1 : createdTime.getTime());
        dest.writeString(metadata);
        dest.writeList(imageListObject);
        dest.writeInt(commentCount);
        dest.writeInt(shareLevel);
        dest.writeByte((byte) (isSharedPoint ? 1 : 0));
    }

    /**
     * Android calls this to rebuild a News from a Parcel and to allocate typed arrays.
     */
    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };
}
