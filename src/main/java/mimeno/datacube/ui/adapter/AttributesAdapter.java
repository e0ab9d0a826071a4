package mimeno.datacube.ui.adapter;

import android.content.Context;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.enums.ReportPropertyType;
import mimeno.datacube.ui.R;

import com.mobeta.android.dslv.DragSortListView;

/**
 * The fields of a template in their order, each with its type; a field dragged to another row
 * moves there.
 */
public class AttributesAdapter extends DCAdapter<ReportMetadataProperties> implements DragSortListView.DropListener {

    private final String[] typeArrays;

    public AttributesAdapter(Context context, int layoutId) {
        super(context, layoutId);
        typeArrays = context.getResources().getStringArray(R.array.dc_create_report_template_type_arrays);
    }

    @Override
    public void convert(BaseViewHolder holder, ReportMetadataProperties item, int position) {
        holder.setViewText(R.id.tvName, item.getDisplayName());
        holder.setViewText(R.id.tvType, ReportPropertyType.stringToContent(typeArrays, item.getType()));
    }

    @Override
    public void drop(int from, int to) {
        if (from != to) {
            ReportMetadataProperties item = getData().remove(from);
            add(to, item);
        }
    }
}
