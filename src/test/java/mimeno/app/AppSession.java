package mimeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.common.AppConstants;
import android.common.Guid;
import android.common.http.HttpCacheDb;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import mimeno.app.action.MimeNoHeart;
import mimeno.common.ModuleApplication;
import mimeno.common.ModuleMenuView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * The app as the platform runs it, against the backend stand-in: MainApplication was created by
 * the platform; the screens are started from StartActivity and followed by the intents they start.
 * Signing in goes through the app's own lookup and sign-in screens, as Alex Rivera of the stand-in
 * corporation (alex.rivera@example.com).
 */
public class AppSession {
    public static final String ACCOUNT = "alex.rivera@example.com";
    public static final String CORPORATION = "5f0c2a7e3b1d4c8e9a612d4b7e8f1c30";

    public final Application app = RuntimeEnvironment.getApplication();
    public final StubServer server;
    /** The main screen the start opened; the sign-in brings its intents back to it. */
    public ActivityController<MainActivity> main;

    public AppSession() {
        this(StubServer.start(0));
    }

    /** The app against a stand-in already started. */
    public AppSession(StubServer server) {
        this.server = server;
        System.setProperty(AppConstants.SERVER_PROPERTY, server.root());
        // The WeChat service the WeChat engine calls is played by the stand-in as well.
        CollaborationHeart.wechatUrl = server.root() + "sns/";
        CollaborationHeart.resetCollaborationHeart(app);
        MainApplication.resetHttpEngines();
        resetLastClick(com.handmark.pulltorefresh.library.internal.Utils.class);
        resetLastClick(collaboration.infrastructure.ui.andbase.AbViewUtil.class);
    }

    /** Leaves no module, page or loading dialog of this run to the next one. */
    public void close() {
        if (MimeNoHeart.moduleApplications != null) {
            for (ModuleApplication module : MimeNoHeart.moduleApplications) {
                module.destroyModuleApplication();
            }
            MimeNoHeart.moduleApplications = null;
        }
        LoadingView.dismiss();
        server.stop();
        HttpCacheDb.close();
        System.clearProperty(AppConstants.SERVER_PROPERTY);
    }

    /** StartActivity as the launcher starts it, after the first-run guide has been seen. */
    public LoginActivity startSignedOut() {
        app.getSharedPreferences("ioffice_introduction", 0).edit().putString("key_introduction", "YES").commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        main = followController(start, MainActivity.class);
        return follow(main.get(), LoginActivity.class);
    }

