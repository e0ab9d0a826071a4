package mimeno.wishingwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.common.AppConstants;
import android.common.Guid;
import android.common.Storage;
import android.common.configuration.Configuration;
import android.common.http.HttpCacheDb;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import mimeno.common.HostApplication;
import mimeno.common.ProvideModuleAction;

import collaboration.common.emoji.Emoji;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * The signed-in state the approvals screens run in, against the backend stand-in: Alex of the
 * stand-in corporation, with its services on the stand-in. Opens the module's main page as the
 * host does, follows the screens it starts, and waits for answers on the main looper.
 */
class WishingWellSession {
    static final String ME = "5f0c2a7e00014a108b2000000000a001";
    static final String BEA = "5f0c2a7e00014a108b2000000000a002";
    static final String TRIP = "5f0c2a7e00094a108b20000000003101";
    static final String EXPENSES_OF_BEA = "5f0c2a7e00094a108b20000000003102";
    static final String REJECTED_LEAVE = "5f0c2a7e00094a108b20000000003104";

    final Application app = RuntimeEnvironment.getApplication();
    final StubServer server = StubServer.start(0);
    final WishingWellApplication module = new WishingWellApplication();
    private final String wishingWell;

    /** The host the module is created for; it offers no actions of other modules. */
    private static class Host extends HostApplication {
        Host(Context base) {
            attachBaseContext(base);
        }

        @Override
        public ArrayList<ProvideModuleAction> importModuleActionView(Guid moduleId) {
            return new ArrayList<ProvideModuleAction>();
        }
    }

    WishingWellSession() {
        String root = server.root();
        wishingWell = "/wishingwell/";
        System.setProperty(AppConstants.SERVER_PROPERTY, root);
        HttpCacheDb.init(app);
        Configuration.initialize(app);
        Storage.initialize(app, "ioffice");
        CollaborationHeart.preInitialize(app, AppConstants.getGlobalDirectoryService(app),
                Guid.parse("E839AAC0-608A-4A74-8C60-71729670F0F5"), Guid.parse("930B6E61-C1BC-47D1-A930-4E25BF3C748F"));
        CollaborationHeart.resetCollaborationHeart(app);
        DirectoryConfiguration.setAccessToken(app, "token-1");
        DirectoryConfiguration.setCorporationId(app, Guid.parse("5f0c2a7e3b1d4c8e9a612d4b7e8f1c30"));
        DirectoryConfiguration.setUserId(app, Guid.parse(ME));
        DirectoryConfiguration.setDefaultDirectoryService(app, root + "directory/");
        DirectoryConfiguration.setDefaultImageService(app, root + "image/");
        DirectoryConfiguration.setDefaultWishingWellService(app, root + "wishingwell/");
        CollaborationHeart.initializeCorporation(app);
        CollaborationHeart.initializeUser(app, Guid.parse(ME));
        BOImageLoader.init(app);
        Emoji.initialize(app);
        // The double-tap guard remembers the last tap in a static field, against a clock that
        // starts again with each test.
        try {
            Field lastClickTime = com.handmark.pulltorefresh.library.internal.Utils.class.getDeclaredField("lastClickTime");
            lastClickTime.setAccessible(true);
            lastClickTime.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void close() {
        LoadingView.dismiss();
        module.destroyModuleApplication();
        server.stop();
        HttpCacheDb.close();
        System.clearProperty(AppConstants.SERVER_PROPERTY);
    }

    /** A host screen showing the module's main page, created as the host creates a module. */
    BaseActivity openMainPage() throws Exception {
        module.onModuleCreated(new Host(app), module);
        final BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FrameLayout page = new FrameLayout(host);
        page.setId(View.generateViewId());
        host.setAbContentView(page);
        host.getSupportFragmentManager().beginTransaction().add(page.getId(), module.fragment).commitNow();
        waitForRequest("GET", "Users/" + ME + "/ParticipatedWishes", 1);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.findViewById(R.id.filter_view).getVisibility() == View.VISIBLE;
            }
        });
        return host;
    }

    /** The screen the given one started last, opened with the intent it was started with. */
    <A extends Activity> A follow(Activity from, Class<A> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the screen's answer back to the screen that started it, as the platform does. */
    void answer(Activity from, Activity started) {
        assertTrue("the screen did not finish", started.isFinishing());
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    /** Hands another module's picker's answer back to the screen that started it. */
    void answer(Activity from, Intent data) {
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), Activity.RESULT_OK, data);
        idle();
    }

    /** A person's pause before the next step. */
    static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A person's tap, a moment after the last one. */
    static void tap(View view) {
        pause();
        assertTrue("not enabled: " + view, view.isEnabled() && view.isShown());
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("the screen did not get there", condition.call());
    }

    /** The requests the stand-in received for this path of the approvals service, in order. */
    List<RecordedRequest> requests(String method, String path) {
        List<RecordedRequest> found = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : server.requests()) {
            if (request.method.equals(method) && request.path.equals(wishingWell + path)) {
                found.add(request);
            }
        }
        return found;
    }

    RecordedRequest waitForRequest(final String method, final String path, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requests(method, path).size() >= count;
            }
        });
        return requests(method, path).get(count - 1);
    }

    /** The texts the view shows, its own and those of the views inside it. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** The view showing the text, the first in the window of the activity. */
    static TextView viewWithText(Activity activity, String text) {
        TextView found = viewWithText(activity.getWindow().getDecorView(), text);
        if (found == null) {
            fail("no view shows " + text + " among " + texts(activity.getWindow().getDecorView()));
        }
        return found;
    }

    private static TextView viewWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
