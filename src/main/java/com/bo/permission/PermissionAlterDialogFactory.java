package com.bo.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the dialog that tells the user why a permission is needed, before the permission is
 * asked again or the settings screen is opened.
 */
public class PermissionAlterDialogFactory {

    /**
     * @param title           the dialog's title
     * @param positiveText    the label of the button that goes on (asks again, or opens settings)
     * @param message         why the permission is needed
     * @param positiveListener what that button does
     * @return the dialog, not shown yet; its other button only closes it
     */
    public static AlertDialog getAlertDialog(Context context, String title, String positiveText, String message,
                                             DialogInterface.OnClickListener positiveListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(true)
                .create();
    }
}
