package collaboration.infrastructure.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.common.AppConstants;
import android.common.Guid;
import android.common.http.HttpCacheDb;
import android.os.Looper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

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
    }

    /** Signs in as another user of the corporation. */
    void signInAs(Guid userId) {
        DirectoryConfiguration.setUserId(app, userId);
        CollaborationHeart.resetCollaborationHeart(app);
        CollaborationHeart.initializeCorporation(app);
        CollaborationHeart.initializeUser(app, userId);
    }

    void stop() {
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

    static String id(Guid guid) {
        return guid.toString().replace("-", "");
    }
}
