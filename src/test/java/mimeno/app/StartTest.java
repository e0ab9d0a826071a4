package mimeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the first-run guide, then the main screen, which hands a signed-out user to the
 * corporation lookup; the lookup itself, and a mistake it catches before asking the service.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
    public void theFirstRunGuideThenTheMainScreen() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        StartWebViewActivity guide = AppSession.follow(start, StartWebViewActivity.class);
        WebView page = (WebView) guide.findViewById(R.id.webView);
        assertEquals("file:///android_asset/html/guideindex.html", shadowOf(page).getLastLoadedUrl());
        InputStream asset = session.app.getAssets().open("html/guideindex.html");
        String html = new Scanner(asset, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        assertTrue(html.contains("href=\"go_home\""));

        // the guide page's last link ends the guide
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/html/go_home"));
        assertTrue(guide.isFinishing());
        session.main = AppSession.followController(guide, MainActivity.class);
        LoginActivity login = AppSession.follow(session.main.get(), LoginActivity.class);
        assertNotNull(AppSession.fragment(login, "Lookup").getView());

        // the next start goes straight to the main screen
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lookUpTheCorporation() {
        LoginActivity login = session.startSignedOut();
        final LoginFragment password = session.lookUp(login, AppSession.ACCOUNT);

        String corporation = "/directory/Corporations/" + AppSession.CORPORATION;
        assertEquals(1, session.requests("GET", "/globaldirectory/Accounts/Detect").size());
        assertEquals(1, session.requests("GET", "/globalbo/SignUpApi/AccountTypes/1/AccountStatus").size());
        assertEquals("accountName=alex.rivera%40example.com&needCorrectMailAddress=false",
                session.requests("GET", "/globalbo/SignUpApi/AccountTypes/1/AccountStatus").get(0).query);
        assertEquals("accountName=alex.rivera%40example.com&accountType=1",
                session.requests("GET", "/globaldirectory/CorporationServices/Lookup").get(0).query);
        assertEquals(1, session.requests("GET", corporation).size());
        assertEquals(1, session.requests("POST", corporation + "/Apps/e839aac0608a4a748c6071729670f0f5/Install").size());
        assertEquals("Northwind", DirectoryConfiguration.getCorporationInfoName(session.app));
        assertEquals(session.server.root() + "directory/", DirectoryConfiguration.getDefaultDirectoryService(session.app));

        // the password screen shows whose account it is
        AppSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppSession.texts(password.getView()).contains("Alex Rivera");
            }
        });
    }

    @Test
    public void anAccountThatIsNeitherEmailNorMobileIsNotLookedUp() {
        LoginActivity login = session.startSignedOut();
        View lookup = AppSession.fragment(login, "Lookup").getView();
        ((EditText) lookup.findViewById(R.id.input_account_name)).setText("alex rivera");
        AppSession.click(lookup.findViewById(R.id.go_next));

        assertEquals(login.getString(R.string.account_name_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(session.server.requests().isEmpty());
        assertNotNull(AppSession.fragment(login, "Lookup"));
    }
}
