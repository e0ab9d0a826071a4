/*
 * Holds one user's address record and converts it between three forms: a JSON object via
 * deserialize, JSON text via serialize with a JsonWriter, and an Android Parcel via writeToParcel
 * and the Parcel constructor. City and province live in the nested OtherJson type. In JSON,
 * OtherJson travels as a string holding an object; in a parcel, it travels as a nested Parcelable.
 * The parcel holds no field names, so writes and reads must keep the same field order.
 */
package mimeno.wishingwell.model;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Address implements Parcelable {

    private Guid Id;
    private Guid UserId;
    private String Type;//类型
    private String Address;
    private String CreatedTimeText;
    private String UpdatedTimeText;
    /**
     * The coordinates are boxed so a parcelled record can carry null. After deserialize, a missing
     * coordinate is NaN instead.
     */
    private Double Longitude;
    private Double Latitude;
    /**
     * This is null on a new Address until set. deserialize always fills it, and serialize
     * dereferences it without a check.
     */
    private OtherJson otherJson;

    public OtherJson getOtherJson() {
        return otherJson;
    }

    public void setOtherJson(OtherJson otherJson) {
        this.otherJson = otherJson;
    }

    public Guid getId() {
        return Id;
    }

    public void setId(Guid id) {
        Id = id;
    }

    public Guid getUserId() {
        return UserId;
    }

    public void setUserId(Guid userId) {
        UserId = userId;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getCreatedTimeText() {
        return CreatedTimeText;
    }

    public void setCreatedTimeText(String createdTimeText) {
        CreatedTimeText = createdTimeText;
    }

    public String getUpdatedTimeText() {
        return UpdatedTimeText;
    }

    public void setUpdatedTimeText(String updatedTimeText) {
        UpdatedTimeText = updatedTimeText;
    }

    public Double getLongitude() {
        return Longitude;
    }

    public void setLongitude(Double longitude) {
        Longitude = longitude;
    }

    public Double getLatitude() {
        return Latitude;
    }

    public void setLatitude(Double latitude) {
        Latitude = latitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Each key is copied with an opt call, so an absent key gives a default instead of an
     * exception: an empty string for text and NaN for the coordinates. For example, input without
     * "Latitude" makes getLatitude() return Double.NaN, not null.
     */
    public static Address deserialize(JSONObject info) {
        Address address = new Address();
        address.setId(JsonUtility.optGuid(info, "Id"));
        address.setUserId(JsonUtility.optGuid(info, "UserId"));

        address.setType(info.optString("Type"));

        address.setAddress(info.optString("Address"));

        address.setCreatedTimeText(info.optString("CreatedTimeText"));

        address.setUpdatedTimeText(info.optString("UpdatedTimeText"));

        address.setLongitude(info.optDouble("Longitude"));

        address.setLatitude(info.optDouble("Latitude"));

        // The "OtherJson" value is text holding a JSON object, so it is parsed once for each field
        // before city and province are read. A new OtherJson is set even when the key is absent.
        OtherJson otherJson = new OtherJson();
        otherJson.setCity(JsonUtility.parseJsonObject(info.optString("OtherJson"))
                .optString("city"));
        otherJson.setProvince(JsonUtility.parseJsonObject(info.optString("OtherJson"))
                .optString("province"));
        address.setOtherJson(otherJson);
        return address;
    }

    /**
     * Only Id, UserId, Type, Address, the coordinates and OtherJson are written. The created and
     * updated time texts are not.
     */
    public static void serialize(JsonWriter writer, Address model) {
        writer.beginObject();
        writer.name("Id").value(model.getId());
        writer.name("UserId").value(model.getUserId());
        writer.name("Type").value(model.getType());
        writer.name("Address").value(model.getAddress());
        writer.name("Longitude").value(model.getLongitude());
        writer.name("Latitude").value(model.getLatitude());
        // A second writer builds the city/province object, and its output is stored under
        // "OtherJson". This matches deserialize, which reads that key as text and parses it.
        // getOtherJson() must be non-null here.
        JsonWriter oWriter=new JsonWriter();
        oWriter.beginObject();
        oWriter.name("city").value(model.getOtherJson().getCity());
        oWriter.name("province").value(model.getOtherJson().getProvince());
        oWriter.endObject();
        writer.name("OtherJson").value(oWriter.close());

        writer
                .endObject();
    }

    public Address() {
    }

    /**
     * Fields are read in exactly the order writeToParcel wrote them, so a new field must go at the
     * same position in both.
     */
    public Address(Parcel in) {
        Id = (Guid) in.readSerializable();
        UserId = (Guid) in.readSerializable();
        Type = in.readString();
        Address = in.readString();
        CreatedTimeText = in.readString();
        UpdatedTimeText = in.readString();
        // readValue with the Double class loader restores a null coordinate as null, mirroring
        // writeValue.
        Longitude = (Double) in.readValue(Double.class.getClassLoader());
        Latitude = (Double) in.readValue(Double.class.getClassLoader());
        otherJson = in.readParcelable(OtherJson.class
                .getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Guids go through Java serialization, and the Parcel constructor casts them back from
        // readSerializable.
        parcel.writeSerializable(Id);
        parcel.writeSerializable(UserId);
        parcel.writeString(Type);
        parcel.writeString(Address);
        parcel.writeString(CreatedTimeText);
        parcel.writeString(UpdatedTimeText);
        parcel.writeValue(Longitude);
        parcel.writeValue(Latitude);
        // writeParcelable records the class name ahead of the fields, which lets readParcelable
        // locate OtherJson's CREATOR with the given class loader.
        parcel.writeParcelable(otherJson,1);
    }

    public static final Parcelable.Creator<Address> CREATOR
            = new Parcelable.Creator<Address>() {
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };




    /**
     * City and province are parcelled as two strings, city first, and the Parcel constructor reads
     * them back in that order.
     */
    public static class OtherJson  implements Parcelable {
        private String city;
        private String province;

        public OtherJson(){}

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public OtherJson(Parcel in) {
            city = in.readString();
            province = in.readString();
        }


        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(city);
            parcel.writeString(province);
        }


        public static final Creator<OtherJson> CREATOR
                = new Creator<OtherJson >() {
            public OtherJson  createFromParcel(Parcel in) {
                return new OtherJson (in);
            }

            public OtherJson [] newArray(int size) {
                return new OtherJson [size];
            }
        };
    }
}
