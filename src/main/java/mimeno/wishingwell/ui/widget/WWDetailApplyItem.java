/*
 * Builds one row of a detail screen: a title on the left, a text on the right, and a divider above
 * and below. Each constructor stores the context and then inflates the layout into this view,
 * caching its children, so each setter only forwards to a cached child. Callers set texts, colors,
 * divider visibility and left margins after construction, in any order.
 */
package mimeno.wishingwell.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mimeno.wishingwell.ui.R;

public class WWDetailApplyItem extends RelativeLayout {

    private TextView titleTv, rightTv;

    private RelativeLayout lineTop, lineBottom;

    /**
     * Used by initView for inflation; each constructor assigns it before calling initView, since
     * inflating with a null context would fail.
     */
    private Context mContext;

    public WWDetailApplyItem(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public WWDetailApplyItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView();
    }

    /**
     * Inflates with this view as parent, so the layout's children attach here, then looks them up
     * by id; a cast throws ClassCastException if the layout's view types differ.
     */
    private void initView() {
        View.inflate(mContext, R.layout.layout_ww_detail_apply_item, this);
        titleTv = (TextView) findViewById(R.id.tv_title);
        rightTv = (TextView) findViewById(R.id.tv_right);

        lineTop = (RelativeLayout) findViewById(R.id.line_top);
        lineBottom = (RelativeLayout) findViewById(R.id.line_bottom);
    }

    public void setTitleText(String text) {
        titleTv.setText(text);
    }

    public void setTitleText(int resId) {
        titleTv.setText(resId);
    }

    /**
     * Color.parseColor takes strings such as "#RRGGBB" and throws IllegalArgumentException on one
     * it cannot parse.
     */
    public void setTitleTextColor(String color) {
        titleTv.setTextColor(Color.parseColor(color));
    }

    public void setRightText(CharSequence text) {
        rightTv.setText(text);
    }

    public void setRightText(int resId) {
        rightTv.setText(resId);
    }

    public void setRightTextColor(String color) {
        rightTv.setTextColor(Color.parseColor(color));
    }

    /**
     * Sets all four margins, so any top, right or bottom margin from the layout becomes 0; left is
     * in pixels.
     */
    public void setTitleTvMarginLeft(int left) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleTv.getLayoutParams();
        lp.setMargins(left, 0, 0, 0);
    }

    public void setLineTopIsVisible(boolean isVisible) {
        if (isVisible) {
            lineTop.setVisibility(VISIBLE);
        } else {
            lineTop.setVisibility(GONE);
        }
    }

    public void setLineTopMarginLeft(int left) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lineTop.getLayoutParams();
        lp.setMargins(left, 0, 0, 0);
    }

    public void setLineBottomIsVisible(boolean isVisible) {
        if (isVisible) {
            lineBottom.setVisibility(VISIBLE);
        } else {
            lineBottom.setVisibility(GONE);
        }
    }

    public void setLineBottomMarginLeft(int left) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lineBottom.getLayoutParams();
        lp.setMargins(left, 0, 0, 0);
    }

}
