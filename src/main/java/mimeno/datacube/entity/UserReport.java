package mimeno.datacube.entity;

import android.common.Guid;

/**
 * 用户收到的一份报表：报表本身和该用户尚未阅读的日志数
 */
public class UserReport {
    private Guid ReportId;
    private Guid UserId;
    private int UnreadLogCount;
    private Report Report;

    public Guid getReportId() {
        return ReportId;
    }

    public void setReportId(Guid reportId) {
        ReportId = reportId;
    }

    public Guid getUserId() {
        return UserId;
    }

    public void setUserId(Guid userId) {
        UserId = userId;
    }

    public int getUnreadLogCount() {
        return UnreadLogCount;
    }

    public void setUnreadLogCount(int unreadLogCount) {
        UnreadLogCount = unreadLogCount;
    }

    public Report getReport() {
        return Report;
    }

    public void setReport(Report report) {
        Report = report;
    }
}
