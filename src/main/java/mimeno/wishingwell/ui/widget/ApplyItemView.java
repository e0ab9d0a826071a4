package mimeno.wishingwell.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mimeno.wishingwell.ui.R;

/**
 * One row of the application form: a title on the left, the chosen value on the right, an arrow
 * that leads to the choice and a line under the row. Inflated from apply_item_view into this view.
 */
public class ApplyItemView extends RelativeLayout {

    private TextView titleTv;
    private TextView rightTv;
    private ImageView rightArrow;
    private View bottomLine;

    public ApplyItemView(Context context) {
        super(context);
        initView(context);
    }

    public ApplyItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.apply_item_view, this);
        titleTv = (TextView) findViewById(R.id.apply_item_title);
        rightTv = (TextView) findViewById(R.id.apply_item_right_tv);
        rightArrow = (ImageView) findViewById(R.id.apply_item_arrow);
        bottomLine = findViewById(R.id.apply_item_bottom_line);
    }

    public TextView getTitleTv() {
        return titleTv;
    }

    public TextView getRightTv() {
        return rightTv;
    }

    public ImageView getRightArrow() {
        return rightArrow;
    }

    public View getBottomLine() {
        return bottomLine;
    }
}
