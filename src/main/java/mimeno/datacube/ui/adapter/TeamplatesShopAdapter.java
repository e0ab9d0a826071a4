package mimeno.datacube.ui.adapter;

import android.content.Context;
import android.view.View;

import mimeno.datacube.entity.Product;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCUIHelper;

import com.handmark.pulltorefresh.library.internal.Utils;

/**
 * The report templates of the online shop; a tap previews one.
 */
public class TeamplatesShopAdapter extends DCAdapter<Product> {

    public static final int PREVIEW_REQUEST_CODE = 3;

    public TeamplatesShopAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public void convert(BaseViewHolder holder, final Product item, int position) {
        if (item.getLocalization() != null) {
            holder.setViewText(R.id.tvName, item.getLocalization().getName());
            holder.setViewText(R.id.tvDescription, item.getLocalization().getDescription());
        } else {
            holder.setViewText(R.id.tvName, "");
            holder.setViewText(R.id.tvDescription, "");
        }
        holder.setViewText(R.id.tvDownloadCount, getContext().getString(R.string.dc_shop_download_count, item.getDownloadCount()));
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    DCUIHelper.showPreviewTemplates(getContext(), PREVIEW_REQUEST_CODE, item);
                }
            }
        });
    }
}
