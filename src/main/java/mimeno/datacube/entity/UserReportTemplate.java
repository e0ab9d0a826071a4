package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户参与的报表模板：模板本身和用户尚未查看的变更（UserReportTemplateUnreadChange 的位组合）
 */
public class UserReportTemplate implements Parcelable {
    private Guid UserId;
    private Guid ReportTemplateId;
    private int UnreadChange;
    private ReportTemplate ReportTemplate;

    public UserReportTemplate() {
    }

    public Guid getUserId() {
        return UserId;
    }

    public void setUserId(Guid userId) {
        UserId = userId;
    }

    public Guid getReportTemplateId() {
        return ReportTemplateId;
    }

    public void setReportTemplateId(Guid reportTemplateId) {
        ReportTemplateId = reportTemplateId;
    }

    public int getUnreadChange() {
        return UnreadChange;
    }

    public void setUnreadChange(int unreadChange) {
        UnreadChange = unreadChange;
    }

    public ReportTemplate getReportTemplate() {
        return ReportTemplate;
    }

    public void setReportTemplate(ReportTemplate reportTemplate) {
        ReportTemplate = reportTemplate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.UserId);
        dest.writeSerializable(this.ReportTemplateId);
        dest.writeInt(this.UnreadChange);
        dest.writeParcelable(this.ReportTemplate, 0);
    }

    protected UserReportTemplate(Parcel in) {
        this.UserId = (Guid) in.readSerializable();
        this.ReportTemplateId = (Guid) in.readSerializable();
        this.UnreadChange = in.readInt();
        this.ReportTemplate = in.readParcelable(ReportTemplate.class.getClassLoader());
    }

    public static final Creator<UserReportTemplate> CREATOR = new Creator<UserReportTemplate>() {
        @Override
        public UserReportTemplate createFromParcel(Parcel source) {
            return new UserReportTemplate(source);
        }

        @Override
        public UserReportTemplate[] newArray(int size) {
            return new UserReportTemplate[size];
        }
    };
}
