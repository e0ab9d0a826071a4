/*
 * Shows a confirmation screen for sharing one file, with the file and the recipient taken from the
 * launching Intent, and sends the share when the query button is tapped. onCreate reads the extras
 * before showData builds the prompt from them, and it finds the views before setListener and
 * showData use them. With one recipient, the given email goes straight to shareOperation. With
 * IsAllUser set, getAllUser first loads the directory user list, keeps each distinct valid email
 * other than the current user's, and then shares with that list. A share whose result code is 0
 * shows a success toast and closes the screen; other outcomes show an error toast and keep it
 * open.
 */
package mimeno.app.mossui;

import android.common.FormatValidation;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.common.ModuleApplication;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.moss.invokeitems.ShareFile;

import java.util.ArrayList;
import java.util.List;

public class ShareQueryActivity extends BaseActivity implements View.OnClickListener {
    private TextView prompt;
    private Button query;
    private String userName;
    private String userEmail;
    /**
     * Picks the flow in showData and onClick; it stays false when the Intent has no IsAllUser
     * extra.
     */
    private boolean isAllUser = false;
    private String fileId;
    private String filename;
    /**
     * Keeps the last player so playSound can release it before it creates the next one.
     */
    private MediaPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.share_query);
        // Must run before showData, which reads filename, userName and isAllUser; a missing string
        // extra stays null and StringBuffer.append then writes the text "null".
        getIntentData();
        initActionBarView();
        initView();
        setListener();
        showData();
    }

    public void initActionBarView() {
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setVisibility(View.VISIBLE);
        abTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        abTitleBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_moss_bg));
        abTitleBar.setTitleText("共享确认");
        abTitleBar.clearTitleView();
        abTitleBar.clearRightView();
        // The logo works as a back button: it closes the screen and sends nothing.
        abTitleBar.setLogoOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ShareQueryActivity.this.finish();
            }
        });
    }

    private void getIntentData() {
        Intent intent = getIntent();
        userName = intent.getStringExtra("UserName");
        userEmail = intent.getStringExtra("UserEmail");
        isAllUser = intent.getBooleanExtra("IsAllUser", false);
        filename = intent.getStringExtra("FileName");
        fileId = intent.getStringExtra("FileId");
    }

    private void initView() {
        prompt = (TextView) findViewById(R.id.prompt);
        query = (Button) findViewById(R.id.query);
    }

    private void setListener() {
        query.setOnClickListener(this);
    }

    /**
     * Joins fixed lead text, the file name, a fixed connector, and then either a fixed all-users
     * phrase or userName; for example, "report.pdf" with isAllUser false ends with the value of
     * userName.
     */
    private void showData() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("将要共享 ");
        stringBuffer.append(filename);
        stringBuffer.append(" 给 ");
        if (isAllUser) {
            stringBuffer.append("所有人");
        } else {
            stringBuffer.append(userName);
        }
        prompt.setText(stringBuffer.toString());
    }

    @Override
    public void onClick(View v) {
        // getAllUser shows the loading view itself before its request and then calls
        // shareOperation with false. The single-recipient path passes true, so the loading view is
        // shown once in either flow.
        if (isAllUser) {
            getAllUser();
        } else {
            List<String> emailLists = new ArrayList<String>();
            emailLists.add(userEmail);
            shareOperation(emailLists, true);
        }
    }

    private void getAllUser() {
        // The user id is read again in the callback, and users whose id equals it are left out of
        // the share list.
        GetUsers getUsers = new GetUsers(DirectoryConfiguration.getUserId(this), null);
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        // With no directory engine, no request is made; only an error toast is shown.
        if (null != engine) {
            LoadingView.show(this, this);
            engine.invokeAsync(getUsers, 3, true,
                    new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                        @Override
                        public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean fromCache) {
                            // Marks the module-wide user list as loaded even when no usable email
                            // is found below.
                            ModuleApplication.isUserListLoaded = true;
                            ArrayList<DirectoryUser> users = ((GetUsers) invokeItem).getOutput();
                            List<String> emailLists = new ArrayList<String>();
                            if (users.size() > 0) {
                                for (DirectoryUser userItem : users) {
                                    String email = userItem.email;
                                    // An email is kept only if it is non-empty, does not belong to
                                    // the current user, and passes isEmail. Users "a@x", "a@x", ""
                                    // and the current user's own entry give the list ["a@x"],
                                    // because contains skips the duplicate.
                                    if (!TextUtils.isEmpty(email) && !userItem.id.equals(DirectoryConfiguration.getUserId(ShareQueryActivity.this)) && FormatValidation.isEmail(email)) {
                                        if (!emailLists.contains(email)) {
                                            emailLists.add(email);
                                        }
                                    }
                                }
                                // When the users returned have no usable address, or when the list
                                // is empty (the else branch), the loading view is dismissed and a
                                // not-found sound plays instead of a share.
                                if (emailLists.size() > 0) {
                                    shareOperation(emailLists, false);
                                } else {
                                    LoadingView.dismiss();
                                    playSound(R.raw.not_foud_user);
                                }
                            } else {
                                LoadingView.dismiss();
                                playSound(R.raw.not_foud_user);
                            }
                        }

                        @Override
                        public void handleStatusFailure(HttpInvokeItem invokeItem, boolean fromCache) {
                            // Only the loading view is cleared here; this override shows no toast.
                            LoadingView.dismiss();
                        }
                    });
        } else {
            showToast(R.string.operation_http_error);
        }
    }

    /**
     * The caller passes showLoading true only when no loading view is open yet. Each success and
     * failure callback dismisses the loading view before it shows a toast.
     */
    private void shareOperation(List<String> emailLists, boolean showLoading) {
        HttpEngine httpEngine = MossApplication.getMossEngine();
        if (null != httpEngine) {
            if (showLoading) {
                LoadingView.show(this, this);
            }
            // The request carries the account name, the file id from the Intent, and every email
            // in the list.
            ShareFile shareFile = new ShareFile(LoginConfiguration.getAccountName(this), fileId, emailLists);
            httpEngine.invokeAsync(shareFile, 3, true, new HttpEngineCallback() {

                @Override
                public void handleSuccess(HttpInvokeItem invokeItem, boolean fromCache) {
                    LoadingView.dismiss();
                    ShareFile.Result result = ((ShareFile) invokeItem).getOutput();
                    // Only result code 0 closes the activity; any other code shows the error toast
                    // and leaves the screen open, so the share can be retried.
                    if (result.code == 0) {
                        showToast(R.string.operation_http_success);
                        ShareQueryActivity.this.finish();
                    } else {
                        showToast(R.string.operation_http_error);
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem invokeItem, boolean fromCache) {
                    LoadingView.dismiss();
                    showToast(R.string.operation_http_error);
                }
            });
        } else {
            showToast(R.string.operation_http_error);
        }
    }

    /**
     * Any exception while creating or starting the player is printed and swallowed, so a sound
     * problem never stops the share flow.
     */
    private void playSound(int resId) {
        try {
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = MediaPlayer.create(this, resId);
            // The completion listener is empty, so the player is held until the next playSound
            // call releases it.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                }
            });
            mPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
