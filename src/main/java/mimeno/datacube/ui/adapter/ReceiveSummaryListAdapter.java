package mimeno.datacube.ui.adapter;

import android.common.DateTimeUtility;
import android.content.Context;
import android.view.View;

import mimeno.datacube.entity.MarkReadUpdate;
import mimeno.datacube.entity.ReportTemplateSummary;
import mimeno.datacube.ui.R;

import collaboration.infrastructure.time.TimeFormatCenter;

/**
 * Report templates with their report counts (all and this month), the time of the latest report
 * and, where shown, the number of unread reports.
 */
public class ReceiveSummaryListAdapter extends DCAdapter<ReportTemplateSummary> {

    private boolean showReadCount = true;

    public ReceiveSummaryListAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public void setShowReadCount(boolean showReadCount) {
        this.showReadCount = showReadCount;
        notifyDataSetChanged();
    }

    /**
     * A report of the template was read (one fewer unread), or all of them (reportId null).
     */
    public void setReportItemMarkRead(MarkReadUpdate update) {
        for (ReportTemplateSummary summary : getData()) {
            if (summary.getId().equals(update.templateId)) {
                long unread = summary.getUnreadReportCount() == null ? 0 : summary.getUnreadReportCount();
                summary.setUnreadReportCount(update.reportId == null ? 0 : Math.max(0, unread - 1));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void convert(BaseViewHolder holder, ReportTemplateSummary item, int position) {
        holder.setViewText(R.id.tvName, item.getName());
        long count = item.getReportCount() == null ? 0 : item.getReportCount();
        long monthCount = item.getMonthReportCount() == null ? 0 : item.getMonthReportCount();
        holder.setViewText(R.id.tvReportCount, getContext().getString(R.string.dc_summary_report_count, count, monthCount));
        if (item.getLatestReport() != null) {
            holder.setViewText(R.id.tvLatestTime, TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.Datacube,
                    DateTimeUtility.convertUtcToLocal(item.getLatestReport().getCreatedTime())));
        } else {
            holder.setViewText(R.id.tvLatestTime, "");
        }
        long unread = item.getUnreadReportCount() == null ? 0 : item.getUnreadReportCount();
        if (showReadCount && unread > 0) {
            holder.setViewText(R.id.tvUnread, String.valueOf(unread));
            holder.getView(R.id.tvUnread).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.tvUnread).setVisibility(View.GONE);
        }
    }
}
