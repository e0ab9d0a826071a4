package collaboration.infrastructure.ui.andbase;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A screen whose content starts with an AbTitleBar. The bar exists from onCreate on, so it may be
 * set up before or after setAbContentView puts the screen's own layout below it.
 */
public class AbActivity extends FragmentActivity {

    public int diaplayWidth;
    public int diaplayHeight;

    private LinearLayout abRootLayout;
    private FrameLayout abContentLayout;
    private AbTitleBar abTitleBar;

    /** The id under which showDialog(id, view) keeps its dialog in mCenterDialog. */
    private static final int DIALOG_CENTER = 2;
    /** The dialog showDialog(2, view) shows in the middle of the screen. */
    protected Dialog mCenterDialog;
    private View dialogView;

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

    /**
     * Shows the view in a dialog of this screen managed under the id, so that dismissDialog(id)
     * closes it; showing it again under the same id puts the new view in place of the old.
     */
    public void showDialog(int id, View view) {
        dialogView = view;
        showDialog(id);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (dialogView == null) {
            return super.onCreateDialog(id);
        }
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (id == DIALOG_CENTER) {
            mCenterDialog = dialog;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (dialogView != null) {
            if (dialogView.getParent() instanceof ViewGroup) {
                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
            }
            dialog.setContentView(dialogView);
        }
    }
}
