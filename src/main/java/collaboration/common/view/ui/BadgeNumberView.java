package collaboration.common.view.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import collaboration.common.R;

/**
 * A round badge with the number of the page shown (counted from 1), beside a button that skips the
 * remaining pages.
 */
public class BadgeNumberView extends LinearLayout {

    private TextView badge;
    private Button button;

    public BadgeNumberView(Context context) {
        super(context);
        initialize(context);
    }

    public BadgeNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BadgeNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(getResources().getColor(R.color.badge_number_background));
        badge = new TextView(context);
        badge.setBackgroundDrawable(circle);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(getResources().getColor(R.color.badge_number_text));
        addView(badge, new LayoutParams(size, size));

        button = new Button(context);
        button.setText(R.string.badge_number_skip);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.leftMargin = size / 2;
        addView(button, buttonParams);

        setPosition(0);
    }

    /** Shows the page at this index, counted from 0, as its number counted from 1. */
    public void setPosition(int position) {
        badge.setText(String.valueOf(position + 1));
    }

    public Button getButton() {
        return button;
    }
}
