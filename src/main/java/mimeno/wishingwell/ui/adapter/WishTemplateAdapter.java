/*
 * Shows wish templates as list rows and opens the create screen for the one tapped. Data arrives
 * through the constructor or setData, and the list then pulls rows through getCount and getView.
 * getView recycles row views through a ViewHolder kept in each view's tag. It fills the icon and
 * name, and sets the separator and margin views from the bean's first/last flags and the row
 * index. Each bind attaches a click listener that reads the template from the tapped view's tag
 * and starts WWAddCommonActivity for a result.
 */
package mimeno.wishingwell.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.wishingwell.model.WishTemplate;
import mimeno.wishingwell.model.WishTemplateBean;
import mimeno.wishingwell.ui.R;
import mimeno.wishingwell.ui.WWAddCommonActivity;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.infrastructure.ui.images.BOImageLoader;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.List;

public class WishTemplateAdapter extends BaseAdapter {

    private List<WishTemplateBean> wishTemplateBeans;
    private Context context;

    public WishTemplateAdapter(List<WishTemplateBean> wishTemplateBeans, Context context) {
        this.wishTemplateBeans = wishTemplateBeans;
        this.context = context;
    }

    /**
     * Swapping the list and calling notifyDataSetChanged makes the list ask getCount and getView
     * again; passing null shows an empty list, because getCount treats null as 0 rows.
     */
    public void setData(List<WishTemplateBean> wishTemplateBeans) {
        this.wishTemplateBeans = wishTemplateBeans;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return wishTemplateBeans == null ? 0 : wishTemplateBeans.size();
    }

    @Override
    public WishTemplateBean getItem(int position) {
        // No null or range guard here; the list only asks for positions below getCount, which is 0
        // while the list is null.
        return wishTemplateBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so nothing in this adapter tells rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated and its subviews are looked up once; a recycled row reuses
        // the holder stored in its tag.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_ww_category_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Resetting to the default icon first means a recycled row does not keep showing the
        // previous template's image while the loader fetches the new one.
        holder.iconIv.setImageResource(R.drawable.icon_menu_wish);

        WishTemplateBean wishTemplateBean = getItem(position);
        WishTemplate wishTemplate = wishTemplateBean.getWishTemplate();
        // An empty icon URL keeps the built-in icon; otherwise BOImageLoader displays the remote
        // image.
        if (TextUtils.isEmpty(wishTemplate.getIconUrl()))
            holder.iconIv.setImageResource(R.drawable.icon_menu_wish);
        else
            BOImageLoader.getInstance().DisplayImage(wishTemplate.getIconUrl(), holder.iconIv);

        holder.categoryTv.setText(wishTemplate.getName());

        // Both branches set both views, so a recycled row never keeps the previous row's
        // separators; the top line and top margin follow the bean's own flag, not the row index.
        if (wishTemplateBean.isFirstPosition()) {
            holder.topLine.setVisibility(View.VISIBLE);
            holder.topMargin.setVisibility(View.VISIBLE);
        } else {
            holder.topMargin.setVisibility(View.GONE);
            holder.topLine.setVisibility(View.GONE);
        }
        // A last bean gets the full bottom line and hides the half line; any other bean shows the
        // half line instead.
        if (wishTemplateBean.isLastPosition()) {
            holder.bottomLine.setVisibility(View.VISIBLE);
            holder.bottomHalf.setVisibility(View.GONE);
        } else {
            holder.bottomLine.setVisibility(View.GONE);
            holder.bottomHalf.setVisibility(View.VISIBLE);
        }

        // Only the final row of the whole list gets the bottom margin, e.g. with 5 items only
        // position 4.
        if (position == getCount() - 1) {
            holder.bottomMargin.setVisibility(View.VISIBLE);
        } else {
            holder.bottomMargin.setVisibility(View.GONE);
        }

        // The listener reads the template from the tag when the row is tapped, so a recycled row
        // opens the template it currently shows.
        holder.contentLayout.setTag(wishTemplate);
        responseToItem(holder.contentLayout);
        return convertView;
    }

    private void responseToItem(View contentLayout) {
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    // The context given to the constructor must be an Activity, because it is cast
                    // to call startActivityForResult; the result comes back to that activity under
                    // REQUEST_CODE_SWITCH_TO_CREATE_APPLY.
                    Intent intent = new Intent(context, WWAddCommonActivity.class);
                    WishTemplate wishTemplate = (WishTemplate) v.getTag();
                    intent.putExtra(WWConstDef.WISHTEMPLATE_KEY, wishTemplate);
                    ((Activity) context).startActivityForResult(intent, WWConstDef.REQUEST_CODE_SWITCH_TO_CREATE_APPLY);
                }
            }
        });
    }

    /**
     * Holds the row's subviews so getView does not call findViewById on every bind.
     */
    static class ViewHolder {
        ImageView iconIv;
        TextView categoryTv;
        View topLine;
        View bottomHalf;
        View bottomLine;
        View topMargin;
        View bottomMargin;
        View contentLayout;

        public ViewHolder(View view) {
            iconIv = (ImageView) view.findViewById(R.id.item_icon);
            categoryTv = (TextView) view.findViewById(R.id.item_name);
            topLine = view.findViewById(R.id.top_line_view);
            bottomHalf = view.findViewById(R.id.bottom_view_half);
            bottomLine = view.findViewById(R.id.bottom_view);
            topMargin = view.findViewById(R.id.topMargin);
            bottomMargin = view.findViewById(R.id.bottomMargin);
            contentLayout = view.findViewById(R.id.contentLayout);
        }
    }
}
