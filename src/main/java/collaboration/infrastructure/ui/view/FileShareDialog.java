package collaboration.infrastructure.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import collaboration.infrastructure.ui.R;

/**
 * Asked after a file was shared into a talk or a task from the file store: go back to the files
 * (share_back) or stay (share_cancel). Either button closes the dialog and tells the listener.
 */
public class FileShareDialog extends Dialog implements View.OnClickListener {

    private View.OnClickListener listener;

    public FileShareDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_file_share_dialog);
        setCancelable(false);
        findViewById(R.id.share_cancel).setOnClickListener(this);
        findViewById(R.id.share_back).setOnClickListener(this);
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the dialog; "ShareToActivity" in the intent tells that the file is already shared
     * here, else that it is on its way.
     */
    public void showDialog(Intent intent) {
        boolean shared = intent != null && intent.getBooleanExtra("ShareToActivity", false);
        ((TextView) findViewById(R.id.share_message)).setText(
                shared ? R.string.file_share_dialog_shared : R.string.file_share_dialog_sending);
        show();
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
