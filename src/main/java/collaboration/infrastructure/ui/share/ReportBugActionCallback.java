package collaboration.infrastructure.ui.share;

import android.content.Context;

import collaboration.infrastructure.ui.R;

/**
 * Tells the user in the status bar how sending a bug report (the app's log) ended.
 */
public class ReportBugActionCallback extends ShareActionCallback {

    public ReportBugActionCallback(Context context, int iconResId, String title) {
        super(context, iconResId, title);
    }

    @Override
    protected int successMessage() {
        return R.string.report_bug_completed;
    }

    @Override
    protected int failureMessage() {
        return R.string.report_bug_failed;
    }
}
