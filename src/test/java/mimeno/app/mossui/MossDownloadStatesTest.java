package mimeno.app.mossui;

import static mimeno.app.mossui.MossSession.await;
import static mimeno.app.mossui.MossSession.chooseInMenu;
import static mimeno.app.mossui.MossSession.dialog;
import static mimeno.app.mossui.MossSession.entry;
import static mimeno.app.mossui.MossSession.names;
import static mimeno.app.mossui.MossSession.tap;
import static mimeno.app.mossui.MossSession.tapEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import mimeno.app.R;
import mimeno.app.mossui.adapter.FileDirectoryAdapter;

import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.download.AttachmentDirectory;

import com.garmedor.moss.module.MossFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MossDownloadStatesTest {

    private MossSession session;

    @Before
    public void signIn() {
        session = new MossSession();
    }

    @After
    public void signOut() {
        session.close();
    }

    @Test
    public void aDownloadRefusedEvenAfterASignInRefreshEndsNotDownloadedWithNothingLeft() throws Exception {
        final BaseActivity screen = session.openMainScreen();
        await(() -> names(screen).size() == 4);

        // The stand-in holds no content for this document.
        tapEntry(screen, "plan.docx");
        chooseInMenu(R.id.list_menu, "Download");
        tap(dialog().findViewById(R.id.down_file_btn_down));
        await(() -> "The download failed".equals(ShadowToast.getTextOfLatestToast()));

        MossFile plan = entry(screen, "plan.docx");
        assertEquals(DownloadStatus.NOTDOWNLOAD, plan.status);
        assertFalse(new File(AttachmentDirectory.getMossAttachmentPath(MossSession.CORPORATION, "01MOSS000000PLAN")).exists());
        // A refused download asks for a fresh Office 365 token before giving up.
        assertEquals(1, session.requests("POST",
                "/directory/Corporations/5f0c2a7e3b1d4c8e9a612d4b7e8f1c30/Accounts/RefreshToken/token-of-alex").size());
        assertFalse(MagazineDownloader.getInstance(session.app).isLoading(plan.baseId));
    }

    /** What the downloader told its callback of. */
    private static class Heard implements MagazineDownloader.DownloadingCallback {
        final List<String> cancelled = new ArrayList<String>();

        @Override
        public void onLoading(MossFile mossFile) {
        }

        @Override
        public void onProgress(int progress, MossFile mossFile) {
        }

        @Override
        public void onCanceled(String path, MossFile mossFile) {
        }

        @Override
        public void onCanceled(MossFile mossFile) {
            cancelled.add(mossFile.baseId);
        }

        @Override
        public void onSuccess(String path, MossFile mossFile) {
        }

        @Override
        public void onFailed(String path, MossFile mossFile) {
        }

        @Override
        public void onStart(MossFile mossFile) {
        }
    }

    @Test
    public void aFileIsDownloadedWhenOnTheDeviceWaitingWhileQueuedAndNotDownloadedOnceTakenOut() throws Exception {
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FileDirectoryAdapter adapter = new FileDirectoryAdapter(screen, null, new TextView(screen));
        MagazineDownloader loader = MagazineDownloader.getInstance(session.app);
        Heard heard = new Heard();
        loader.setMagazineDownloadCallback(heard);

        MossFile queued = new MossFile();
        queued.baseId = "01MOSS00000Q1REP";
        loader.addWaitMossFile(queued);
        MossFile shown = new MossFile();
        shown.baseId = "01MOSS00000Q1REP";
        adapter.downViewStatus(shown);
        assertEquals(DownloadStatus.DOWNWAIT, shown.status);

        // Cancelled while waiting, it leaves the queue.
        loader.cancel(shown);
        assertEquals(1, heard.cancelled.size());
        assertFalse(loader.isWaitFile(queued));
        adapter.downViewStatus(shown);
        assertEquals(DownloadStatus.NOTDOWNLOAD, shown.status);

        File copy = new File(AttachmentDirectory.getMossAttachmentPath(MossSession.CORPORATION, "01MOSS00000Q1REP"));
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        adapter.downViewStatus(shown);
        assertEquals(DownloadStatus.DOWNLOADED, shown.status);
    }
}
