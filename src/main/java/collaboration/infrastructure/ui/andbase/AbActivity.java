package collaboration.infrastructure.ui.andbase;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A screen whose content starts with an AbTitleBar. The bar exists from onCreate on, so it may be
 * set up before or after setAbContentView puts the screen's own layout below it.
 */
public class AbActivity extends FragmentActivity {

    public int diaplayWidth;
    public int diaplayHeight;
    /** Fills the parent both ways; for content a screen adds from code. */
    public ViewGroup.LayoutParams layoutParamsFF = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private LinearLayout abRootLayout;
    private FrameLayout abContentLayout;
    private AbTitleBar abTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        diaplayWidth = metrics.widthPixels;
        diaplayHeight = metrics.heightPixels;

        abRootLayout = new LinearLayout(this);
        abRootLayout.setOrientation(LinearLayout.VERTICAL);
        abTitleBar = new AbTitleBar(this);
        abRootLayout.addView(abTitleBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        abContentLayout = new FrameLayout(this);
        abRootLayout.addView(abContentLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(abRootLayout);
    }

    /**
     * Puts the layout below the title bar, in place of any content set before.
     */
    public void setAbContentView(int layoutResId) {
        setAbContentView(LayoutInflater.from(this).inflate(layoutResId, abContentLayout, false));
    }

    public void setAbContentView(View contentView) {
        abContentLayout.removeAllViews();
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        abContentLayout.addView(contentView, params != null ? new FrameLayout.LayoutParams(params)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public AbTitleBar getTitleBar() {
        return abTitleBar;
    }
}
