/*
 * Holds one wish template's fields and carries them across processes as a Parcelable, or builds
 * them from server JSON. deserialize copies a few keys, then parses the Metadata JSON string for
 * the icon URL and the placeholder text; getDisplayName later wraps that text lazily.
 * deserializeMetaData parses the same string again on demand to get its property list. The parcel
 * constructor and writeToParcel must read and write the fields in the same order and types. The
 * cached displayName object is not parcelled; it is rebuilt from displayNameStr.
 */
package mimeno.wishingwell.model;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishTemplate implements Parcelable {
    private Guid Id;
    private Guid CorporationId;
    private String Name;
    private String Description;
    private WishTemplateStatus Status;
    private long Position;
    private String Metadata;
    private Date PublishedTime;
    private Date CreatedTime;
    private String IconUrl;
    private String displayNameStr;
    /**
     * Cached after the first getDisplayName call; a later change to displayNameStr does not
     * refresh it.
     */
    private DisplayName displayName;

    public WishTemplate() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; Status travels as its integer
     * code and is restored through WishTemplateStatus.valueOf.
     */
    public WishTemplate(Parcel in) {
        Id = (Guid) in.readSerializable();
        CorporationId = (Guid) in.readSerializable();
        Name = in.readString();
        Description = in.readString();
        Status = WishTemplateStatus.valueOf(in.readInt());
        Position = in.readLong();
        Metadata = in.readString();
        PublishedTime = (Date) in.readSerializable();
        CreatedTime = (Date) in.readSerializable();
        IconUrl = in.readString();
        displayNameStr = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(Id);
        dest.writeSerializable(CorporationId);
        dest.writeString(Name);
        dest.writeString(Description);
        // Status is written as its integer code (Draft 0, Published 10, Obsoleted 20) so that the
        // reading constructor can map it back.
        dest.writeInt(Status.toInt());
        dest.writeLong(Position);
        dest.writeString(Metadata);
        dest.writeSerializable(PublishedTime);
        dest.writeSerializable(CreatedTime);
        dest.writeString(IconUrl);
        dest.writeString(displayNameStr);
    }

    public static final Creator<WishTemplate> CREATOR = new Creator<WishTemplate>() {
        @Override
        public WishTemplate createFromParcel(Parcel in) {
            return new WishTemplate(in);
        }

        @Override
        public WishTemplate[] newArray(int size) {
            return new WishTemplate[size];
        }
    };

    /**
     * Created on first request, so a template read from a parcel or from JSON builds its
     * DisplayName only when asked.
     */
    public DisplayName getDisplayName() {
        if (displayName == null) {
            displayName = new DisplayName(displayNameStr);
        }
        return displayName;
    }

    public void setIconUrl(String iconUrl) {
        IconUrl = iconUrl;
    }

    public String getIconUrl() {
        return IconUrl;
    }


    public Guid getId() {
        return Id;
    }

    public void setId(Guid id) {
        Id = id;
    }

    public Guid getCorporationId() {
        return CorporationId;
    }

    public void setCorporationId(Guid corporationId) {
        CorporationId = corporationId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public WishTemplateStatus getStatus() {
        return Status;
    }

    public void setStatus(WishTemplateStatus status) {
        Status = status;
    }

    public long getPosition() {
        return Position;
    }

    public void setPosition(long position) {
        Position = position;
    }

    public String getMetadata() {
        return Metadata;
    }

    public void setMetadata(String metadata) {
        Metadata = metadata;
    }

    public Date getPublishedTime() {
        return PublishedTime;
    }

    public void setPublishedTime(Date publishedTime) {
        PublishedTime = publishedTime;
    }

    public Date getCreatedTime() {
        return CreatedTime;
    }

    public void setCreatedTime(Date createdTime) {
        CreatedTime = createdTime;
    }


    /**
     * Reads only Id, Name, Description, Status and Metadata; CorporationId, Position and the two
     * dates stay unset. With org.json's opt methods, a missing string key gives an empty string
     * and a missing Status gives 0, which maps to Draft.
     */
    public static WishTemplate deserialize(JSONObject jsonObject) {
        WishTemplate wishTemplate = new WishTemplate();
        wishTemplate.setId(Guid.parse(jsonObject.optString("Id")));
        wishTemplate.setName(jsonObject.optString("Name"));
        wishTemplate.setDescription(jsonObject.optString("Description"));
        wishTemplate.setStatus(WishTemplateStatus.valueOf(jsonObject.optInt("Status")));
        wishTemplate.setMetadata(jsonObject.optString("Metadata"));
        // Must run after setMetadata, because it reads the Metadata just stored to fill IconUrl
        // and displayNameStr.
        deserializeMetaDataToIconUrlAndDisplay(wishTemplate);
        return wishTemplate;
    }

    /**
     * Empty or null Metadata gives an empty list, not null. A non-empty Metadata without a
     * "Properties" array gives an empty list too.
     */
    public List<MetaDataProperty> deserializeMetaData() {
        List<MetaDataProperty> categoryList;
        if (TextUtils.isEmpty(Metadata)) {
            categoryList = new ArrayList<>();
        } else {
            JSONObject root = JsonUtility.parseJsonObject(Metadata);
            JSONArray properties = root.optJSONArray("Properties");
            // The array is turned back into text and passed to fastjson, which maps each element
            // to a MetaDataProperty.
            categoryList = properties == null ? new ArrayList<MetaDataProperty>()
                    : JSON.parseArray(properties.toString(),MetaDataProperty.class);
        }
        return categoryList;
    }

    private static void deserializeMetaDataToIconUrlAndDisplay(WishTemplate wishTemplate) {
        // With empty Metadata, IconUrl and displayNameStr keep their previous values; otherwise
        // keys missing from the JSON give empty strings.
        if (!TextUtils.isEmpty(wishTemplate.getMetadata())) {
            JSONObject root = JsonUtility.parseJsonObject(wishTemplate.getMetadata());
            wishTemplate.IconUrl = root.optString("IconUrl");
            wishTemplate.displayNameStr = root.optString("Placeholder");
        }
    }
}