    /** The lookup screen: the account typed and Next tapped, until the password screen shows. */
    public LoginFragment lookUp(LoginActivity login, String account) {
        View lookup = fragment(login, "Lookup").getView();
        ((EditText) lookup.findViewById(R.id.input_account_name)).setText(account);
        click(lookup.findViewById(R.id.go_next));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment(login, "Login") != null && fragment(login, "Login").getView() != null;
            }
        });
        return (LoginFragment) fragment(login, "Login");
    }

    /** The password typed and Sign in tapped on the password screen. */
    public void enterPassword(LoginActivity login, String password) {
        View screen = fragment(login, "Login").getView();
        ((EditText) screen.findViewById(R.id.input_password)).setText(password);
        click(screen.findViewById(R.id.sign_in_button));
    }

    /** Signed in through the start, lookup and password screens; the main screen shows the modules. */
    public MainActivity signIn() {
        LoginActivity login = startSignedOut();
        lookUp(login, ACCOUNT);
        enterPassword(login, "Northwind-2025");
        return backToMain(login);
    }

    /**
     * Signed in with Office 365 from the start: the lookup's other ways, the Office 365 page, which
     * sends its browser to the redirect with an authorization code once the user signs in there.
     */
    public MainActivity signInWithOffice365() {
        boolean chosenBefore = LoginConfiguration.isO365Login(app);
        LoginActivity login = startSignedOut();
        View lookup = fragment(login, "Lookup").getView();
        if (!chosenBefore) {
            // once chosen, the lookup opens the Office 365 page by itself
            click(lookup.findViewById(R.id.open_other));
            click(lookup.findViewById(R.id.o365_global));
        }
        Intent pageIntent = waitForStarted(login, O365WebLoginActivity.class);
        O365WebLoginActivity page = Robolectric.buildActivity(O365WebLoginActivity.class, pageIntent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.o365_web);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://o365.login-redirect.example/?code=AUTH-CODE-7&session_state=42");
        shadowOf(login).receiveResult(pageIntent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        return backToMain(login);
    }

    /** The main screen, brought back by the intent the sign-in screen started it with. */
    public MainActivity backToMain(Activity from) {
        final Intent intent = waitForStarted(from, MainActivity.class);
        main.newIntent(intent);
        idle();
        return main.get();
    }

    /**
     * Signed in as the program signs in, the module's main screen opened from the main screen's
     * drawer; its page is given back.
     */
    @SuppressWarnings("unchecked")
    public <F extends Fragment> F openModule(Guid appId) {
        MainActivity screen = main != null && MimeNoHeart.moduleApplications != null ? main.get() : signIn();
        ModuleApplication module = MimeNoHeart.getModuleApplication(appId);
        click(drawerRow(screen, module));
        return (F) fragment(screen, appId.toString());
    }

    /** The drawer row of the module's first menu: the rows follow the modules and their menus. */
    public static View drawerRow(MainActivity screen, ModuleApplication wanted) {
        ViewGroup drawer = (ViewGroup) screen.findViewById(R.id.drawer_menu);
        int row = 0;
        for (ModuleApplication module : MimeNoHeart.moduleApplications) {
            if (module == wanted) {
                return drawer.getChildAt(row);
            }
            for (ModuleMenuView menu : module.getModuleMenuViews()) {
                row += 1 + (menu.subMenus == null ? 0 : menu.subMenus.size());
            }
        }
        throw new AssertionError("no drawer row of " + wanted.title);
    }

    public static Fragment fragment(FragmentActivity activity, String tag) {
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The next screen the activity starts, waiting for it, opened with its intent. */
    public static <A extends Activity> A follow(Activity from, Class<A> screen) {
        return followController(from, screen).get();
    }

    public static <A extends Activity> ActivityController<A> followController(Activity from, Class<A> screen) {
        Intent intent = waitForStarted(from, screen);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    public static Intent waitForStarted(final Activity from, Class<?> screen) {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Runs the main looper, and the time the screens wait, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap a second after the one before, as a person taps. */
    public static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.performClick());
        idle();
    }

    /**
     * The notice that the module's licence has expired, which the licence stand-in's refusal
     * brings up over the screen, waiting for it.
     */
    public static AlertDialog expiryNotice(Activity screen) {
        final String expired = screen.getString(R.string.dialog_utility_expired);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
                return notice != null && notice.isShowing() && expired.contentEquals(shadowOf(notice).getMessage());
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The screen refused by the licence: the expiry notice stays through the back key, and its
     * OK closes the screen. A person gets no further, nor does a test.
     */
    public static void refusedAsExpired(Activity screen) {
        AlertDialog notice = expiryNotice(screen);
        notice.onBackPressed();
        assertTrue(notice.isShowing());
        assertFalse(screen.isFinishing());
        click(notice.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(screen.isFinishing());
    }

    /** The requests the stand-in received for the path, without its query. */
    public List<RecordedRequest> requests(String method, String path) {
        List<RecordedRequest> found = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : server.requests()) {
            if (request.method.equals(method) && request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The texts the view shows, its own and those of the visible views inside it. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof WebView) {
            texts.add("[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void resetLastClick(Class<?> guard) {
        try {
            Field field = guard.getDeclaredField("lastClickTime");
            field.setAccessible(true);
            field.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
