package collaboration.infrastructure.invokeitems;

import static org.junit.Assert.assertEquals;

import android.common.AppConstants;
import android.common.http.HttpCacheDb;
import android.common.http.HttpEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LookupCorporationServicesTest {

    private StubServer server;

    @Before
    public void setUp() {
        HttpCacheDb.init(RuntimeEnvironment.getApplication());
        server = StubServer.start(0);
        System.setProperty(AppConstants.SERVER_PROPERTY, server.root());
    }

    @After
    public void tearDown() {
        server.stop();
        HttpCacheDb.close();
        System.clearProperty(AppConstants.SERVER_PROPERTY);
    }

    @Test
    public void lookupThroughTheGlobalServiceGivesEveryServiceRootOnTheSameServer() {
        HttpEngine engine = new HttpEngine(AppConstants.getGlobalDirectoryService(RuntimeEnvironment.getApplication()), "", null);
        LookupCorporationServices item = new LookupCorporationServices(1, "alex.rivera@example.com");
        engine.invoke(item, 3);

        LookupCorporationServices.Result result = item.getOutput();
        assertEquals(0, result.code);
        assertEquals("/globaldirectory/CorporationServices/Lookup", server.requests().get(0).path);
        String root = server.root();
        assertEquals(root + "directory/", result.DefaultDirectoryService);
        assertEquals(root + "taskforce/", result.DefaultTaskForceService);
        assertEquals(root + "image/", result.DefaultImageService);
        assertEquals(root + "audio/", result.DefaultAudioService);
        assertEquals(root + "webapp", result.DefaultWebAppService);
    }
}
