package collaboration.infrastructure.ui;

import android.common.Guid;
import android.common.SystemUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.contacts.db.model.Contact;
import collaboration.infrastructure.ui.contacts.invokeitems.Invite;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

/**
 * A phone contact ("Contact") that is not a colleague: its name, position, numbers and emails, a
 * tap on a number dials it, and a contact without an account yet (relationship 0) can be invited.
 */
public class NativeUserDetailActivity extends BaseActivity {

    private Contact contact;
    private Button inviteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_native_user_detail);
        contact = getIntent().getParcelableExtra("Contact");

        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.native_user_detail_title);
        titleBar.setLogo(R.drawable.btn_iface_selector);
        titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_iface_bg));
        titleBar.clearRightView();
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView avatar = (ImageView) findViewById(R.id.native_user_avatar);
        if (TextUtils.isEmpty(contact.getAvatarUri())) {
            avatar.setImageResource(R.drawable.default_avatar);
        } else {
            BOImageLoader.getInstance().DisplayImageCircle(contact.getAvatarUri(), avatar, R.drawable.default_avatar);
        }
        ((TextView) findViewById(R.id.native_user_name)).setText(contact.getCName());
        ((TextView) findViewById(R.id.native_user_position)).setText(contact.getPosition());

        LinearLayout numbers = (LinearLayout) findViewById(R.id.native_user_numbers);
        addRows(numbers, contact.getMobiles(), true);
        addRows(numbers, contact.getPhones(), true);
        addRows(numbers, contact.getEmails(), false);

        inviteButton = (Button) findViewById(R.id.native_user_invite);
        boolean canInvite = contact.getRelationship() != null && contact.getRelationship() == 0
                && !TextUtils.isEmpty(contact.getNewUserId());
        inviteButton.setVisibility(canInvite ? View.VISIBLE : View.GONE);
        showInvited(contact.getIsInvited());
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invite();
            }
        });
    }

    /**
     * One row per ';'-separated value; a number dials, an email opens mail.
     */
    private void addRows(LinearLayout parent, String values, final boolean isNumber) {
        if (TextUtils.isEmpty(values)) {
            return;
        }
        for (final String value : values.split(";")) {
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            View row = getLayoutInflater().inflate(R.layout.native_user_detail_item, parent, false);
            ((TextView) row.findViewById(R.id.text)).setText(value);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = isNumber ? SystemUtility.createDialIntent(value)
                            : SystemUtility.createSendEmailIntent(value, "");
                    startActivity(intent);
                }
            });
            parent.addView(row);
        }
    }

    private void showInvited(boolean invited) {
        inviteButton.setEnabled(!invited);
        inviteButton.setText(invited ? R.string.directory_fragment_have_been_invited : R.string.directory_fragment_invite);
    }

    private void invite() {
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine == null) {
            showToast(R.string.operation_http_error);
            return;
        }
        Invite invite = new Invite(DirectoryConfiguration.getUserId(this), Guid.parse(contact.getNewUserId()));
        engine.invokeAsync(invite, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                Invite.Result result = ((Invite) item).getOutput();
                if (result != null && result.code == 0) {
                    contact.setIsInvited(true);
                    showInvited(true);
                } else {
                    showToast(R.string.operation_http_error);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                showToast(R.string.operation_http_error);
            }
        });
    }
}
