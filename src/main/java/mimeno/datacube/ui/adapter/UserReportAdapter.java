package mimeno.datacube.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.view.View;

import mimeno.datacube.entity.UserReportTemplate;
import mimeno.datacube.enums.UserReportTemplateUnreadChange;
import mimeno.datacube.ui.R;

/**
 * The templates the user writes reports with, each marked new or updated until the user has
 * seen it.
 */
public class UserReportAdapter extends DCAdapter<UserReportTemplate> {

    public UserReportAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    /**
     * The template's changes were seen.
     */
    public void replace(Guid reportTemplateId) {
        for (UserReportTemplate template : getData()) {
            if (template.getReportTemplateId().equals(reportTemplateId)) {
                template.setUnreadChange(UserReportTemplateUnreadChange.None);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void convert(BaseViewHolder holder, UserReportTemplate item, int position) {
        holder.setViewText(R.id.tvName, item.getReportTemplate().getName());
        int change = item.getUnreadChange();
        if (change == UserReportTemplateUnreadChange.None) {
            holder.getView(R.id.tvMark).setVisibility(View.GONE);
        } else {
            holder.setViewText(R.id.tvMark, getContext().getString(
                    (change & UserReportTemplateUnreadChange.Created) != UserReportTemplateUnreadChange.None
                            ? R.string.dc_template_new : R.string.dc_template_updated));
            holder.getView(R.id.tvMark).setVisibility(View.VISIBLE);
        }
    }
}
