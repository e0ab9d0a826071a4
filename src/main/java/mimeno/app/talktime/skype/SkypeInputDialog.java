package mimeno.app.talktime.skype;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mimeno.app.R;

/**
 * Asks for the address of a meeting to send to the talk, offering a default one; the listener
 * gets the address typed when the user confirms one.
 */
public class SkypeInputDialog extends Dialog {

    public interface InputMeetingUrlListener {
        void onClickListener(Dialog dialog, String meetingUrl);
    }

    private final int layoutResId;
    private String defaultInputUrl;
    private InputMeetingUrlListener inputMeetingUrlListener;

    public SkypeInputDialog(Context context, int themeResId, int layoutResId) {
        super(context, themeResId);
        this.layoutResId = layoutResId;
    }

    public void setDefaultInputUrl(String defaultInputUrl) {
        this.defaultInputUrl = defaultInputUrl;
    }

    public void setInputMeetingUrlListener(InputMeetingUrlListener listener) {
        inputMeetingUrlListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
        setTitle(R.string.skype_input_meeting_url);
        final EditText urlEdit = (EditText) findViewById(R.id.skype_url_edit);
        if (!TextUtils.isEmpty(defaultInputUrl)) {
            urlEdit.setText(defaultInputUrl);
            urlEdit.setSelection(defaultInputUrl.length());
        }
        findViewById(R.id.skype_url_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.skype_url_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String meetingUrl = urlEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(meetingUrl) && inputMeetingUrlListener != null) {
                    inputMeetingUrlListener.onClickListener(SkypeInputDialog.this, meetingUrl);
                }
            }
        });
    }
}
