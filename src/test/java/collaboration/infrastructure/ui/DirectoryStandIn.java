package collaboration.infrastructure.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.common.AppConstants;
import android.common.Guid;
import android.common.Storage;
import android.common.http.HttpCacheDb;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * Test helper: the backend stand-in started for one test, and the app signed in to its made-up
 * corporation as Alex Rivera, with the directory service (and the wishing well's, for previews) on
 * the stand-in.
 */
final class DirectoryStandIn {

    static final Guid ME = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a001");
    static final Guid BEA = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a002");
    static final Guid CARL = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a003");
    static final Guid CORPORATION = Guid.parse("5f0c2a7e-3b1d-4c8e-9a61-2d4b7e8f1c30");
    static final Guid ENGINEERING = Guid.parse("5f0c2a7e-0002-4a10-8b20-00000000b001");

    final Application app = RuntimeEnvironment.getApplication();
    final StubServer server;

    DirectoryStandIn() {
        HttpCacheDb.init(app);
        Storage.initialize(app, "ioffice");
        server = StubServer.start(0);
        System.setProperty(AppConstants.SERVER_PROPERTY, server.root());
        CollaborationHeart.resetCollaborationHeart(app);
        CollaborationHeart.preInitialize(app, AppConstants.getGlobalDirectoryService(app), Guid.newGuid(), Guid.newGuid());
        DirectoryConfiguration.setAccessToken(app, "token-" + server.port());
        DirectoryConfiguration.setUserId(app, ME);
        DirectoryConfiguration.setCorporationId(app, CORPORATION);
        DirectoryConfiguration.setCorporationInfoName(app, "Northwind");
        DirectoryConfiguration.setDefaultDirectoryService(app, server.root() + "directory/");
        DirectoryConfiguration.setDefaultImageService(app, server.root() + "image/");
        DirectoryConfiguration.setDefaultWishingWellService(app, server.root() + "wishingwell/");
        CollaborationHeart.initializeCorporation(app);
        CollaborationHeart.initializeUser(app, ME);
        BOImageLoader.init(app);
        // The double-tap guards remember the last tap in a static field, against a clock that
        // starts again with each test.
        resetLastClick(com.handmark.pulltorefresh.library.internal.Utils.class);
        resetLastClick(collaboration.infrastructure.ui.andbase.AbViewUtil.class);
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

    /** A tap a second after the one before, as a person taps. */
    static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
    }

    /** Signs in as another user of the corporation. */
    void signInAs(Guid userId) {
        DirectoryConfiguration.setUserId(app, userId);
        CollaborationHeart.resetCollaborationHeart(app);
        CollaborationHeart.initializeCorporation(app);
        CollaborationHeart.initializeUser(app, userId);
    }

    void stop() {
        LoadingView.dismiss();
        server.stop();
        HttpCacheDb.close();
        System.clearProperty(AppConstants.SERVER_PROPERTY);
    }

    /** Runs the main looper until the condition holds, while the requests run on their threads. */
    static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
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

    /** The first request the stand-in received for the path, waiting for it. */
    RecordedRequest request(final String method, final String path) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(method, path) != null;
            }
        });
        return find(method, path);
    }

    RecordedRequest find(String method, String path) {
        for (RecordedRequest request : server.requests()) {
            if (request.method.equals(method) && request.path.equals("/directory/" + path)) {
                return request;
            }
        }
        return null;
    }

    /** The view showing the text, the first in the window of the activity. */
    static TextView findText(Activity activity, String text) {
        TextView found = findText(activity.getWindow().getDecorView(), text);
        if (found == null) {
            fail("no view shows " + text);
        }
        return found;
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    static String id(Guid guid) {
        return guid.toString().replace("-", "");
    }
}
