/*
 * Lets the user rename a group talk. onCreate reads the talk id from the intent, loads the talk
 * from the local TalkDB and prefills the field; a text watcher then calls resetConfirmStatus on
 * each edit, so confirm is enabled only for a new, non-empty name. Confirming sends an UpdateTalk
 * request for a Group talk. A reply with code 0 writes the name back to the local talk and closes
 * the screen, while any other reply or a failure keeps the screen open and shows a toast.
 */
package mimeno.app.talktime;

import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import mimeno.app.R;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;

import com.garmedor.talktime.database.TalkDB;
import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.entity.TalkType;
import com.garmedor.talktime.invokeitems.talk.UpdateTalk;

public class UpdateNickNameActivity extends BaseActivity {
    private Button confirm;
    private EditText nickname;
    private Guid talkId;
    private TalkEntity talkEntity;
    private String oldName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAbContentView(R.layout.change_nickname);

        AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.setTitleText(getResources().getString(R.string.update_talk_title));
        mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ichat_bg));
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateNickNameActivity.this.finish();
            }
        });

        confirm = (Button) findViewById(R.id.confirm);
        nickname = (EditText) findViewById(R.id.nickname);


        Intent intent = getIntent();
        // Without a talkId extra, the confirm button gets no listener and the field is not
        // prefilled.
        if (intent.hasExtra("talkId")) {
            talkId = (Guid) intent.getSerializableExtra("talkId");
            // If the lookup throws, the watcher is never added, so the button state is set only
            // once, by the resetConfirmStatus call below.
            try {
                talkEntity = TalkDB.getTalk(this, talkId);
                nickname.setText(talkEntity.Name);
                oldName = talkEntity.Name;
                nickname.addTextChangedListener(nicknameWatcher);
                nickname.setSelection(nickname.getText().length());
            } catch (Exception ex) {
                Logger.error("UpdateNickNameActivity", "Failed to get talk from db", ex);
            }
            confirm.setOnClickListener(updateGroupTalkName);
            resetConfirmStatus();
        }
    }


    private TextWatcher nicknameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            resetConfirmStatus();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Enables confirm only when the text is non-empty and differs from oldName, and swaps the
     * background drawable to match the state. Example: with oldName "Team", typing "Team" or
     * clearing the field disables it, while "Team A" enables it.
     */
    private void resetConfirmStatus() {
        String myNickName = nickname.getText().toString();
        if (myNickName.equals(oldName) || TextUtils.isEmpty(myNickName)) {
            confirm.setBackgroundResource(R.drawable.talk_button_disable);
            confirm.setClickable(false);
            confirm.setEnabled(false);
        } else {
            confirm.setClickable(true);
            confirm.setEnabled(true);
            confirm.setBackgroundResource(R.drawable.talk_button_selector);
        }
    }


    private View.OnClickListener updateGroupTalkName = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoadingView.show(UpdateNickNameActivity.this, UpdateNickNameActivity.this);
            // The name is captured now so the success callback stores exactly the text that was
            // sent, even if the field changes while the request runs.
            final String name = nickname.getText().toString();

            UpdateTalk item = new UpdateTalk(talkId, name, TalkType.Group);

            TalkTimeApplication.getTalkTimeEngine().invokeAsync(item, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                    HttpInvokeItem.HttpInvokeItemStandardOutput result = (HttpInvokeItem.HttpInvokeItemStandardOutput) item.getResultObject();
                    if (result.code == 0) {
                        Toast.makeText(UpdateNickNameActivity.this, R.string.edit_succeed, Toast.LENGTH_SHORT).show();
                        // Only the talk loaded in onCreate is updated, so when that load failed
                        // the local database is left untouched.
                        if (talkEntity != null) {
                            talkEntity.Name = name;
                            TalkDB.updateOrInsertTalk(UpdateNickNameActivity.this, talkEntity);
                        }
                        UpdateNickNameActivity.this.finish();
                    } else {
                        // 失败
                        Toast.makeText(UpdateNickNameActivity.this, R.string.edit_failed, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    // Only a non-cache failure dismisses the loading view and shows the network
                    // toast; a failure reported with isCache true changes nothing.
                    if (!isCache) {
                        LoadingView.dismiss();
                        Toast.makeText(UpdateNickNameActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    };

    @Override
    protected void onDestroy() {
        // Releases the view references and replaces the content with an empty layout before the
        // base class teardown runs.
        nickname = null;
        confirm = null;
        setContentView(R.layout.view_null);
        super.onDestroy();
    }
}
