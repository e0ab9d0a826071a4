/*
 * Holds one report as a plain data object that moves between fastjson and Android Parcels. Most
 * text and Guid getters replace a null field with "" or Guid.empty, so callers reading those never
 * see null. Id, Timestamp, ChangesetJson, jsonStr, the dates and PropertyValues come back exactly
 * as stored. Importance and Status are kept as raw ints and turned into enums only when read.
 * writeToParcel and the Parcel constructor must list the fields in the same order and with the
 * same types, or every later field is read from the wrong bytes.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import mimeno.datacube.enums.ReportImportance;
import mimeno.datacube.enums.ReportStatus;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;
import java.util.List;

public class Report implements Parcelable{

    private Guid Id;
    private Guid CorporationId;
    private long ReadableId;
    private Guid CreatorUserId;
    private String Subject;
    private String Content;
    private String Keywords;
    private String BriefInformationJson;
    private String MaterialsJson;
    /**
     * Raw code that getImportance passes to ReportImportance.valueOf on every read; setImportance
     * stores whatever int it is given without a check.
     */
    private int Importance;                                       //重要性
    /**
     * Same scheme as Importance, read back through ReportStatus.valueOf.
     */
    private int Status;
    /**
     * Each date starts as the moment the object is built, so a Report from the no-arg constructor
     * has no null dates until a setter or the Parcel constructor puts one in. The fastjson format
     * stops at seconds, so milliseconds do not appear in the JSON text.
     */
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date CreatedTime= new Date();
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date LastModifiedTime= new Date();
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date DueTime = new Date();
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date CompletedTime = new Date();
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date ClosedTime = new Date();
    private String Timestamp;
    private Guid TemplateId;
    private String TemplateMetadata;
    private List<ReportPropertyValue> PropertyValues;
    private String ChangesetJson;

    /**
     * Carried through the Parcel like the other fields; nothing in this class reads or builds it.
     */
    private String jsonStr;

    public List<ReportPropertyValue> getPropertyValues() {
        return PropertyValues;
    }

    public void setPropertyValues(List<ReportPropertyValue> propertyValues) {
        PropertyValues = propertyValues;
    }

    public Guid getId() {
        return Id;
    }

    public void setId(Guid id) {
        Id = id;
    }

    public Guid getCorporationId() {
        // Guid.empty stands in for null here, as in getCreatorUserId and getTemplateId, so through
        // these getters an unset id looks the same as an empty one.
        return CorporationId == null ? Guid.empty : CorporationId ;
    }

    public void setCorporationId(Guid corporationId) {
        CorporationId = corporationId;
    }

    public long getReadableId() {
        return ReadableId;
    }

    public void setReadableId(long readableId) {
        ReadableId = readableId;
    }

    public Guid getCreatorUserId() {
        return CreatorUserId == null ? Guid.empty : CreatorUserId;
    }

    public void setCreatorUserId(Guid creatorUserId) {
        CreatorUserId = creatorUserId;
    }

    public String getSubject() {
        return Subject == null ? "" : Subject;
    }

    public void setSubject(String subject) {
        Subject = subject;
    }

    public String getContent() {
        return Content == null ? "" : Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getKeywords() {
        return Keywords == null ? "" : Keywords;
    }

    public void setKeywords(String keywords) {
        Keywords = keywords;
    }

    public String getBriefInformationJson() {
        return BriefInformationJson == null ? "" : BriefInformationJson;
    }

    public void setBriefInformationJson(String briefInformationJson) {
        BriefInformationJson = briefInformationJson;
    }

    public String getMaterialsJson() {
        return MaterialsJson == null ? "" : MaterialsJson;
    }

    public void setMaterialsJson(String materialsJson) {
        MaterialsJson = materialsJson;
    }

    /**
     * Converts on each call, with no range check here; an unknown code is handled however
     * ReportImportance.valueOf handles it.
     */
    public ReportImportance getImportance() {
        return ReportImportance.valueOf(Importance);
    }

    /**
     * Takes the raw int rather than a ReportImportance, so callers pass the same numeric code that
     * valueOf reads back.
     */
    public void setImportance(int importance) {
        Importance = importance;
    }

    public ReportStatus getStatus() {
        return ReportStatus.valueOf(Status);
    }

    public void setStatus(int status) {
        Status = status;
    }

    public Date getCreatedTime() {
        return CreatedTime;
    }

    public void setCreatedTime(Date createdTime) {
        CreatedTime = createdTime;
    }

    public Date getLastModifiedTime() {
        return LastModifiedTime;    }

    public void setLastModifiedTime(Date lastModifiedTime) {
        LastModifiedTime = lastModifiedTime;
    }

    public Date getDueTime() {
        return DueTime;}

    public void setDueTime(Date dueTime) {
        DueTime = dueTime;
    }

    public Date getCompletedTime() {
        return CompletedTime;
    }

    public void setCompletedTime(Date completedTime) {
        CompletedTime = completedTime;
    }

    public Date getClosedTime() {
        return ClosedTime;
    }

    public void setClosedTime(Date closedTime) {
        ClosedTime = closedTime;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String timestamp) {
        Timestamp = timestamp;
    }

    public Guid getTemplateId() {
        return TemplateId == null ? Guid.empty : TemplateId;
    }

    public void setTemplateId(Guid templateId) {
        TemplateId = templateId;
    }

    public String getTemplateMetadata() {
        return TemplateMetadata == null ? "" : TemplateMetadata;
    }

    public void setTemplateMetadata(String templateMetadata) {
        TemplateMetadata = templateMetadata;
    }

    /**
     * Unlike most string getters here, returns null when unset.
     */
    public String getChangesetJson() {
        return ChangesetJson;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public void setChangesetJson(String changesetJson) {
        ChangesetJson = changesetJson;
    }

    // Reads the properties of the first property group in the template metadata.
    public static List<ReportMetadataProperties> deserializeMetadataProperties(String metadata) {
        return ReportTemplate.deserializeMetadataProperties(metadata);
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Guids travel as Java-serialized objects and are cast back to Guid in the Parcel
        // constructor.
        dest.writeSerializable(this.Id);
        dest.writeSerializable(this.CorporationId);
        dest.writeLong(this.ReadableId);
        dest.writeSerializable(this.CreatorUserId);
        dest.writeString(this.Subject);
        dest.writeString(this.Content);
        dest.writeString(this.Keywords);
        dest.writeString(this.BriefInformationJson);
        dest.writeString(this.MaterialsJson);
        dest.writeInt(this.Importance);
        dest.writeInt(this.Status);
        // A date is sent as its epoch milliseconds, with -1 marking null.
        dest.writeLong(CreatedTime != null ? CreatedTime.getTime() : -1);
        dest.writeLong(LastModifiedTime != null ? LastModifiedTime.getTime() : -1);
        dest.writeLong(DueTime != null ? DueTime.getTime() : -1);
        dest.writeLong(CompletedTime != null ? CompletedTime.getTime() : -1);
        dest.writeLong(ClosedTime != null ? ClosedTime.getTime() : -1);
        dest.writeString(this.Timestamp);
        dest.writeSerializable(this.TemplateId);
        dest.writeString(this.TemplateMetadata);
        // Each element is written by ReportPropertyValue.writeToParcel; a null list is sent as a
        // marker that createTypedArrayList turns back into null.
        dest.writeTypedList(PropertyValues);
        dest.writeString(this.ChangesetJson);
        dest.writeString(this.jsonStr);
    }

    public Report() {
    }

    /**
     * Assignments here replace the field initializers, so a date that was null when written stays
     * null instead of becoming the current time.
     */
    protected Report(Parcel in) {
        this.Id = (Guid) in.readSerializable();
        this.CorporationId = (Guid) in.readSerializable();
        this.ReadableId = in.readLong();
        this.CreatorUserId = (Guid) in.readSerializable();
        this.Subject = in.readString();
        this.Content = in.readString();
        this.Keywords = in.readString();
        this.BriefInformationJson = in.readString();
        this.MaterialsJson = in.readString();
        this.Importance = in.readInt();
        this.Status = in.readInt();
        long tmpCreatedTime = in.readLong();
        this.CreatedTime = tmpCreatedTime == -1 ? null : new Date(tmpCreatedTime);
        long tmpLastModifiedTime = in.readLong();
        this.LastModifiedTime = tmpLastModifiedTime == -1 ? null : new Date(tmpLastModifiedTime);
        long tmpDueTime = in.readLong();
        this.DueTime = tmpDueTime == -1 ? null : new Date(tmpDueTime);
        long tmpCompletedTime = in.readLong();
        this.CompletedTime = tmpCompletedTime == -1 ? null : new Date(tmpCompletedTime);
        long tmpClosedTime = in.readLong();
        this.ClosedTime = tmpClosedTime == -1 ? null : new Date(tmpClosedTime);
        this.Timestamp = in.readString();
        this.TemplateId = (Guid) in.readSerializable();
        this.TemplateMetadata = in.readString();
        // Needs ReportPropertyValue.CREATOR to rebuild each element; the View held by a value is
        // not in the Parcel, so rebuilt values have none.
        this.PropertyValues = in.createTypedArrayList(ReportPropertyValue.CREATOR);
        this.ChangesetJson = in.readString();
        this.jsonStr = in.readString();
    }

    /**
     * Android looks this up by the name CREATOR when it reads a Report from a Parcel; newArray
     * only allocates the array.
     */
    public static final Creator<Report> CREATOR = new Creator<Report>() {
        @Override
        public Report createFromParcel(Parcel source) {
            return new Report(source);
        }

        @Override
        public Report[] newArray(int size) {
            return new Report[size];
        }
    };

}
