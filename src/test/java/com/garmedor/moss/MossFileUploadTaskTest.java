package com.garmedor.moss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.moss.listener.FileUploadStatusListenenr;
import com.garmedor.moss.module.MossFile;
import com.garmedor.moss.uploadtask.MossFileUploadTask;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MossFileUploadTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    /** What the task told its listener. */
    private static class Heard implements FileUploadStatusListenenr {
        final List<Integer> progress = new ArrayList<Integer>();
        Boolean succeeded;
        int statusCode;

        @Override
        public void onPublishProgress(int percent, MossFile mossFile) {
            progress.add(percent);
        }

        @Override
        public void completed(MossFile mossFile, boolean isSucceeded, int code) {
            succeeded = isSucceeded;
            statusCode = code;
        }
    }

    @Before
    public void start() {
        server = StubServer.start(0);
        CollaborationHeart.appContext = app;
        DirectoryConfiguration.setO365IsGraphOrFiles(app, true);
    }

    @After
    public void stop() {
        server.stop();
    }

    private Heard upload(MossFile file, String url) throws Exception {
        Heard heard = new Heard();
        new MossFileUploadTask(file, url, "Q1 closed above plan".getBytes(StandardCharsets.UTF_8), "o365-token", heard).execute();
        long deadline = System.currentTimeMillis() + 20000;
        while (heard.succeeded == null) {
            assertTrue("the upload did not end", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return heard;
    }

    @Test
    public void anUploadTakenFillsTheFileFromTheAnswer() throws Exception {
        MossFile file = new MossFile();
        Heard heard = upload(file, server.root()
                + "moss/v1.0/users/alex.rivera@example.com/drive/items/01MOSS0000REPORTS/children/summary.txt/content");
        assertTrue(heard.succeeded);
        assertEquals(200, heard.statusCode);
        assertEquals(100, (int) heard.progress.get(heard.progress.size() - 1));
        assertEquals("01MOSS0000UPLOAD-summary.txt", file.baseId);
        assertEquals("summary.txt", file.name);
        assertEquals(1, file.eTag);
        assertEquals("PUT", server.requests().get(0).method);
        assertEquals("Q1 closed above plan", server.requests().get(0).body);
    }

    @Test
    public void anUploadRefusedOrNotDeliveredTellsItsStatusAndLeavesTheFile() throws Exception {
        MossFile file = new MossFile();
        Heard refused = upload(file, server.root() + "moss/v1.0/users/alex.rivera@example.com/drive/NOWHERE/a.txt/content");
        assertEquals(false, refused.succeeded);
        assertEquals(404, refused.statusCode);
        assertNull(file.baseId);

        int port = server.port();
        server.stop();
        Heard unreachable = upload(file, "http://127.0.0.1:" + port + "/moss/a.txt");
        assertEquals(false, unreachable.succeeded);
        assertEquals(-1, unreachable.statusCode);
        server = StubServer.start(0);
    }
}
