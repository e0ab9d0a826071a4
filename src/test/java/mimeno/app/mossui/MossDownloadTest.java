package mimeno.app.mossui;

import static mimeno.app.mossui.MossSession.await;
import static mimeno.app.mossui.MossSession.chooseInMenu;
import static mimeno.app.mossui.MossSession.dialog;
import static mimeno.app.mossui.MossSession.entry;
import static mimeno.app.mossui.MossSession.names;
import static mimeno.app.mossui.MossSession.pressEntry;
import static mimeno.app.mossui.MossSession.tap;
import static mimeno.app.mossui.MossSession.tapEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.R;

import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.download.AttachmentDirectory;

import com.garmedor.moss.module.MossFile;
import com.garmedor.moss.mossfiledb.MossFileDB;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MossDownloadTest {

    private static final String NOTES = "Notes for the quarterly review: bring the Q1 figures, book the large meeting room, invite Bea.\n";

    private MossSession session;

    @Before
    public void signIn() {
        session = new MossSession();
    }

    @After
    public void signOut() {
        session.close();
    }

    private static File notesFile() {
        return new File(AttachmentDirectory.getMossAttachmentPath(MossSession.CORPORATION, "01MOSS00000NOTES"));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Runs the main looper a task at a time until the download ends, noting the progress shown on the way. */
    private static List<String> progressUntilDone(MossFile file) throws Exception {
        List<String> progress = new ArrayList<String>();
        long deadline = System.currentTimeMillis() + 20000;
        while (file.status != DownloadStatus.DOWNLOADED) {
            assertTrue("the download did not end", System.currentTimeMillis() < deadline);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            if (file.status == DownloadStatus.DOWNLOADING && file.progressBar.getVisibility() == View.VISIBLE
                    && !progress.contains(file.progressText)) {
                progress.add(file.progressText);
            }
        }
        return progress;
    }

    @Test
    public void aFileDownloadsShowingItsProgressGoesOnWhenContinuedAndThenOpens() throws Exception {
        final BaseActivity screen = session.openMainScreen();
        await(() -> names(screen).size() == 4);

        tapEntry(screen, "notes.txt");
        chooseInMenu(R.id.list_menu, "Download");
        Dialog confirm = dialog();
        assertEquals("Download this file?", text(confirm, R.id.down_file_title));
        assertEquals("notes.txt", text(confirm, R.id.down_file_name));
        assertEquals("1.5 KB", text(confirm, R.id.down_file_size));

        // Download, and at once tap the file again: it is downloading, so the user is asked to
        // stop it or let it go on.
        assertTrue(confirm.findViewById(R.id.down_file_btn_down).performClick());
        ListView list = MossSession.list(screen);
        int row = MossSession.position(screen, "notes.txt");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Dialog still = dialog();
        assertTrue(still != confirm);
        assertTrue(still.findViewById(R.id.down_file_btn_down).performClick());
        assertFalse(still.isShowing());

        MossFile notes = entry(screen, "notes.txt");
        List<String> progress = progressUntilDone(notes);
        assertEquals("100%", progress.get(progress.size() - 1));
        assertEquals(View.GONE, notes.progressBar.getVisibility());
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        assertEquals(NOTES, new String(Files.readAllBytes(notesFile().toPath()), StandardCharsets.UTF_8));
        assertEquals("Bearer o365-token",
                session.requests("GET", MossSession.DRIVE + "items/01MOSS00000NOTES/content").get(0).headers.get("Authorization"));

        // Now on the device, the file opens in an app that shows text.
        tapEntry(screen, "notes.txt");
        chooseInMenu(R.id.list_menu, "Open");
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("text/plain", opened.getType());
    }

    @Test
    public void aFileChangedOnTheServiceIsOfferedAgainAndItsCopyOverwritten() throws Exception {
        // Downloaded earlier at version 1; the service now holds version 2.
        MossFile seen = new MossFile();
        seen.baseId = "01MOSS00000NOTES";
        seen.name = "notes.txt";
        seen.eTag = 1;
        MossFileDB.insertMossfile(session.app, seen);
        notesFile().getParentFile().mkdirs();
        FileWriter old = new FileWriter(notesFile());
        old.write("old notes");
        old.close();

        final BaseActivity screen = session.openMainScreen();
        await(() -> names(screen).size() == 4);
        assertEquals(1, entry(screen, "notes.txt").isToUpdate);

        tapEntry(screen, "notes.txt");
        Dialog confirm = dialog();
        assertEquals("A newer version is on the server. Download it again?", text(confirm, R.id.down_file_title));
        tap(confirm.findViewById(R.id.down_file_btn_down));
        await(() -> "Download complete".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(NOTES, new String(Files.readAllBytes(notesFile().toPath()), StandardCharsets.UTF_8));
        MossFile kept = MossFileDB.getMossfiles(session.app).get(0);
        assertEquals(0, kept.isToUpdate);
        assertEquals(2, kept.eTag);
    }

    @Test
    public void aFilesAttributesShowItsPlaceMakerSizeAndState() throws Exception {
        final BaseActivity screen = session.openMainScreen();
        await(() -> names(screen).size() == 4);

        pressEntry(screen, "notes.txt");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.moss_file_att).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.moss_folder_add).getVisibility());
        // Shared only once downloaded.
        assertFalse(screen.findViewById(R.id.moss_file_share).isEnabled());

        tap(screen.findViewById(R.id.moss_file_att));
        Dialog attributes = dialog();
        assertEquals("notes.txt", text(attributes, R.id.att_file_name));
        assertEquals("Home", text(attributes, R.id.att_file_path));
        assertEquals("Alex Rivera", text(attributes, R.id.att_file_create_name));
        assertEquals("1.5 KB", text(attributes, R.id.text_net_size));
        assertEquals("Not downloaded", text(attributes, R.id.text_net_status));
        assertEquals("2024", text(attributes, R.id.file_create_year));
        assertTrue(attributes.findViewById(R.id.att_file_down).isEnabled());
        assertFalse(attributes.findViewById(R.id.att_file_share).isEnabled());

        // A folder's attributes tell what it holds, and offer no download.
        pressEntry(screen, "Reports");
        tap(screen.findViewById(R.id.moss_file_att));
        Dialog folder = dialog();
        assertEquals("2 items in this folder", text(folder, R.id.text_net_status));
        assertEquals(View.GONE, folder.findViewById(R.id.att_file_down).getVisibility());
    }
}
