/*
 * Binds each sort option row to its sort name in the tvName text view.
 */
package mimeno.datacube.ui.adapter;

import android.content.Context;

import mimeno.datacube.entity.Sort;
import mimeno.datacube.ui.R;

public class FilterSortAdapter extends DCAdapter<Sort> {

    public FilterSortAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public void convert(BaseViewHolder holder, Sort item, int position) {
        holder.setViewText(R.id.tvName, item.getSortName());
    }
}
