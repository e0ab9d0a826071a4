package mimeno.datacube.ui.adapter;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import mimeno.datacube.entity.Report;
import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportPropertyValue;
import mimeno.datacube.entity.ReportStatistics;
import mimeno.datacube.entity.UserReport;
import mimeno.datacube.enums.ReportPropertyType;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCDateTimeUtils;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The reports of a template in its analysis: each row shows the writer, the time and the values of
 * the two chosen properties (the second one above the average in the base colour); a tap opens
 * the report and has it marked read.
 */
public class ReceiveReportAdapter extends DCAdapter<UserReport> {

    public interface OnAnalysisListListener {
        void checkMarkRead(UserReport userReport);
    }

    private List<ReportMetadataProperties> properties = new ArrayList<ReportMetadataProperties>();
    private ReportStatistics statistics;
    private OnAnalysisListListener listener;

    public ReceiveReportAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public void setListener(OnAnalysisListListener listener) {
        this.listener = listener;
    }

    /**
     * The chosen properties, the main one first.
     */
    public void setReportMetadataProperties(List<ReportMetadataProperties> properties) {
        this.properties = properties == null ? new ArrayList<ReportMetadataProperties>() : properties;
    }

    public void setReportStatistics(ReportStatistics statistics) {
        this.statistics = statistics;
    }

    public void setItemMarkRead(Guid reportId) {
        for (UserReport userReport : getData()) {
            if (userReport.getReportId().equals(reportId)) {
                userReport.setUnreadLogCount(0);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void convert(final BaseViewHolder holder, final UserReport item, int position) {
        final Report report = item.getReport();
        holder.getView(R.id.ivUnread).setVisibility(item.getUnreadLogCount() > 0 ? View.VISIBLE : View.INVISIBLE);
        holder.setViewText(R.id.tvTime, TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.Datacube,
                DateTimeUtility.convertUtcToLocal(report.getCreatedTime())));

        holder.setViewText(R.id.tvCreator, "");
        final Guid creatorId = report.getCreatorUserId();
        // The row may be reused for another report before the name arrives.
        holder.getConvertView().setTag(R.id.tvCreator, creatorId);
        CollaborationHeart.getDirectoryRepository().getUser(creatorId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean isLatest) {
                if (holder.getConvertView().getTag(R.id.tvCreator) == creatorId) {
                    holder.setViewText(R.id.tvCreator, user.name);
                }
            }

            @Override
            public void onFailure() {
            }
        });

        ReportMetadataProperties first = properties.isEmpty() ? null : properties.get(0);
        ReportMetadataProperties second = properties.size() >= 2 ? properties.get(1) : first;
        holder.setViewText(R.id.tvLeft, first == null ? "" : valueText(first, report));
        holder.setViewText(R.id.tvRight, second == null ? "" : valueText(second, report));
        int rightColor = R.color.dc_gray_777;
        ReportPropertyValue secondValue = second == null ? null : findValue(second, report);
        if (secondValue != null && statistics != null && statistics.getReportCount() > 0
                && ReportPropertyType.isNumType(second.getType()) && secondValue.getL0() > statistics.getL0Average()) {
            rightColor = R.color.dc_base_color;
        }
        ((TextView) holder.getView(R.id.tvRight)).setTextColor(getContext().getResources().getColor(rightColor));

        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    if (listener != null) {
                        listener.checkMarkRead(item);
                    }
                    DCUIHelper.showReportDetails(getContext(), report);
                }
            }
        });
    }

    private static ReportPropertyValue findValue(ReportMetadataProperties property, Report report) {
        if (report.getPropertyValues() != null) {
            for (ReportPropertyValue value : report.getPropertyValues()) {
                if (property.getId().equals(value.getPropertyId())) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * The report's value of the property as the report screens show it; the notes entry (the
     * empty id) is the report's remark, and a property the report has no value for is "--".
     */
    public static String valueText(ReportMetadataProperties property, Report report) {
        if (Guid.isNullOrEmpty(property.getId())) {
            return report.getContent();
        }
        ReportPropertyValue value = findValue(property, report);
        if (value == null) {
            return "--";
        }
        ReportPropertyType type = ReportPropertyType.stringToValue(property.getType());
        switch (type) {
            case String:
            case SingleSelection:
                return value.getMS0();
            case Date:
                return DCDateTimeUtils.getDateYY_MM_DD(value.getL0TimeUTCToLocal());
            case TimeSpan:
                return DCDateTimeUtils.getTimeHH_MM(value.getL0TimeUTCToLocal());
            case DateTime:
                return DCDateTimeUtils.getDateYY_MM_DD(value.getL0TimeUTCToLocal()) + " "
                        + DCDateTimeUtils.getTimeHH_MM(value.getL0TimeUTCToLocal());
            case Unknown:
                return "--";
            default:
                return ReportPropertyType.getTotalNum(type, value.getL0());
        }
    }
}
