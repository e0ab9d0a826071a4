package collaboration.infrastructure.ui.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows and hides the soft keyboard.
 */
public class KeyboardManager {

    private static final long SHOW_DELAY = 200;

    /**
     * Hides the keyboard of the activity's focused view.
     */
    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            View view = activity.getCurrentFocus();
            if (view == null && activity.getWindow() != null) {
                view = activity.getWindow().getDecorView();
            }
            hideKeyboard(context, view);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = inputMethodManager(context);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Context context, EditText editText) {
        hideKeyboard(context, (View) editText);
    }

    /**
     * Focuses the field and shows the keyboard for it.
     */
    public static void showKeyboard(Context context, EditText editText) {
        editText.requestFocus();
        InputMethodManager manager = inputMethodManager(context);
        if (manager != null) {
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * As showKeyboard, a moment later, once the field's window is ready for input.
     */
    public static void showKeyboardDelay(final Context context, final EditText editText) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(context, editText);
            }
        }, SHOW_DELAY);
    }

    private static InputMethodManager inputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
