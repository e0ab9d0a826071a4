/*
 * Shows report metadata properties as selectable tags, optionally limited to the first three, and
 * stores the selection as a flag on each property. resetSelect picks one default tag.
 * getSelectProperty and getSelectTagName read back the first flagged property. On each redraw the
 * tag text view's selected state mirrors that flag.
 */
package mimeno.datacube.ui.adapter;

import android.content.Context;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.enums.ReportPropertyType;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCListUtils;

import java.util.Iterator;
import java.util.List;

public class FilterTagAdapter extends DCAdapter<ReportMetadataProperties> {

    /**
     * When true, getCount caps the visible tags at three; setOneLine switches this and redraws.
     */
    private boolean oneLine = false;

    public FilterTagAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public FilterTagAdapter(Context context, List<ReportMetadataProperties> list, int layoutId) {
        super(context, list, layoutId);
    }

    @Override
    public int getCount() {
        // With 7 properties, one-line mode shows 3 and full mode shows 7; with 2 properties both
        // modes show 2. Only the row count changes, not the data list.
        int count = 3;

        if (oneLine) {
            if (super.getCount() <= 3) {
                count = super.getCount();
            }
        } else {
            count = super.getCount();
        }

        return count;
    }

    @Override
    public void convert(BaseViewHolder holder, ReportMetadataProperties item, int position) {
        holder.setViewText(R.id.tvName, item.getDisplayName());
        holder.getView(R.id.tvName).setSelected(item.isSelect());
    }

    public void setOneLine(boolean oneLine) {
        this.oneLine = oneLine;
        notifyDataSetChanged();
    }

    /**
     * 重置选择标准（重置到第一个可显示的标签,没有可显示的选中第一个数字标签,都没有则选中第一个元素）
     */
    public void resetSelect() {
        // An empty data list leaves all flags untouched and skips the redraw.
        if (!DCListUtils.isEmpty(getData())) {
            //首先清除标签选择
            for (ReportMetadataProperties item : getData()) {
                item.setSelect(false);
            }

            //然后找出可显示的标签，并使选中
            for (ReportMetadataProperties item : getData()) {
                if (item.isUsedToDisplay()) {
                    item.setSelect(true);
                    notifyDataSetChanged();
                    return;
                }
            }

            //没有可显示的标签时选中第一个数字标签
            for (ReportMetadataProperties item : getData()) {
                if (ReportPropertyType.isNumType(item.getType())) {
                    item.setSelect(true);
                    notifyDataSetChanged();
                    return;
                }
            }

            //没有可显示且没有数字标签的默认选中第一个元素
            getData().get(0).setSelect(true);
            notifyDataSetChanged();
        }
    }

    public ReportMetadataProperties getSelectProperty() {
        for (ReportMetadataProperties item : getData()) {
            if (item.isSelect()) {
                return item;
            }
        }
        // Never returns null: with nothing selected the caller gets a new, empty property object.
        return new ReportMetadataProperties();
    }

    public void clearSelect() {
        for (ReportMetadataProperties item : getData()) {
            item.setSelect(false);
        }
        notifyDataSetChanged();
    }

    public String getSelectTagName() {
        for (ReportMetadataProperties item : getData()) {
            if (item.isSelect()) {
                return item.getDisplayName();
            }
        }
        // Returns an empty string when no tag is selected.
        return "";
    }
}
