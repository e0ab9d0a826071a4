/*
 * Models a report template: its identity and owner, integer codes for creation type, status and
 * visibility that the getters turn into enums, a participant list, and a Metadata JSON string
 * whose "PropertyGroups" array holds groups with an "Id" and a "Properties" array. The static
 * parsers read that JSON with org.json and bind each Properties array to ReportMetadataProperties
 * through fastjson. getPropertyGroupId falls back to the first group's Id when no explicit id is
 * set, and setReportMetadataProperties passes a non-empty list through updateDefaultField so that
 * at least one property ends up flagged for display. containsWriteRole and containsViewRole scan
 * Participants, and the Parcel constructor and writeToParcel share one field order.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import mimeno.datacube.enums.ReportCreationType;
import mimeno.datacube.enums.ReportTemplateParticipantRole;
import mimeno.datacube.enums.ReportTemplateStatus;
import mimeno.datacube.enums.ReportTemplateVisibility;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportTemplate implements Parcelable {
    private Guid Id;
    private Guid CorporationId;
    private Guid CreatorUserId;
    private Guid StoreProductId;
    /**
     * Raw ReportCreationType code. getType converts it on each call, while the Parcel and setType
     * carry the integer.
     */
    private int Type;
    private Guid ImageId;
    private String Name;
    private String Description;
    private int Status;
    /**
     * Raw visibility code, written directly by setVisibility or by setPublic as one of two codes.
     */
    private int Visibility;
    private long Position;
    private boolean IsEveryoneReporter;
    private java.util.List<ReportTemplateParticipant> Participants;
    /**
     * Not written to the Parcel, so a template rebuilt from a Parcel has this list null until it
     * is set again.
     */
    private java.util.List<ReportMetadataProperties> ReportMetadataProperties;
    /**
     * JSON text read by getPropertyGroupId and by the static parsers. setMetadata does not refresh
     * ReportMetadataProperties or PropertyGroupId.
     */
    private String Metadata;
    private Date PublishedTime;
    private Date CreatedTime;
    private String Timestamp;
    /**
     * Group id of this template. When it is not set, the getter reads the Id of the first group
     * in Metadata.
     */
    private Guid PropertyGroupId;
    /**
     * Carried through the Parcel unchanged; no method in this class reads or builds it.
     */
    private String jsonStr;

    public  Guid getPropertyGroupId(){
        // An explicitly set id wins. Otherwise Metadata is parsed again on every call, with no
        // caching. For example, with no id set and a PropertyGroups array holding one group with
        // an Id, that Id is returned; an empty PropertyGroups array gives null.
        return PropertyGroupId != null ? PropertyGroupId : firstGroupId(Metadata);
    }

    /**
     * Each step is null-guarded, so empty metadata, text that parses to no object, a missing
     * PropertyGroups array, or a first entry that is not an object all give null instead of
     * throwing.
     */
    private static Guid firstGroupId(String metadata) {
        if (TextUtils.isEmpty(metadata)) {
            return null;
        }
        JSONObject root = JsonUtility.parseJsonObject(metadata);
        JSONArray groups = root == null ? null : root.optJSONArray("PropertyGroups");
        JSONObject group = groups == null ? null : groups.optJSONObject(0);
        return group == null ? null : JsonUtility.optGuid(group, "Id");
    }

    public  void setPropertyGroupId(Guid propertyGroupId){
        PropertyGroupId = propertyGroupId;
    }

    public Guid getCreatorUserId(){
        return CreatorUserId;
    }

    public void setCreatorUserId(Guid creatorUserId){
        CreatorUserId = creatorUserId;
    }

    public Guid getStoreProductId(){
        return StoreProductId;
    }

    public void setStoreProductId(Guid storeProductId){
        StoreProductId = storeProductId;
    }

    public ReportCreationType getType(){
        return ReportCreationType.valueOf(Type);
    }
    public void setType(int type){
        Type = type;
    }
    public java.util.List<ReportMetadataProperties> getReportMetadataProperties(){
        return ReportMetadataProperties;
    }

    public void setReportMetadataProperties(java.util.List<ReportMetadataProperties> reportMetadataProperties)
    {
        ReportMetadataProperties = reportMetadataProperties;
        // Mutates the caller's list in place. If no element is flagged for display, element 0 gets
        // flagged, and the caller sees that change because the same list object is stored.
        updateDefaultField(ReportMetadataProperties);
    }
    public String getTimestamp(){
        return Timestamp;
    }
    public void setTimestamp(String timestamp) {
        Timestamp = timestamp;
    }
    public Guid getId() {
        return Id;
    }
    public boolean isEveryoneReporter(){
        return IsEveryoneReporter;
    }
    public void setIsEveryoneReporter(boolean isToAll){
        IsEveryoneReporter = isToAll;
    }
    public void setId(Guid id) {
        this.Id = id;
    }
    public Guid getCorporationId() { return CorporationId;  }
    public void setCorporationId(Guid corporationId) {
        this.CorporationId = corporationId;
    }
    public Guid getImageId() {
        return ImageId;
    }
    public void setImageId(Guid imageId) {
        this.ImageId = imageId;
    }
    public String getName() {
        return Name;
    }
    public void setName(String name) {
        this.Name = name;
    }
    public String getDescription() {
        return Description;
    }
    public void setDescription(String description) {
        this.Description = description;
    }
    public ReportTemplateStatus getStatus(){
        return ReportTemplateStatus.valueOf(Status);
    }
    public void setStatus(int status){
        Status = status;
    }
    public ReportTemplateVisibility getVisibility(){
       return ReportTemplateVisibility.valueOf(Visibility);
    }
    public boolean isPublic(){
        // Delegates the test to the enum helper, so which codes count as public is decided there.
        return ReportTemplateVisibility.isPublic(Visibility);
    }
    public void setPublic(boolean isPublic){
        // Only the two codes for public and not public can be set through this method; any other
        // visibility code needs setVisibility.
        if(isPublic){
            Visibility = ReportTemplateVisibility.toInt(ReportTemplateVisibility.Public);
        }
        else{
            Visibility =ReportTemplateVisibility.toInt(ReportTemplateVisibility.NotPubic);
        }
    }
    public void setVisibility(int visibility) {
        Visibility = visibility;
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
    public java.util.List<ReportTemplateParticipant> getParticipants() {
        return Participants;
    }
    public void setParticipants(java.util.List<ReportTemplateParticipant> participants) {
        Participants = participants;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    /**
     * Returns null for null or empty metadata, or when there is no PropertyGroups array, no
     * first group or no "Properties" in it. Only group 0 is read.
     */
    public static java.util.List<ReportMetadataProperties> deserializeMetadataProperties(String metadata)
    {
        java.util.List<ReportMetadataProperties> list = null;
        if(!TextUtils.isEmpty(metadata)) {
            JSONObject jsonObject = JsonUtility.parseJsonObject(metadata);
            JSONArray jsonArray = jsonObject.optJSONArray("PropertyGroups");
            if (jsonArray != null) {
                JSONObject jsonObjectGroup = jsonArray.optJSONObject(0);
                if (jsonObjectGroup != null) {
                    JSONArray jsonProperties = jsonObjectGroup.optJSONArray("Properties");
                    if (jsonProperties != null) {
                        // The org.json array is serialised back to text so that fastjson can bind
                        // each element to a ReportMetadataProperties.
                        list = JSON.parseArray(jsonProperties.toString(), ReportMetadataProperties.class);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Maps each group's Id to its parsed property list. Returns null when metadata is empty or has
     * no PropertyGroups array, and an empty map when that array has no object entries. Groups with
     * the same Id keep only the last list.
     */
    public static Map<Guid,java.util.List<ReportMetadataProperties>> deserializeMetadataPropertieToMap (String metadata){
        Map<Guid,java.util.List<ReportMetadataProperties>> map = null;
        java.util.List<ReportMetadataProperties> list ;
        if(!TextUtils.isEmpty(metadata)) {
            JSONObject jsonObject = JsonUtility.parseJsonObject(metadata);
            JSONArray jsonArray = jsonObject.optJSONArray("PropertyGroups");
            if (jsonArray != null) {
                int length = jsonArray.length();
                // The map is a HashMap, so iterating it does not follow the order of groups in the
                // array.
                map = new HashMap<>();
                for(int i = 0;i < length;i++)
                {
                    JSONObject jsonObjectGroup = jsonArray.optJSONObject(i);
                    if (jsonObjectGroup != null) {
                        JSONArray jsonProperties = jsonObjectGroup.optJSONArray("Properties");
                        list = JSON.parseArray(jsonProperties.toString(), ReportMetadataProperties.class);
                        map.put(JsonUtility.optGuid(jsonObjectGroup,"Id"),list);
                    }
                }
            }
        }
        return map;
    }

    public ReportTemplate() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Guids travel as Serializable,
     * the boolean as one byte, and each Date as epoch milliseconds with -1 meaning null.
     */
    protected ReportTemplate(Parcel in) {
        Id = (Guid) in.readSerializable();
        CorporationId = (Guid) in.readSerializable();
        CreatorUserId = (Guid) in.readSerializable();
        StoreProductId = (Guid) in.readSerializable();
        Type = in.readInt();
        ImageId = (Guid) in.readSerializable();
        Name = in.readString();
        Description = in.readString();
        Status = in.readInt();
        Visibility = in.readInt();
        Position = in.readLong();
        IsEveryoneReporter = in.readByte() != 0;
        Metadata = in.readString();
        long tmpPublishedTime = in.readLong();
        PublishedTime = tmpPublishedTime == -1 ? null : new Date(tmpPublishedTime);
        long tmpCreatedTime = in.readLong();
        CreatedTime = tmpCreatedTime == -1 ? null : new Date(tmpCreatedTime);
        Timestamp = in.readString();
        // Participants round-trip with ReportTemplateParticipant's own Parcel format.
        Participants = in.createTypedArrayList(ReportTemplateParticipant.CREATOR);
        // PropertyGroupId and jsonStr come after the participant list on both sides; moving them
        // on one side only would shift the reads.
        PropertyGroupId = (Guid) in.readSerializable();
        jsonStr = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(Id);
        dest.writeSerializable(CorporationId);
        dest.writeSerializable(CreatorUserId);
        dest.writeSerializable(StoreProductId);
        dest.writeInt(Type);
        dest.writeSerializable(ImageId);
        dest.writeString(Name);
        dest.writeString(Description);
        dest.writeInt(Status);
        dest.writeInt(Visibility);
        dest.writeLong(Position);
        dest.writeByte((byte) (IsEveryoneReporter ? 1 : 0));
        dest.writeString(Metadata);
        // A null date is encoded as -1L, which the reader turns back into null.
        dest.writeLong(PublishedTime != null ? PublishedTime.getTime() : -1L);
        dest.writeLong(CreatedTime != null ? CreatedTime.getTime() : -1L);
        dest.writeString(Timestamp);
        dest.writeTypedList(Participants);
        dest.writeSerializable(PropertyGroupId);
        dest.writeString(jsonStr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReportTemplate> CREATOR = new Creator<ReportTemplate>() {
        @Override
        public ReportTemplate createFromParcel(Parcel source) {
            return new ReportTemplate(source);
        }

        @Override
        public ReportTemplate[] newArray(int size) {
            return new ReportTemplate[size];
        }
    };

    /**
     * Returns true when some participant has this user id and a RequiredReporter or
     * OptionalReporter role; the scan stops at the first match. A null or empty id returns false
     * without touching Participants. Otherwise Participants and each participant's user id must be
     * non-null, because the loop and the equals call dereference them. For example, a user listed
     * only as Viewer gives false here but true in containsViewRole.
     */
    public boolean containsWriteRole (Guid userId) {
        boolean result = false;
        if (!Guid.isNullOrEmpty(userId)) {
            for (ReportTemplateParticipant participant : Participants) {
                if (participant.getUserId().equals(userId) && (participant.getRole() == ReportTemplateParticipantRole.RequiredReporter || participant.getRole() == ReportTemplateParticipantRole.OptionalReporter)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same scan as containsWriteRole, but it matches only the Viewer role, so a reporter who is
     * not also listed as Viewer gives false.
     */
    public boolean containsViewRole (Guid userId){
        boolean result = false;
        if (!Guid.isNullOrEmpty(userId)) {
            for (ReportTemplateParticipant participant : Participants) {
                if ((participant.getUserId()).equals(userId) && participant.getRole() == ReportTemplateParticipantRole.Viewer) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    // Marks the first property as displayed when none is marked yet.
    public void updateDefaultField(java.util.List<ReportMetadataProperties> metadataProperties){
        if (metadataProperties == null || metadataProperties.isEmpty()) {
            return;
        }
        // dealNum counts the elements before the first flagged one and equals the size only when
        // none is flagged. For example, three unflagged properties give 3, so element 0 is
        // flagged; if the second is already flagged, the loop stops at 1 and nothing changes.
        int dealNum = 0;
        for (ReportMetadataProperties metadata : metadataProperties) {
            if (metadata.isUsedToDisplay()) {
                break;
            }
            dealNum++;
        }
        if (dealNum == metadataProperties.size()) {
            metadataProperties.get(0).setUsedToDisplay(true);
        }
    }
}
