package mimeno.app;

import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.concurrent.Callable;

import mimeno.common.SignedInStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest {

    private static final String ACCOUNTS = "/directory/Corporations/5f0c2a7e3b1d4c8e9a612d4b7e8f1c30/Accounts/";

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aForgottenPasswordIsResetWithTheCodeTextedToTheAccount() {
        AppSession session = new AppSession();
        try {
            session.server.answer("GET", "/globalbo/SignUpApi/AccountTypes/10/AccountStatus",
                    "{\"Code\":0,\"SignUpAccountStatus\":4,\"IsSharedDomain\":false}");
            LoginActivity login = session.startSignedOut();
            LoginFragment password = session.lookUp(login, "13800138000");
            AppSession.click(password.getView().findViewById(R.id.forget_pass));
            final PhoneForgetPasswordActivity screen = AppSession.follow(login, PhoneForgetPasswordActivity.class);

            final Button send = (Button) screen.findViewById(R.id.send_verification);
            AppSession.click(send);
            RecordedRequest reset = request(session, "POST", ACCOUNTS + "10/ResetPassword");
            assertEquals("accountName=13800138000", reset.query);
            AppSession.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return send.getText().toString().startsWith("Send again");
                }
            });

            type(screen, R.id.reset_verification, "482913");
            AppSession.click(screen.findViewById(R.id.commit));
            assertTrue(request(session, "POST", ACCOUNTS + "10/VerifyVerificationCode").body.contains("\"VerificationCode\":\"482913\""));
            AppSession.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return screen.findViewById(R.id.reset_password_ll).getVisibility() == View.VISIBLE;
                }
            });

            type(screen, R.id.new_password, "harbor2024");
            type(screen, R.id.reset_password, "harbor2024");
            AppSession.click(screen.findViewById(R.id.commit));
            String body = request(session, "POST", ACCOUNTS + "10/ChangePasswordByVerificationCode").body;
            assertTrue(body, body.contains("\"NewPassword\":\"harbor2024\"") && body.contains("\"VerificationCode\":\"482913\""));
            AppSession.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return screen.isFinishing();
                }
            });
        } finally {
            session.close();
        }
    }

    @Test
    public void theSignedInUserChangesThePasswordFromTheSettings() {
        AppSession session = new AppSession();
        try {
            MainActivity main = session.signIn();
            final ChangePasswordActivity screen = SettingsPage.follow(main, R.id.change_password, ChangePasswordActivity.class);

            type(screen, R.id.change_password_old, "Northwind-2025");
            type(screen, R.id.change_password_new, "harbor2024");
            type(screen, R.id.change_password_confirm, "harbor2024");
            AppSession.click(screen.findViewById(R.id.change_password_commit));

            RecordedRequest change = request(session, "POST", ACCOUNTS + "1/ChangePassword");
            assertEquals("accountName=alex.rivera%40example.com", change.query);
            assertTrue(change.body, change.body.contains("\"OldPassword\":\"Northwind-2025\"") && change.body.contains("\"NewPassword\":\"harbor2024\""));
            AppSession.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return screen.isFinishing();
                }
            });
            assertEquals("harbor2024", LoginConfiguration.getPassword(session.app));
        } finally {
            session.close();
        }
    }

    private static RecordedRequest request(final AppSession session, final String method, final String path) {
        AppSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !session.requests(method, path).isEmpty();
            }
        });
        return session.requests(method, path).get(0);
    }

    @Test
    public void aNewPasswordTooShortOrTypedTwoWaysIsRefusedBeforeAnythingIsSent() {
        SignedInStandIn standIn = new SignedInStandIn();
        try {
            refusals(standIn);
        } finally {
            standIn.stop();
        }
    }

    private void refusals(SignedInStandIn standIn) {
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
