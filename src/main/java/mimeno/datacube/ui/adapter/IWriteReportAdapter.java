/*
 * Renders each report as a row with its subject, its creator's name fetched from the directory
 * repository, and its last-modified time in local time. Tapping the row opens the report's
 * details. The row is tagged with the report before the lookup, and the callbacks write the name
 * only while that tag still holds the same report. A row recycled for another report therefore
 * does not take the late answer.
 */
package mimeno.datacube.ui.adapter;

import android.common.DateTimeUtility;
import android.content.Context;
import android.view.View;

import mimeno.datacube.entity.Report;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.Date;
import java.util.List;

public class IWriteReportAdapter extends DCAdapter<Report> {
    public IWriteReportAdapter(Context context, List<Report> list, int layoutId) {
        super(context, list, layoutId);
    }

    public IWriteReportAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public void convert(BaseViewHolder holder, final Report item, int position) {
        holder.setViewText(R.id.tvFormTypeName, item.getSubject());

        holder.getConvertView().setTag(R.id.tvCreateorName, item);
        // The name is cleared first, so a recycled row does not keep the previous report's creator
        // while the lookup is pending.
        holder.setViewText(R.id.tvCreateorName, "");
        CollaborationHeart.getDirectoryRepository().getUser(item.getCreatorUserId(), new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean isLatest) {
                if (holder.getConvertView().getTag(R.id.tvCreateorName) == item) {
                    holder.setViewText(R.id.tvCreateorName, user.name);
                }
            }

            @Override
            public void onFailure() {
                if (holder.getConvertView().getTag(R.id.tvCreateorName) == item) {
                    holder.setViewText(R.id.tvCreateorName, "");
                }
            }
        });

        //显示本地时间
        Date localDate = DateTimeUtility.convertUtcToLocal(item.getLastModifiedTime());
        // The UTC last-modified time is converted to local time above, then formatted with the
        // Mail time format.
        String dateTimeString = TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.Mail, localDate);
        holder.setViewText(R.id.tvCreateTime, dateTimeString);

        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast repeated taps are ignored, so a double tap opens the report details once.
                if (!Utils.isFastDoubleClick()) {
                    DCUIHelper.showReportDetails(getContext(), item);
                }
            }
        });
    }
}
