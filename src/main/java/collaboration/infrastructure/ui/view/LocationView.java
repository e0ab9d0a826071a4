package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import collaboration.infrastructure.ui.R;

/**
 * A shared location in a message: a pin and the address.
 */
public class LocationView extends LinearLayout {

    public TextView address;

    public LocationView(Context context) {
        this(context, null);
    }

    public LocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        ImageView pin = new ImageView(context);
        pin.setImageResource(R.drawable.location_view_pin);
        addView(pin, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        address = new TextView(context);
        address.setPadding(padding, 0, 0, 0);
        addView(address, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setAddress(String text) {
        address.setText(text);
    }
}
