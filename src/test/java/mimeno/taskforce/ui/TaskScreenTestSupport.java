package mimeno.taskforce.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.common.Storage;
import android.common.http.HttpCacheDb;
import android.content.Context;
import android.os.Looper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Signs the stand-in's user in as the program does after its lookup, with every service root on
 * the stand-in server, and waits for answers on the main looper.
 */
class TaskScreenTestSupport {
    static final Guid ME = Guid.parse("5f0c2a7e00014a108b2000000000a001");
    static final Guid CORPORATION = Guid.parse("5f0c2a7e3b1d4c8e9a612d4b7e8f1c30");

    final StubServer server;
    final Context context;

    TaskScreenTestSupport() {
        context = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        HttpCacheDb.init(context);
        Storage.initialize(context, "ioffice");
        CollaborationHeart.preInitialize(context, server.root() + "globaldirectory/", Guid.newGuid(), Guid.newGuid());
        DirectoryConfiguration.setCorporationId(context, CORPORATION);
        DirectoryConfiguration.setUserId(context, ME);
        DirectoryConfiguration.setAccessToken(context, "token");
        DirectoryConfiguration.setDefaultDirectoryService(context, server.root() + "directory/");
        DirectoryConfiguration.setDefaultTaskForceService(context, server.root() + "taskforce/");
        DirectoryConfiguration.setDefaultImageService(context, server.root() + "image/");
        CollaborationHeart.resetHttpEngines();
        new TaskForceApplication().destroyModuleApplication();
        CollaborationHeart.initializeCorporation(context);
        CollaborationHeart.initializeUser(context, ME);
        collaboration.infrastructure.ui.images.BOImageLoader.init(context);
        freshDoubleTapGuard();
    }

    /**
     * The double-tap guard keeps the time of the last tap in a static field, which outlives a
     * test while the clock starts again: each test starts with no tap, as a new process would.
     */
    private static void freshDoubleTapGuard() {
        try {
            java.lang.reflect.Field lastClickTime =
                    com.handmark.pulltorefresh.library.internal.Utils.class.getDeclaredField("lastClickTime");
            lastClickTime.setAccessible(true);
            lastClickTime.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void stop() {
        server.stop();
        HttpCacheDb.close();
    }

    /**
     * Lets a second pass on the clock, so the screens' guard against double taps lets the next tap
     * through.
     */
    static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * Runs the main looper, where the engine's answers arrive, until the condition holds.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /**
     * The requests the stand-in received whose path ends so, with the method given.
     */
    int requestCount(String method, String pathEnd) {
        int count = 0;
        for (stubserver.RecordedRequest request : server.requests()) {
            if (request.method.equals(method) && request.path.endsWith(pathEnd)) {
                count++;
            }
        }
        return count;
    }

    String lastBody(String method, String pathEnd) {
        String body = null;
        for (stubserver.RecordedRequest request : server.requests()) {
            if (request.method.equals(method) && request.path.endsWith(pathEnd)) {
                body = request.body;
            }
        }
        return body;
    }
}
