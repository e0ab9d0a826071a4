package collaboration.infrastructure.attachment.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.common.AppConstants;
import android.common.Guid;
import android.common.Storage;
import android.common.UrlUtility;
import android.common.configuration.Configuration;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentStatus;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadPoolTest {

    private static final Guid TALK_ID = Guid.parse("5f0c2a7e00034a108b2000000000c001");

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        Configuration.initialize(app);
        Storage.initialize(app, "ioffice");
        CollaborationHeart.preInitialize(app, AppConstants.getGlobalDirectoryService(app), Guid.newGuid(), Guid.newGuid());
        DirectoryConfiguration.setAccessToken(app, "token-7");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsAnAttachmentToItsFile() throws Exception {
        DownloadPool pool = new DownloadPool(app, 128);

        Attachment attachment = messageAttachment("5f0c2a7e00034a108b2000000000c101");
        File file = new File(CollaborationHeart.getAppStorage().getExternalPath("checklist.json"));
        Outcome outcome = download(pool, attachment, file);

        assertTrue(outcome.succeeded);
        assertEquals(DownloadStatus.DOWNLOADED, attachment.status);
        assertEquals(AttachmentStatus.HTTPSUCCESS, attachment.attachmentStatus);
        File data = new File(StubServer.DATA_FOLDER, "GET/talktime/Talks/5f0c2a7e00034a108b2000000000c001/Messages/Attachments/5f0c2a7e00034a108b2000000000c101.json");
        assertEquals(new String(Files.readAllBytes(data.toPath()), "UTF-8"), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("token-7", server.requests().get(0).headers.get("AccessToken"));

        // An attachment the service does not have leaves no file behind.
        Attachment missing = messageAttachment("5f0c2a7e00034a108b2000000000c1ff");
        File missingFile = new File(CollaborationHeart.getAppStorage().getExternalPath("missing.json"));
        outcome = download(pool, missing, missingFile);

        assertFalse(outcome.succeeded);
        assertEquals(DownloadStatus.NOTDOWNLOAD, missing.status);
        assertEquals(AttachmentStatus.HTTPERROR, missing.attachmentStatus);
        assertFalse(missingFile.exists());
    }

    private static Attachment messageAttachment(String id) throws Exception {
        return Attachment.deserialize(new JSONObject("{\"Attachments\":[{\"Id\":\"" + id
                + "\",\"Name\":\"checklist.json\",\"Mime\":\"application/json\",\"Size\":96}]}")).get(0);
    }

    private Outcome download(DownloadPool pool, Attachment attachment, File file) throws InterruptedException {
        final Outcome outcome = new Outcome();
        attachment.listener = new AttachmentStatusListener() {
            @Override
            public void onPublishProgress(int progress, Attachment attachment) {
            }

            @Override
            public void completed(Attachment attachment, boolean isSucceeded) {
                outcome.succeeded = isSucceeded;
                outcome.done.countDown();
            }

            @Override
            public void completed(Attachment attachment, boolean isSucceeded, Date realUploadTime) {
            }
        };
        String url = UrlUtility.combine(server.root() + "talktime/",
                UrlUtility.format("Talks/{0}/Messages/Attachments/{1}", TALK_ID, attachment.id));
        pool.addTask(attachment, url, file.getPath());
        assertTrue(outcome.done.await(10, TimeUnit.SECONDS));
        return outcome;
    }

    private static class Outcome {
        final CountDownLatch done = new CountDownLatch(1);
        boolean succeeded;
    }
}
