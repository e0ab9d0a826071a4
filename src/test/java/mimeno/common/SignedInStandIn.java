package mimeno.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.common.AppConstants;
import android.common.Guid;
import android.common.Storage;
import android.common.http.HttpCacheDb;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mimeno.app.AppSession;
import mimeno.app.MainActivity;
import mimeno.app.action.MimeNoHeart;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * Test helper any module's screen tests can share: the backend stand-in started, the app signed
 * in to its corporation as Alex Rivera with every service the lookup names rooted on it, a module
 * opened as the host opens it, and a user's taps and waits.
 */
public class SignedInStandIn {

    public static final Guid ME = Guid.parse("5f0c2a7e00014a108b2000000000a001");
    public static final Guid BEA = Guid.parse("5f0c2a7e00014a108b2000000000a002");
    public static final Guid CARL = Guid.parse("5f0c2a7e00014a108b2000000000a003");
    public static final Guid DANA = Guid.parse("5f0c2a7e00014a108b2000000000a004");
    public static final Guid CORPORATION = Guid.parse("5f0c2a7e3b1d4c8e9a612d4b7e8f1c30");

    public final Application app = RuntimeEnvironment.getApplication();
    public final StubServer server;

    public SignedInStandIn() {
        // The double-tap guard keeps the last tap in a static field, against a clock that each
        // test starts again.
        try {
            Field lastClickTime = com.handmark.pulltorefresh.library.internal.Utils.class.getDeclaredField("lastClickTime");
            lastClickTime.setAccessible(true);
            lastClickTime.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        HttpCacheDb.init(app);
        server = StubServer.start(0);
        System.setProperty(AppConstants.SERVER_PROPERTY, server.root());
        Storage.initialize(app, "ioffice");
        CollaborationHeart.preInitialize(app, AppConstants.getGlobalDirectoryService(app),
                Guid.parse("E839AAC0-608A-4A74-8C60-71729670F0F5"), Guid.parse("930B6E61-C1BC-47D1-A930-4E25BF3C748F"));
        DirectoryConfiguration.setAccessToken(app, "token-" + server.port());
        DirectoryConfiguration.setCorporationId(app, CORPORATION);
        DirectoryConfiguration.setUserId(app, ME);
        String root = server.root();
        DirectoryConfiguration.setDefaultDirectoryService(app, root + "directory/");
        DirectoryConfiguration.setDefaultImageService(app, root + "image/");
        DirectoryConfiguration.setDefaultAudioService(app, root + "audio/");
        DirectoryConfiguration.setDefaultTaskForceService(app, root + "taskforce/");
        DirectoryConfiguration.setDefaultCalendarGridService(app, root + "calendargrid/");
        DirectoryConfiguration.setDefaultConchShellService(app, root + "conchshell/");
        CollaborationHeart.resetCollaborationHeart(app);
        CollaborationHeart.initializeCorporation(app);
        CollaborationHeart.initializeUser(app, ME);
        BOImageLoader.init(app);
    }

    public void stop() {
        if (session != null) {
            session.close();
            return;
        }
        LoadingView.dismiss();
        server.stop();
        HttpCacheDb.close();
        System.clearProperty(AppConstants.SERVER_PROPERTY);
    }

    private AppSession session;

    /** Signs in through the app's own lookup and sign-in screens; the main screen shows. */
    public MainActivity signIn() {
        session = new AppSession(server);
        return session.signIn();
    }

    /**
     * Signs in through the app's own lookup and sign-in screens and opens the module's main screen
     * from the main screen's drawer, as a person does.
     */
    public BaseActivity open(ModuleApplication module) {
        session = new AppSession(server);
        // a user who chose Office 365 signs in on its page
        MainActivity main = LoginConfiguration.isO365Login(app) ? session.signInWithOffice365() : session.signIn();
        for (ModuleApplication signedIn : MimeNoHeart.moduleApplications) {
            if (signedIn.getClass() == module.getClass()) {
                session.openModule(signedIn.appId);
                return main;
            }
        }
        throw new AssertionError("the app profile has no " + module.getClass().getSimpleName());
    }

    /** Runs the main looper, where answers arrive, until the condition holds. */
    public static void await(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A user's tap, a moment after the last one. */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("not clickable: " + view, view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the activity started last, started as the platform would. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Hands a started screen's answer back to the screen that started it for a result. */
    public static void answer(Activity from, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", started);
        shadowOf(from).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view showing the text in the activity's window, or null. */
    public static TextView findText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    public static TextView findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The requests the stand-in received with the method and path, oldest first. */
    public List<RecordedRequest> requests(String method, String path) {
        List<RecordedRequest> found = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : server.requests()) {
            if (request.method.equals(method) && request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Waits for the first request with the method and path. */
    public RecordedRequest request(final String method, final String path) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !requests(method, path).isEmpty();
            }
        });
        return requests(method, path).get(0);
    }
}
