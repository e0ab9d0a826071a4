package collaboration.infrastructure.ui.util;

import android.util.TypedValue;
import android.widget.TextView;

/**
 * Applies the reader's text size setting (0 normal, 1 large, 2 super large; another value counts
 * as normal) to the three kinds of text in a message: titles, contents and details.
 */
public class TextSizeFormatUtil {

    private static final float[] TITLE_SIZES = {16, 18, 20};
    private static final float[] CONTENT_SIZES = {14, 16, 18};
    private static final float[] DETAIL_SIZES = {12, 14, 16};

    public static void setTitleSize(int textSize, TextView... views) {
        apply(TITLE_SIZES, textSize, views);
    }

    public static void setContentSize(int textSize, TextView... views) {
        apply(CONTENT_SIZES, textSize, views);
    }

    public static void setDetailSize(int textSize, TextView... views) {
        apply(DETAIL_SIZES, textSize, views);
    }

    private static void apply(float[] sizes, int textSize, TextView[] views) {
        float size = sizes[textSize >= 0 && textSize < sizes.length ? textSize : 0];
        for (TextView view : views) {
            if (view != null) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
    }
}
