/*
 * Full-screen popup for editing one piece of text. The "content" extra is loaded into the edit
 * field with the cursor at the end, and a counter tracks the length against MAX_COUNT. The confirm
 * button returns the trimmed text under the same "content" key. The back button leaves through
 * onBackPressed without setting a result.
 */
package mimeno.datacube.ui.activity;

import android.app.Activity;
import android.common.DensityUtils;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.ReportTextChanged;

import com.handmark.pulltorefresh.library.internal.Utils;

public class DCEditContentActivity extends Activity {

    private EditText contentEt;
    private TextView reminedCountTv;
    /**
     * Used as the upper figure in the counter text; with 12 characters typed, the format gets 12
     * and 50 as its two arguments.
     */
    private int MAX_COUNT = 50;
    private RelativeLayout editActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAsPopup();
        setContentView(R.layout.dc_activity_edit_content);
        initView();
    }

    private void showAsPopup() {
        // Same dim-behind popup setup as the date-time picker: half dim, full width and full
        // height.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
    }

    private void initView() {
        String title = getIntent().getStringExtra("content");
        contentEt = (EditText) findViewById(R.id.etContent);
        reminedCountTv = (TextView) findViewById(R.id.tvNumber);

        if (!TextUtils.isEmpty(title)) {
            contentEt.setText(title);
            // Puts the cursor after the last character, so typing continues at the end.
            contentEt.setSelection(title.length());
            reminedCountTv.setText(getString(R.string.dc_edit_option_title_lenght, title.length(), MAX_COUNT));
        } else {
            // With no initial text the counter starts at zero.
            reminedCountTv.setText(getString(R.string.dc_edit_option_title_lenght, 0, MAX_COUNT));
        }

        addTextChangedListener();
        editActionBar = (RelativeLayout) findViewById(R.id.edit_actionbar);
        setListener();
        setLogoViewParams();

    }

    private void addTextChangedListener() {
        contentEt.addTextChangedListener(new ReportTextChanged() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Counts the whole field including spaces, not the trimmed text that confirm
                // returns.
                String content = contentEt.getText().toString();
                reminedCountTv.setText(getString(R.string.dc_edit_option_title_lenght, content.length(), MAX_COUNT));
            }
        });
    }

    private void setListener() {
        responseToBack();
        responseToFinish();
    }

    private void responseToFinish() {
        findViewById(R.id.edit_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!Utils.isFastDoubleClick()) {
                    String title = contentEt.getText().toString();
                    // Empty text returns ""; anything else is trimmed, so "  red  " returns "red"
                    // and whitespace alone returns "".
                    if (TextUtils.isEmpty(title)) {
                        title = "";
                    } else {
                        title = title.trim();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("content", title);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private void responseToBack() {
        findViewById(R.id.edit_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!Utils.isFastDoubleClick()) {
                    // No result is set here, so the caller receives the cancelled result code.
                    onBackPressed();
                }
            }
        });
    }

    /**
     * 将编辑栏的高度设为ActionBar的高度
     */
    public void setLogoViewParams() {
        // Needs editActionBar to be found already, which initView does before it calls this
        // method.
        ViewGroup.LayoutParams layoutParams = editActionBar.getLayoutParams();
        int logoHeight = DensityUtils.getActionBarHeight(this);
        layoutParams.height = logoHeight;
        editActionBar.setLayoutParams(layoutParams);
    }

}
