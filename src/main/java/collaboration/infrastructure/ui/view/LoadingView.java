package collaboration.infrastructure.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import collaboration.infrastructure.ui.R;

/**
 * The one loading dialog of the app: a spinner with a message over the current screen. Showing it
 * again replaces the one shown before; back cancels it.
 */
public class LoadingView {

    private static Dialog myDialog;

    public static void show(Context context, Activity activity) {
        show(context, activity, R.string.loading_view_loading);
    }

    public static void show(Context context, Activity activity, int messageResId) {
        showDialog(activity, context.getString(messageResId), 0.5f);
    }

    /**
     * The spinner alone, with no message.
     */
    public static void showEmpty(Context context, Activity activity) {
        showDialog(activity, null, 0.5f);
    }

    /**
     * The spinner alone, over a screen dimmed by dimAmount (0 clear, 1 black).
     */
    public static void showAlpha(Context context, Activity activity, float dimAmount) {
        showDialog(activity, null, dimAmount);
    }

    private static synchronized void showDialog(Activity activity, String message, float dimAmount) {
        dismiss();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(activity, R.style.LoadingViewDialog);
        dialog.setContentView(R.layout.layout_loading_view);
        TextView messageView = (TextView) dialog.findViewById(R.id.loading_view_message);
        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(dimAmount);
        }
        myDialog = dialog;
        dialog.show();
    }

    public static synchronized void dismiss() {
        if (myDialog != null) {
            try {
                if (myDialog.isShowing()) {
                    myDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // the screen the dialog was shown on is already gone
            }
            myDialog = null;
        }
    }

    public static synchronized boolean isShow() {
        return myDialog != null && myDialog.isShowing();
    }

    public static Dialog getMyDialog() {
        return myDialog;
    }
}
