/*
 * Carries a lighter view of a report template for lists: id, creator, name, timestamp, metadata
 * text, total, monthly and unread report counts, and the latest report. writeToParcel replaces
 * null strings with "" and null counts with 0, so a round trip through a Parcel never yields null
 * for those fields. ReportMetadataProperties is not parcelled, and the static parser delegates to
 * ReportTemplate's.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ReportTemplateSummary implements Parcelable {
    private Guid Id;
    private Guid CreatorUserId;
    private String Name;
    private String Timestamp;
    private String Metadata;
    /**
     * The boxed counts start at 0 but their setters accept null; writeToParcel writes a null count
     * as 0.
     */
    private Long ReportCount = 0L;//总回报数量
    private Long MonthReportCount = 0L;//这个月回报数量

    private Long UnreadReportCount = 0L;//未读内容数量

    private Report LatestReport;//最后回报
    /**
     * Not written to the Parcel, so it is null after unparcelling.
     */
    private List<ReportMetadataProperties> ReportMetadataProperties;

    public ReportTemplateSummary() {
    }

    /**
     * Reads in the order writeToParcel writes. readLong results are boxed into the Long fields,
     * and the strings come back as "" wherever the writer saw null.
     */
    protected ReportTemplateSummary(Parcel in) {
        Id = (Guid) in.readSerializable();
        CreatorUserId = (Guid) in.readSerializable();
        Name = in.readString();
        Timestamp = in.readString();
        Metadata = in.readString();
        ReportCount = in.readLong();
        MonthReportCount = in.readLong();
        UnreadReportCount = in.readLong();
        // Report's class loader is passed so the Parcel can find the concrete Parcelable class and
        // its CREATOR.
        LatestReport = in.readParcelable(Report.class.getClassLoader());
    }

    public Guid getId() {
        return Id;
    }

    public void setId(Guid id) {
        this.Id = id;
    }

    public Guid getCreatorUserId() {
        return CreatorUserId;
    }

    public void setCreatorUserId(Guid creatorUserId) {
        this.CreatorUserId = creatorUserId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public Long getMonthReportCount() {
        return MonthReportCount;
    }

    public void setMonthReportCount(Long monthReportCount) {
        MonthReportCount = monthReportCount;
    }

    public Long getUnreadReportCount() {
        return UnreadReportCount;
    }

    public void setUnreadReportCount(Long unreadReportCount) {
        UnreadReportCount = unreadReportCount;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.Timestamp = timestamp;
    }

    public String getMetadata() {
        return Metadata;
    }

    public void setMetadata(String metadata) {
        this.Metadata = metadata;
    }

    public Long getReportCount() {
        return ReportCount;
    }

    public void setReportCount(Long reportCount) {
        this.ReportCount = reportCount;
    }

    public Report getLatestReport() {
        return LatestReport;
    }

    public void setLatestReport(Report latestReport) {
        this.LatestReport = latestReport;
    }

    public List<ReportMetadataProperties> getReportMetadataProperties() {
        return ReportMetadataProperties;
    }

    public void setReportMetadataProperties(List<ReportMetadataProperties> reportMetadataProperties) {
        this.ReportMetadataProperties = reportMetadataProperties;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(Id);
        dest.writeSerializable(CreatorUserId);
        // Null becomes "", so the reader cannot tell an unset name from an empty one.
        dest.writeString(Name != null ? Name : "");
        dest.writeString(Timestamp != null ? Timestamp : "");
        dest.writeString(Metadata != null ? Metadata: "");
        // A null count is written as 0, matching the initial value of the field.
        dest.writeLong(ReportCount != null ? ReportCount: 0);
        dest.writeLong(MonthReportCount != null ? MonthReportCount : 0);
        dest.writeLong(UnreadReportCount != null ? UnreadReportCount : 0);
        // Written with flags 0; a null LatestReport is recorded as null and comes back as null
        // from readParcelable.
        dest.writeParcelable(LatestReport,0);
    }

    public static final Creator<ReportTemplateSummary> CREATOR = new Creator<ReportTemplateSummary>() {
        @Override
        public ReportTemplateSummary createFromParcel(Parcel in) {
            return new ReportTemplateSummary(in);
        }

        @Override
        public ReportTemplateSummary[] newArray(int size) {
            return new ReportTemplateSummary[size];
        }
    };

    /**
     * Same parsing as ReportTemplate's version. Only the first group is read; a group without
     * "Properties" gives null.
     */
    public static java.util.List<ReportMetadataProperties> deserializeMetadataProperties(String metadata)
    {
        return ReportTemplate.deserializeMetadataProperties(metadata);
    }
}
