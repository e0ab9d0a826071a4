package mimeno.app;

import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.concurrent.Callable;

import mimeno.common.SignedInStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest {

    private static final String ACCOUNTS = "/directory/Corporations/5f0c2a7e3b1d4c8e9a612d4b7e8f1c30/Accounts/";

    private SignedInStandIn standIn;

    @Before
    public void setUp() {
        standIn = new SignedInStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aForgottenPasswordIsResetWithTheCodeTextedToTheAccount() {
        LoginConfiguration.setAccountType(standIn.app, 10);
        LoginConfiguration.setAccountName(standIn.app, "13800138000");
        final PhoneForgetPasswordActivity screen = Robolectric.buildActivity(PhoneForgetPasswordActivity.class).setup().get();

        final Button send = (Button) screen.findViewById(R.id.send_verification);
        tap(send);
        RecordedRequest reset = standIn.request("POST", ACCOUNTS + "10/ResetPassword");
        assertEquals("accountName=13800138000", reset.query);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return send.getText().toString().startsWith("Send again");
            }
        });

        type(screen, R.id.reset_verification, "482913");
        tap(screen.findViewById(R.id.commit));
        assertTrue(standIn.request("POST", ACCOUNTS + "10/VerifyVerificationCode").body.contains("\"VerificationCode\":\"482913\""));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.reset_password_ll).getVisibility() == View.VISIBLE;
            }
        });

        type(screen, R.id.new_password, "harbor2024");
        type(screen, R.id.reset_password, "harbor2024");
        tap(screen.findViewById(R.id.commit));
        String body = standIn.request("POST", ACCOUNTS + "10/ChangePasswordByVerificationCode").body;
        assertTrue(body, body.contains("\"NewPassword\":\"harbor2024\"") && body.contains("\"VerificationCode\":\"482913\""));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    @Test
    public void theSignedInUserChangesThePassword() {
        LoginConfiguration.setAccountType(standIn.app, 1);
        LoginConfiguration.setAccountName(standIn.app, "alex.rivera@example.com");
        LoginConfiguration.setPassword(standIn.app, "tide2023");
        final ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        type(screen, R.id.change_password_old, "tide2023");
        type(screen, R.id.change_password_new, "harbor2024");
        type(screen, R.id.change_password_confirm, "harbor2024");
        tap(screen.findViewById(R.id.change_password_commit));

        RecordedRequest change = standIn.request("POST", ACCOUNTS + "1/ChangePassword");
        assertEquals("accountName=alex.rivera%40example.com", change.query);
        assertTrue(change.body, change.body.contains("\"OldPassword\":\"tide2023\"") && change.body.contains("\"NewPassword\":\"harbor2024\""));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals("harbor2024", LoginConfiguration.getPassword(standIn.app));
    }

    @Test
    public void aNewPasswordTooShortOrTypedTwoWaysIsRefusedBeforeAnythingIsSent() {
        LoginConfiguration.setAccountType(standIn.app, 1);
        LoginConfiguration.setAccountName(standIn.app, "alex.rivera@example.com");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(screen, R.id.change_password_old, "tide2023");

        type(screen, R.id.change_password_new, "h4rb");
        type(screen, R.id.change_password_confirm, "h4rb");
        tap(screen.findViewById(R.id.change_password_commit));
        assertEquals(screen.getString(R.string.register_password_length), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.change_password_new, "harbor2024");
        type(screen, R.id.change_password_confirm, "harbor2025");
        tap(screen.findViewById(R.id.change_password_commit));
        assertEquals(screen.getString(R.string.password_not_same), ShadowToast.getTextOfLatestToast());

        assertTrue(standIn.requests("POST", ACCOUNTS + "1/ChangePassword").isEmpty());
    }
}
