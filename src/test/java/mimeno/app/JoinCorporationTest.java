package mimeno.app;

import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.findText;
import static mimeno.common.SignedInStandIn.follow;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.concurrent.Callable;

import mimeno.common.SignedInStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JoinCorporationTest {

    private static final String SIGN_UP = "/globalbo/SignUpApi/";
    private static final String HARBOR = "5f0c2a7e00134a108b2000000000c101";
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

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aNewUserJoinsTheCorporationWhoseQrCodeTheyScan() {
        shadowOf(standIn.app).grantPermissions(Manifest.permission.CAMERA);
        // the phone is on silent: the scanner only vibrates
        ((AudioManager) standIn.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login.findViewById(R.id.scan_qr));
        AddCompanyCaptureActivity scanner = follow(login, AddCompanyCaptureActivity.class);

        scanner.onScanQRCodeSuccess("http://qr.corp.example?a=SignUp&cId=" + HARBOR);
        standIn.request("GET", "/globalbo/Corporations/" + HARBOR);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(scanner).peekNextStartedActivity() != null;
            }
        });
        CaptureCompanyActivity corporation = follow(scanner, CaptureCompanyActivity.class);
        assertEquals("Harbor Works", ((TextView) corporation.findViewById(R.id.company_name)).getText().toString());

        tap(corporation.findViewById(R.id.phone_register));
        final RegisterPhoneActivity register = follow(corporation, RegisterPhoneActivity.class);
        type(register, R.id.register_phone, "13900139005");
        tap(register.findViewById(R.id.send_verification));
        standIn.request("POST", SIGN_UP + "PhoneNumber/VerificationCode/Send");
        type(register, R.id.register_verification, "204816");
        tap(register.findViewById(R.id.register_email_commit));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return register.findViewById(R.id.password_ll).getVisibility() == View.VISIBLE;
            }
        });
        type(register, R.id.register_name, "Erin Vance");
        type(register, R.id.register_password, "lantern77");
        tap(register.findViewById(R.id.register_email_commit));

        String body = standIn.request("POST", SIGN_UP + "SignUpAccounts/" + ACCOUNT + "/Update").body;
        assertTrue(body, body.contains("\"CorporationName\":\"Harbor Works\"") && body.contains("\"CorporationId\":\"" + HARBOR + "\""));
        assertEquals("signUpAccountId=" + ACCOUNT, standIn.request("POST", SIGN_UP + "Corporations/" + HARBOR + "/Join").query);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return register.isFinishing();
            }
        });
        Intent success = shadowOf(register).getNextStartedActivity();
        assertEquals(RegisterPhoneSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertTrue(success.getBooleanExtra("isJoinCompany", false));
    }

    @Test
    public void aCorporationFoundByNameIsJoinedWithABusinessCard() {
        CardReaderScanActivity card = Robolectric.buildActivity(CardReaderScanActivity.class).setup().get();
        tap(card.findViewById(R.id.card_reader_corporation));
        ShadowActivity.IntentForResult findIntent = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(FindCorporationActivity.class.getName(), findIntent.intent.getComponent().getClassName());
        final FindCorporationActivity find = Robolectric.buildActivity(FindCorporationActivity.class, findIntent.intent).setup().get();

        type(find, R.id.card_reader_search_corporation_et, "Harbor");
        tap(find.findViewById(R.id.card_reader_search_corporation_btn));
        assertEquals("nameOrAlias=Harbor", standIn.request("GET", "/globalbo/Corporations/Search").query);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(find, "Harbor Freight Lines") != null;
            }
        });
        ListView list = (ListView) find.findViewById(R.id.card_reader_corporation_lv);
        View harbor = (View) findText(find, "Harbor Works").getParent();
        list.performItemClick(harbor, list.getPositionForView(harbor), 0);
        assertTrue(find.isFinishing());
        shadowOf(card).receiveResult(findIntent.intent, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());

        assertEquals("Harbor Works", ((TextView) card.findViewById(R.id.card_reader_corporation)).getText().toString());
        type(card, R.id.card_reader_name, "Erin Vance");
        type(card, R.id.card_reader_mobile, "13900139005");
        type(card, R.id.card_reader_password, "lantern77");
        tap(card.findViewById(R.id.card_reader_commit));

        String body = standIn.request("POST", SIGN_UP + "SignUpAccounts/Create").body;
        assertTrue(body, body.contains("\"JoiningCorporationId\":\"" + HARBOR + "\"") && body.contains("\"UserName\":\"Erin Vance\"")
                && body.contains("\"AccountName\":\"13900139005\"") && body.contains("\"CorporationName\":\"Harbor Works\""));
    }

    @Test
    public void aSearchAnsweredAfterTheListWasLeftIsDropped() {
        ActivityController<FindCorporationActivity> find = Robolectric.buildActivity(FindCorporationActivity.class).setup();
        type(find.get(), R.id.card_reader_search_corporation_et, "Harbor");
        find.get().findViewById(R.id.card_reader_search_corporation_btn).performClick();
        find.pause().stop().destroy();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !LoadingView.isShow();
            }
        });
    }

    @Test
    public void aRequestWaitingForApprovalIsWithdrawnToJoinAnotherCorporation() {
        standIn.server.answer("GET", SIGN_UP + "AccountTypes/10/AccountStatus", "{\"Code\":0,\"SignUpAccountId\":\"" + ACCOUNT
                + "\",\"SignUpAccountStatus\":3,\"IsSharedDomain\":false,\"Corporation\":{\"Name\":\"Harbor Works\"}}");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_account_name, "13900139005");
        tap(login.findViewById(R.id.go_next));
        standIn.request("GET", SIGN_UP + "AccountTypes/10/AccountStatus");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });

        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        standIn.request("POST", SIGN_UP + "SignUpAccounts/" + ACCOUNT + "/ChangeCorporation");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.getString(R.string.change_corporation_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
