/*
 * Binds each user report template row to its template's name in the tvName text view.
 */
package mimeno.datacube.ui.adapter;

import android.content.Context;

import mimeno.datacube.entity.UserReportTemplate;
import mimeno.datacube.ui.R;

public class FilterNameAdapter extends DCAdapter<UserReportTemplate> {

    public FilterNameAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public void convert(BaseViewHolder holder, UserReportTemplate item, int position) {
        holder.setViewText(R.id.tvName, item.getReportTemplate().getName());
    }
}
