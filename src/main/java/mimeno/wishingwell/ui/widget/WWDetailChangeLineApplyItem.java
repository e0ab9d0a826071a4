/*
 * Builds a detail row with a title, a right-hand text and dividers, where the right text sits
 * inside its own container, rightTvRl, which is hidden when the text is empty. Constructors store
 * the context and inflate the layout, caching the children for the setters. Only the CharSequence
 * setter for the right text changes the container's visibility and the text size; the other
 * setters just forward to their views.
 */
package mimeno.wishingwell.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mimeno.wishingwell.ui.R;

public class WWDetailChangeLineApplyItem extends RelativeLayout {

    private TextView titleTv, rightTv;

    /**
     * rightTvRl wraps rightTv, so hiding it hides the right text together with its container.
     */
    private RelativeLayout lineTop, lineBottom, rightTvRl;

    private Context mContext;

    public WWDetailChangeLineApplyItem(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public WWDetailChangeLineApplyItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView();
    }

    private void initView() {
        View.inflate(mContext, R.layout.layout_ww_detail_change_line_apply_item, this);
        titleTv = (TextView) findViewById(R.id.tv_title);
        rightTv = (TextView) findViewById(R.id.tv_right);
        rightTvRl = (RelativeLayout)findViewById(R.id.tv_right_rl);
        lineTop = (RelativeLayout) findViewById(R.id.line_top);
        lineBottom = (RelativeLayout) findViewById(R.id.line_bottom);
    }

    public void setTitleText(String text) {
        titleTv.setText(text);
    }

    public void setTitleText(int resId) {
        titleTv.setText(resId);
    }

    public void setTitleTextColor(String color) {
        titleTv.setTextColor(Color.parseColor(color));
    }

    /**
     * For null or empty text the container becomes INVISIBLE, which still keeps its place in the
     * layout, and the text size drops to 0 sp. For any other text the size is set back to 16 sp,
     * because an earlier empty call may have left it at 0. For example, "" followed by "Done"
     * shows Done at 16 sp.
     */
    public void setRightText(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            rightTvRl.setVisibility(INVISIBLE);
            // shrink the empty text so it takes no space
            rightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
            rightTv.setText("");
        } else {
            rightTvRl.setVisibility(VISIBLE);
            rightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            rightTv.setText(text);
        }
    }

    /**
     * Changes neither the container's visibility nor the text size, so after an empty CharSequence
     * call this text stays hidden at 0 sp.
     */
    public void setRightText(int resId) {
        rightTv.setText(resId);
    }

    public void setRightTextColor(String color) {
        rightTv.setTextColor(Color.parseColor(color));
    }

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
