package mimeno.datacube.entity;

/**
 * 当前用户的未读统计
 */
public class UnreadSummary {
    /**
     * 新建或有变更、尚未查看的可填写模板数
     */
    private int UnreadReportTemplateCount;
    /**
     * 收到的未读报表数
     */
    private int UnreadReportCount;

    public int getUnreadReportTemplateCount() {
        return UnreadReportTemplateCount;
    }

    public void setUnreadReportTemplateCount(int unreadReportTemplateCount) {
        UnreadReportTemplateCount = unreadReportTemplateCount;
    }

    public int getUnreadReportCount() {
        return UnreadReportCount;
    }

    public void setUnreadReportCount(int unreadReportCount) {
        UnreadReportCount = unreadReportCount;
    }
}
