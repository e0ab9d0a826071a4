package collaboration.infrastructure.ui.contacts.db.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One phone address book contact as the directory keeps it: the fields read from the phone, and
 * the sync state the directory service gave back (relationship and the ids that go with it).
 * Relationship: -1 or 0 no account (newUserId to invite), 16 a colleague (sameUserId), 32 a user
 * of another corporation (differentUserId), 48 an external user (externalUserId); null not synced.
 */
public class Contact implements Parcelable {

    private Long id;
    private String contactID;
    private String cName;
    private String avatarUri;
    private String mobiles;
    private String phones;
    private String emails;
    private String position;
    private Integer relationship;
    private String newUserId;
    private String sameUserId;
    private String sameCorporationId;
    private String differentUserId;
    private String differentCorporationId;
    private String externalUserId;
    private String externalCorporationId;
    private boolean isInvited;

    public Contact() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContactID() {
        return contactID;
    }

    public void setContactID(String contactID) {
        this.contactID = contactID;
    }

    public String getCName() {
        return cName;
    }

    public void setCName(String cName) {
        this.cName = cName;
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    public void setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
    }

    public String getMobiles() {
        return mobiles;
    }

    public void setMobiles(String mobiles) {
        this.mobiles = mobiles;
    }

    public String getPhones() {
        return phones;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    public String getEmails() {
        return emails;
    }

    public void setEmails(String emails) {
        this.emails = emails;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Integer getRelationship() {
        return relationship;
    }

    public void setRelationship(Integer relationship) {
        this.relationship = relationship;
    }

    public String getNewUserId() {
        return newUserId;
    }

    public void setNewUserId(String newUserId) {
        this.newUserId = newUserId;
    }

    public String getSameUserId() {
        return sameUserId;
    }

    public void setSameUserId(String sameUserId) {
        this.sameUserId = sameUserId;
    }

    public String getSameCorporationId() {
        return sameCorporationId;
    }

    public void setSameCorporationId(String sameCorporationId) {
        this.sameCorporationId = sameCorporationId;
    }

    public String getDifferentUserId() {
        return differentUserId;
    }

    public void setDifferentUserId(String differentUserId) {
        this.differentUserId = differentUserId;
    }

    public String getDifferentCorporationId() {
        return differentCorporationId;
    }

    public void setDifferentCorporationId(String differentCorporationId) {
        this.differentCorporationId = differentCorporationId;
    }

    public String getExternalUserId() {
        return externalUserId;
    }

    public void setExternalUserId(String externalUserId) {
        this.externalUserId = externalUserId;
    }

    public String getExternalCorporationId() {
        return externalCorporationId;
    }

    public void setExternalCorporationId(String externalCorporationId) {
        this.externalCorporationId = externalCorporationId;
    }

    public boolean getIsInvited() {
        return isInvited;
    }

    public void setIsInvited(boolean isInvited) {
        this.isInvited = isInvited;
    }

    protected Contact(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        contactID = in.readString();
        cName = in.readString();
        avatarUri = in.readString();
        mobiles = in.readString();
        phones = in.readString();
        emails = in.readString();
        position = in.readString();
        relationship = (Integer) in.readValue(Integer.class.getClassLoader());
        newUserId = in.readString();
        sameUserId = in.readString();
        sameCorporationId = in.readString();
        differentUserId = in.readString();
        differentCorporationId = in.readString();
        externalUserId = in.readString();
        externalCorporationId = in.readString();
        isInvited = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(contactID);
        dest.writeString(cName);
        dest.writeString(avatarUri);
        dest.writeString(mobiles);
        dest.writeString(phones);
        dest.writeString(emails);
        dest.writeString(position);
        dest.writeValue(relationship);
        dest.writeString(newUserId);
        dest.writeString(sameUserId);
        dest.writeString(sameCorporationId);
        dest.writeString(differentUserId);
        dest.writeString(differentCorporationId);
        dest.writeString(externalUserId);
        dest.writeString(externalCorporationId);
        dest.writeByte((byte) (isInvited ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
