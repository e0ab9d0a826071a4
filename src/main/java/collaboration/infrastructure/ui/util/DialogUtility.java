package collaboration.infrastructure.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import collaboration.infrastructure.ui.R;

/**
 * The app's standard dialogs: confirmations, notices with one button, lists to choose from, and
 * the notices of a new version and of an expired module.
 */
public class DialogUtility {

    //region confirmations: OK runs the listener, Cancel closes
    public static AlertDialog showAlertDialog(Context context, int messageResId, DialogInterface.OnClickListener listener) {
        return showAlertDialog(context, context.getString(messageResId), listener);
    }

    public static AlertDialog showAlertDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        return show(new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null));
    }

    public static AlertDialog showAlertDialog(Context context, int messageResId, int positiveResId,
                                              DialogInterface.OnClickListener listener) {
        return show(new AlertDialog.Builder(context)
                .setMessage(messageResId)
                .setPositiveButton(positiveResId, listener)
                .setNegativeButton(android.R.string.cancel, null));
    }

    public static AlertDialog showAlertDialog(Context context, String title, String message,
                                              DialogInterface.OnClickListener listener) {
        return show(new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null));
    }

    /**
     * Positive runs the listener; negative only closes.
     */
    public static AlertDialog showPositiveNegativeAlertDialog(Context context, int messageResId, int positiveResId,
                                                              int negativeResId, DialogInterface.OnClickListener listener) {
        return showPositiveNegativeAlertDialog(context, context.getString(messageResId), positiveResId, negativeResId, listener);
    }

    public static AlertDialog showPositiveNegativeAlertDialog(Context context, String message, int positiveResId,
                                                              int negativeResId, DialogInterface.OnClickListener listener) {
        return show(new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveResId, listener)
                .setNegativeButton(negativeResId, null));
    }

    public static AlertDialog showPositiveNegativeAlertDialog(Context context, String message, String positiveText,
                                                              String negativeText, DialogInterface.OnClickListener listener) {
        return show(new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(negativeText, null));
    }

    /**
     * Both buttons run the listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. It cannot be closed any other way.
     */
    public static AlertDialog showPositiveNegativeAlertDialogWithListener(Context context, int messageResId, int positiveResId,
                                                                          int negativeResId, DialogInterface.OnClickListener listener) {
        return showPositiveNegativeAlertDialogWithListener(context, context.getString(messageResId), positiveResId,
                negativeResId, listener);
    }

    public static AlertDialog showPositiveNegativeAlertDialogWithListener(Context context, String message, int positiveResId,
                                                                          int negativeResId, DialogInterface.OnClickListener listener) {
        return show(new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(positiveResId, listener)
                .setNegativeButton(negativeResId, listener));
    }
    //endregion

    //region notices with a single button
    public static AlertDialog showSingleButtonDialog(Context context, String message, String buttonText) {
        return showSingleButtonDialog(context, message, buttonText, null);
    }

    public static AlertDialog showSingleButtonDialog(Context context, int titleResId, String message, String buttonText) {
        return show(new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(buttonText, null));
    }

    public static AlertDialog showSingleButtonDialog(Context context, String message, String buttonText,
                                                     DialogInterface.OnClickListener listener) {
        return show(new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(buttonText, listener));
    }

    public static AlertDialog showAlertDialogWithSingleButton(Context context, int messageResId) {
        return showAlertDialogWithSingleButton(context, context.getString(messageResId));
    }

    public static AlertDialog showAlertDialogWithSingleButton(Context context, String message) {
        return show(new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null));
    }

    /**
     * A titled notice whose OK runs the listener; it cannot be closed any other way.
     */
    public static AlertDialog showAlertDialogCustomButton(Context context, int titleResId, int messageResId,
                                                          DialogInterface.OnClickListener listener) {
        return show(new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, listener));
    }

    /**
     * A notice whose OK runs the listener; it cannot be closed any other way.
     */
    public static AlertDialog showAlertDialogCustomButtons(Context context, int messageResId,
                                                           DialogInterface.OnClickListener listener) {
        return show(new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, listener));
    }
    //endregion

    //region choices
    /**
     * A list of choices with OK: the listener hears each choice by its index and then OK as
     * BUTTON_POSITIVE.
     */
    public static AlertDialog showSingleChoiceDialog(Context context, int checkedItem, int titleResId, String[] items,
                                                     DialogInterface.OnClickListener listener) {
        return show(new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setSingleChoiceItems(items, checkedItem, listener)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null));
    }

    /**
     * A list of items in the middle of the screen. The list view carries the items as its tag
     * and each item's id is its index.
     */
    public static Dialog showNewDialog(Context context, String[] items, AdapterView.OnItemClickListener listener) {
        return showList(context, items, listener, false);
    }

    /**
     * A list of items at the bottom of the screen, with a cancel row below it that cancels the
     * dialog. The list view carries the items as its tag and each item's id is its index.
     */
    public static Dialog showChooseDialog(Context context, String[] items, AdapterView.OnItemClickListener listener) {
        return showList(context, items, listener, true);
    }

    private static Dialog showList(Context context, String[] items, AdapterView.OnItemClickListener listener,
                                   boolean withCancel) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_list);
        ListView listView = (ListView) dialog.findViewById(R.id.dialog_list);
        listView.setTag(items);
        listView.setAdapter(new ArrayAdapter<String>(context, R.layout.layout_dialog_list_item, R.id.dialog_list_item, items));
        listView.setOnItemClickListener(listener);
        TextView cancel = (TextView) dialog.findViewById(R.id.dialog_cancel);
        if (withCancel) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
            }
        } else {
            cancel.setVisibility(View.GONE);
        }
        dialog.setCanceledOnTouchOutside(true);
        if (!isGone(context)) {
            dialog.show();
        }
        return dialog;
    }
    //endregion

    //region versions and expiry
    /**
     * A new version may be installed: Update runs the listener, Later closes.
     */
    public static AlertDialog showUpdateAlertDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        return show(new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_utility_update_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_utility_update, listener)
                .setNegativeButton(R.string.dialog_utility_later, null));
    }

    /**
     * This version may no longer be used: the dialog stays up, and Update runs the listener
     * each time it is pressed.
     */
    public static AlertDialog showUpgradeUpdateAlertDialog(Context context, String message, View.OnClickListener listener) {
        AlertDialog dialog = show(new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.dialog_utility_update_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_utility_update, null));
        if (dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(listener);
        }
        return dialog;
    }

    /**
     * The module of this screen has expired: OK closes the screen.
     */
    public static AlertDialog showExpiredDialog(final Activity activity) {
        return show(new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(R.string.dialog_utility_expired)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }));
    }

    /**
     * The module has expired: a notice that leaves the screen open.
     */
    public static AlertDialog showExpiredDialogNotFinish(Activity activity) {
        return show(new AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_utility_expired)
                .setPositiveButton(android.R.string.ok, null));
    }
    //endregion

    private static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        if (!isGone(builder.getContext())) {
            dialog.show();
        }
        return dialog;
    }

    private static boolean isGone(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && ((Activity) context).isFinishing();
    }
}
