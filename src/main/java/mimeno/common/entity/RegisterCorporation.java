/*
 * Holds a registered corporation's record, which deserialize fills from JSON and which moves
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor handle the
 * thirteen fields in the same order: id first as a Serializable, then twelve strings. Any change
 * to one list must be made in the other. Every field except id is a string, status and createTime
 * included.
 */
package mimeno.common.entity;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RegisterCorporation implements Parcelable {

    public Guid id;
    public String name;
    public String kind;
    public String readableId;
    public String alias;
    public String scope;
    public String industry;
    public String website;
    public String contacts;
    public String phoneNumber;
    public String contractNumber;
    public String status;
    public String createTime;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null or empty id is written as Guid.empty, so a copy read back from the parcel holds
        // Guid.empty where the source held null.
        dest.writeSerializable(Guid.isNullOrEmpty(this.id) ? Guid.empty : this.id);
        dest.writeString(this.name);
        dest.writeString(this.kind);
        dest.writeString(this.readableId);
        dest.writeString(this.alias);
        dest.writeString(this.scope);
        dest.writeString(this.industry);
        dest.writeString(this.website);
        dest.writeString(this.contacts);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.contractNumber);
        dest.writeString(this.status);
        dest.writeString(this.createTime);
    }

    /**
     * Empty constructor used by deserialize; every field starts null.
     */
    public RegisterCorporation() {
    }

    /**
     * Protected, so code outside the package and its subclasses builds instances from a Parcel
     * only through CREATOR.
     */
    protected RegisterCorporation(Parcel in) {
        // The cast expects the first item to be the Guid written by writeToParcel; reading in any
        // other order would fail here or mix up the fields.
        this.id = (Guid) in.readSerializable();
        this.name = in.readString();
        this.kind = in.readString();
        this.readableId = in.readString();
        this.alias = in.readString();
        this.scope = in.readString();
        this.industry = in.readString();
        this.website = in.readString();
        this.contacts = in.readString();
        this.phoneNumber = in.readString();
        this.contractNumber = in.readString();
        this.status = in.readString();
        this.createTime = in.readString();
    }

    /**
     * Required by the Parcelable contract; newArray returns an array of nulls of the requested
     * size.
     */
    public static final Creator<RegisterCorporation> CREATOR = new Creator<RegisterCorporation>() {
        @Override
        public RegisterCorporation createFromParcel(Parcel source) {
            return new RegisterCorporation(source);
        }

        @Override
        public RegisterCorporation[] newArray(int size) {
            return new RegisterCorporation[size];
        }
    };

    /**
     * The JSON key names differ from the fields: ReadableId goes to readableId, Alias to alias,
     * CreatedTime to createTime. Absent strings become empty strings.
     */
    public static RegisterCorporation deserialize(JSONObject jo){
        RegisterCorporation registerCorporation = new RegisterCorporation();
        // Id is read through JsonUtility.optGuid, while the rest use optString, so numbers or
        // booleans stored under those keys come back as their text.
        registerCorporation.id = JsonUtility.optGuid(jo, "Id");
        registerCorporation.name = jo.optString("Name");
        registerCorporation.kind = jo.optString("Kind");
        registerCorporation.readableId = jo.optString("ReadableId");
        registerCorporation.alias = jo.optString("Alias");
        registerCorporation.scope = jo.optString("Scope");
        registerCorporation.industry = jo.optString("Industry");
        registerCorporation.website = jo.optString("Website");
        registerCorporation.contacts = jo.optString("Contacts");
        registerCorporation.phoneNumber = jo.optString("PhoneNumber");
        registerCorporation.contractNumber = jo.optString("ContractNumber");
        registerCorporation.status = jo.optString("Status");
        registerCorporation.createTime = jo.optString("CreatedTime");
        return registerCorporation;
    }

}
