package collaboration.infrastructure.ui.andbase;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A screen whose content starts with an AbTitleBar. The bar exists from onCreate on, so it may be
 * set up before or after setAbContentView puts the screen's own layout below it. It can also show
 * a view in a dialog at the bottom, the middle or the top of the screen.
 */
public class AbActivity extends FragmentActivity {

    public static final int DIALOG_BOTTOM = 1;
    public static final int DIALOG_CENTER = 2;
    public static final int DIALOG_TOP = 3;

    public int displayWidth;
    public int displayHeight;
    /**
     * Layout parameters that fill the parent both ways.
     */
    protected LinearLayout.LayoutParams layoutParamsFF = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * The dialog last shown with showDialog(DIALOG_CENTER, view).
     */
    protected Dialog mCenterDialog;
    private Dialog mEdgeDialog;

    private LinearLayout abRootLayout;
    private FrameLayout abContentLayout;
    private AbTitleBar abTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;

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
     * Shows the view in a dialog: in the middle of the screen for DIALOG_CENTER, across the
     * bottom or the top edge for DIALOG_BOTTOM and DIALOG_TOP. It replaces the dialog last shown
     * in the same place.
     */
    public void showDialog(int type, View view) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (type == DIALOG_CENTER) {
            dismiss(mCenterDialog);
            mCenterDialog = dialog;
        } else {
            dismiss(mEdgeDialog);
            mEdgeDialog = dialog;
            if (window != null) {
                window.setGravity(type == DIALOG_TOP ? Gravity.TOP : Gravity.BOTTOM);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
