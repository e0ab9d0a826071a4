package mimeno.app;

import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.follow;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
public class RegistrationTest {

    private static final String SIGN_UP = "/globalbo/SignUpApi/";
    private static final String ACCOUNT = "5f0c2a7e00114a108b2000000000f001";

    private SignedInStandIn standIn;

    @Before
    public void setUp() {
        standIn = new SignedInStandIn();
        LoginConfiguration.setAccountName(standIn.app, "");
        LoginConfiguration.setAccountType(standIn.app, LoginConfiguration.NO_ACCOUNT_TYPE);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** The lookup screen's "register by phone", with the number typed there. */
    private RegisterPhoneActivity openPhoneRegistration(String phone) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_account_name)).setText(phone);
        tap(login.findViewById(R.id.phone_register));
        return follow(login, RegisterPhoneActivity.class);
    }

    private static void type(RegisterPhoneActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aNewUserRegistersWithAMobileNumberAndATextedCode() {
        final RegisterPhoneActivity screen = openPhoneRegistration("13900139005");
        assertEquals("13900139005", ((EditText) screen.findViewById(R.id.register_phone)).getText().toString());

        tap(screen.findViewById(R.id.send_verification));
        assertEquals("accountName=13900139005&needCorrectMailAddress=false",
                standIn.request("GET", SIGN_UP + "AccountTypes/10/AccountStatus").query);
        assertEquals("phoneNumber=13900139005&signUpAccountId=" + ACCOUNT,
                standIn.request("POST", SIGN_UP + "PhoneNumber/VerificationCode/Send").query);

        type(screen, R.id.register_verification, "204816");
        tap(screen.findViewById(R.id.register_email_commit));
        assertEquals("signUpAccountId=" + ACCOUNT + "&verificationCode=204816",
                standIn.request("POST", SIGN_UP + "PhoneNumber/VerificationCode/Verify").query);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.password_ll).getVisibility() == View.VISIBLE;
            }
        });

        type(screen, R.id.register_name, "Erin Vance");
        type(screen, R.id.register_password, "lantern77");
        tap(screen.findViewById(R.id.register_email_commit));
        String body = standIn.request("POST", SIGN_UP + "SignUpAccounts/" + ACCOUNT + "/Update").body;
        assertTrue(body, body.contains("\"VerificationCode\":\"204816\"") && body.contains("\"AccountType\":10")
                && body.contains("\"AccountName\":\"13900139005\"") && body.contains("\"UserName\":\"Erin Vance\"")
                && body.contains("\"AccountPassword\":\"lantern77\""));

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        Intent success = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegisterPhoneSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("13900139005", success.getStringExtra("accountName"));
        assertEquals("13900139005", LoginConfiguration.getAccountName(standIn.app));
    }

    @Test
    public void aMistypedMobileNumberIsCaughtBeforeAnyCodeIsSent() {
        RegisterPhoneActivity screen = openPhoneRegistration("");
        type(screen, R.id.register_phone, "1390013");
        Button send = (Button) screen.findViewById(R.id.send_verification);
        tap(send);

        assertEquals(screen.getString(R.string.register_phone_format_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(standIn.server.requests().isEmpty());
    }
}
