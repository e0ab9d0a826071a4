/*
 * Holds one breeze record and flattens it into an Android Parcel so it can be passed between
 * components. The record carries ids for its corporation, user, third party and image, type and
 * importance codes, a read flag, text fields, a creation time and the users who read it.
 * writeToParcel and the Parcel constructor must walk the fields in the same order, because a
 * Parcel carries no field names; CREATOR is what the platform calls to rebuild instances. Equality
 * and hashing rest on id alone, so two instances with the same id but different content count as
 * equal in sets and maps.
 */
package mimeno.conchshell.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class Breeze implements Parcelable {

    /**
     * Identity used by equals and hashCode, so it must be set before an instance is compared or
     * put in a hashed collection.
     */
    private Guid id;

    private Guid corporationId;

    private Guid userId;

    private int type;

    private int importance;

    private boolean hasRead;

    private Guid thirdPartyId;

    private Guid imageId;

    private String title;

    private String description;

    private String url;

    private String informationJson;

    private Date createdTime;

    /**
     * Filled from the parcel through BreezeReadUser.CREATOR; on a default-constructed instance it
     * stays null until setReadUsers is called.
     */
    private ArrayList<BreezeReadUser> readUsers;

    /**
     * Leaves every field at its Java default (null, 0 or false), so callers fill it through the
     * setters before parceling or comparing.
     */
    public Breeze() {

    }

    public Guid getId() {
        return id;
    }

    public void setId(Guid id) {
        this.id = id;
    }

    public Guid getCorporationId() {
        return corporationId;
    }

    public void setCorporationId(Guid corporationId) {
        this.corporationId = corporationId;
    }

    public Guid getUserId() {
        return userId;
    }

    public void setUserId(Guid userId) {
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }

    public boolean isHasRead() {
        return hasRead;
    }

    public void setHasRead(boolean hasRead) {
        this.hasRead = hasRead;
    }

    public Guid getThirdPartyId() {
        return thirdPartyId;
    }

    public void setThirdPartyId(Guid thirdPartyId) {
        this.thirdPartyId = thirdPartyId;
    }

    public Guid getImageId() {
        return imageId;
    }

    public void setImageId(Guid imageId) {
        this.imageId = imageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getInformationJson() {
        return informationJson;
    }

    public void setInformationJson(String informationJson) {
        this.informationJson = informationJson;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Hands back the stored list itself, so changes made by the caller show up in this object.
     */
    public ArrayList<BreezeReadUser> getReadUsers() {
        return readUsers;
    }

    public void setReadUsers(ArrayList<BreezeReadUser> readUsers) {
        this.readUsers = readUsers;
    }


    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back one to one.
        // Adding, removing or reordering a line here needs the same change there, or every later
        // field is read from the wrong slot. Guid and Date values go through Java serialization.
        dest.writeSerializable(this.id);
        dest.writeSerializable(this.corporationId);
        dest.writeSerializable(this.userId);
        dest.writeInt(this.type);
        dest.writeInt(this.importance);
        // The flag is written as a length-prefixed array of one element, and the constructor reads
        // it into an array of exactly that length to match.
        dest.writeBooleanArray(new boolean[]{this.hasRead});
        dest.writeSerializable(this.thirdPartyId);
        dest.writeSerializable(this.imageId);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.url);
        dest.writeString(this.informationJson);
        dest.writeSerializable(this.createdTime);
        // Writes the element count followed by each entry through BreezeReadUser.writeToParcel.
        dest.writeTypedList(this.readUsers);
    }

    /**
     * Rebuilds an instance in the order writeToParcel used; each cast holds only if the matching
     * slot was written as a Guid or a Date.
     */
    public Breeze(Parcel in) {
        this.id = (Guid) in.readSerializable();
        this.corporationId = (Guid) in.readSerializable();
        this.userId = (Guid) in.readSerializable();
        this.type = in.readInt();
        this.importance = in.readInt();
        // hasRead travels as a one-element boolean array
        boolean[] hasReadArray = new boolean[1];
        in.readBooleanArray(hasReadArray);
        this.hasRead = hasReadArray[0];
        this.thirdPartyId = (Guid) in.readSerializable();
        this.imageId = (Guid) in.readSerializable();
        this.title = in.readString();
        this.description = in.readString();
        this.url = in.readString();
        this.informationJson = in.readString();
        this.createdTime = (Date) in.readSerializable();

        // Nothing has assigned the field yet at this point, so a fresh list is created for
        // readTypedList to fill.
        if (this.readUsers == null) {
            this.readUsers = new ArrayList<BreezeReadUser>();
        }
        in.readTypedList(this.readUsers, BreezeReadUser.CREATOR);
    }

    /**
     * Entry point the platform uses to rebuild Breeze objects and arrays of them from a Parcel.
     */
    public static final Parcelable.Creator<Breeze> CREATOR = new Parcelable.Creator<Breeze>() {
        @Override
        public Breeze createFromParcel(Parcel source) {
            return new Breeze(source);
        }

        @Override
        public Breeze[] newArray(int size) {
            return new Breeze[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (!(o instanceof Breeze)) {
            return false;
        }
        Breeze breeze = (Breeze) o;
        // Compares ids only and ignores every other field; this side's id must be non-null.
        return id.equals(breeze.id);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal instances hash alike.
        return id.hashCode();
    }
}
