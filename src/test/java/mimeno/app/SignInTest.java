package mimeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import mimeno.app.action.MimeNoHeart;
import mimeno.common.ModuleApplication;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.DirectoryFragment;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.RecordedRequest;

/**
 * Signing in with a password: the main screen then shows the modules of the app profile; a wrong
 * password is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private AppSession session;

    @Before
    public void setUp() {
        session = new AppSession();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void signInShowsTheModulesOfTheAppProfile() {
        MainActivity main = session.signIn();

        RecordedRequest signIn = session.requests("POST",
                "/directory/Corporations/" + AppSession.CORPORATION + "/Accounts/1/SignIn").get(0);
        assertTrue(signIn.body.contains("\"Password\":\"Northwind-2025\""));
        assertEquals("token-of-alex", DirectoryConfiguration.getAccessToken(session.app));

        // the profile's modules in its order, each the module registered for its id; the files
        // module comes with an Office 365 sign-in only
        List<String> ids = new ArrayList<String>();
        for (ModuleApplication module : MimeNoHeart.moduleApplications) {
            ids.add(module.appId.toString());
        }
        assertEquals(Arrays.asList("b0dba916e3d24ce3935005458e76c7d8", "4c553c91c6ff4195a3920a475c4764fb",
                "29a6a8a4388443f1b855106309000b43", "19f9bb7ae2354d8ab9d73b1c3d33ba13", "90b7e5311b104c06a77c92e73a9a8bbf",
                "55560ff264884d89b7fd6641fba88d7f", "53b30cb206a643d69dfd987322074bc6", "ea27e68513fd40c0b2ff1229f4a854b6",
                "5d1a6c3e7b284f0a9c413e8d2b6f0a17", "8587abed0fdc4096bd806b2675ba6b8b", "e96f01a403484c279707918297e92c96",
                "814c99fa35b74327804c9da45ea61ac7", "ac62f06e7c6245a3b4cc95e6349a8b8e", "74f1f8372d6547a1b1cddf10ec43fa01"), ids);

        // the drawer lists them, none on trial, then the settings; the first one shows
        List<String> drawer = AppSession.texts(main.findViewById(R.id.drawer_menu));
        assertTrue(drawer.contains("Canteen"));
        assertFalse(drawer.toString(), drawer.toString().contains("day"));
        assertEquals(main.getString(R.string.sliding_setting), drawer.get(drawer.size() - 1));
        Fragment page = AppSession.fragment(main, DirectoryApplication.directoryAppId.toString());
        assertTrue(page instanceof DirectoryFragment);
        assertTrue(page.isVisible());

        // the licence check: the reminder tells that the corporation's subscription has expired
        AppSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        List<String> reminder = AppSession.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(reminder.toString(), reminder.contains(main.getString(R.string.license_reminder_title)));
        assertTrue(reminder.toString(), reminder.contains(
                "The subscription MimeNo Business expired on 2025/05/01. Renew it to create again."));
    }

    @Test
    public void signInGoesOnWhenThePreferencesDoNotLoad() {
        session.server.answer("GET", "/directory/Users/5f0c2a7e00014a108b2000000000a001/Preferences", "unavailable");
        MainActivity main = session.signIn();

        assertEquals(14, MimeNoHeart.moduleApplications.size());
        assertTrue(AppSession.fragment(main, DirectoryApplication.directoryAppId.toString()).isVisible());
    }

    @Test
    public void thePasswordScreenIsGivenTheUserLookedUp() {
        LoginFragment password = session.lookUp(session.startSignedOut(), AppSession.ACCOUNT);

        DirectoryUser user = (DirectoryUser) password.getArguments().getSerializable("DirectoryUser");
        assertEquals("Alex Rivera", user.name);
    }

    @Test
    public void aSignInLinkOpenedOnTheRunningScreenLooksUpAtOnce() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mimeno://app/login"))).resume();
        AppSession.idle();

        // the lookup starts by itself, and asks for the account name not typed yet
        assertEquals(login.get().getString(R.string.account_name_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        session.server.answer("POST", "/directory/Corporations/" + AppSession.CORPORATION + "/Accounts/1/SignIn",
                "{\"Code\": -2, \"Description\": \"The password does not match\"}");
        final LoginActivity login = session.startSignedOut();
        session.lookUp(login, AppSession.ACCOUNT);
        session.enterPassword(login, "northwind");

        AppSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.getString(R.string.sign_in_failed2).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertTrue(AppSession.fragment(login, "Login").isVisible());
        assertEquals("", LoginConfiguration.getPassword(session.app));
        assertNull(MimeNoHeart.moduleApplications);
        assertEquals("", DirectoryConfiguration.getAccessToken(session.app));
    }
}
