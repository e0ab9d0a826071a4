package mimeno.app.mossui;

import static mimeno.app.mossui.MossSession.await;
import static mimeno.app.mossui.MossSession.dialog;
import static mimeno.app.mossui.MossSession.names;
import static mimeno.app.mossui.MossSession.tap;
import static mimeno.app.mossui.MossSession.tapEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import mimeno.app.R;

import collaboration.common.view.ui.ChooseFileActivity;
import collaboration.infrastructure.ui.BaseActivity;

import com.garmedor.moss.module.MossFile;
import com.garmedor.moss.mossfiledb.MossFileDB;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MossUploadTest {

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
    public void aFilePickedOnTheDeviceIsUploadedIntoTheFolderShown() throws Exception {
        final BaseActivity screen = session.openMainScreen();
        await(() -> names(screen).size() == 4);
        tapEntry(screen, "Reports");
        await(() -> names(screen).contains("sales.xlsx"));

        tap(screen.findViewById(R.id.moss_file_upload));
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ChooseFileActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertTrue(picker.intent.getStringArrayListExtra("fileNames").contains("q1-report.docx"));

        File notes = new File(session.app.getCacheDir(), "agenda notes.txt");
        FileWriter writer = new FileWriter(notes);
        writer.write("Q1 closed above plan; details in q1-report.docx.");
        writer.close();
        Intent picked = new Intent().putExtra("filePath", notes.getAbsolutePath());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, picked);

        await(() -> "The file was uploaded".equals(ShadowToast.getTextOfLatestToast()));
        RecordedRequest upload = session.requests("PUT", MossSession.DRIVE + "items/01MOSS0000REPORTS/children/agenda%20notes.txt/content").get(0);
        assertEquals("Q1 closed above plan; details in q1-report.docx.", upload.body);
        assertEquals("Bearer o365-token", upload.headers.get("Authorization"));
        // Kept as the service answered it, and the folder listed again.
        boolean kept = false;
        for (MossFile file : MossFileDB.getMossfiles(session.app)) {
            kept |= "01MOSS0000UPLOAD-agenda notes.txt".equals(file.baseId) && "agenda notes.txt".equals(file.name) && file.eTag == 1;
        }
        assertTrue(kept);
        await(() -> session.requests("GET", MossSession.DRIVE + "items/01MOSS0000REPORTS/children").size() == 2);
    }

    @Test
    public void aFilePickedAtTheTopLevelIsUploadedThere() throws Exception {
        final BaseActivity screen = session.openMainScreen();
        await(() -> names(screen).size() == 4);

        tap(screen.findViewById(R.id.moss_file_upload));
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        File minutes = new File(session.app.getCacheDir(), "minutes.txt");
        FileWriter writer = new FileWriter(minutes);
        writer.write("Minutes of the Q1 review.");
        writer.close();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("filePath", minutes.getAbsolutePath()));

        await(() -> "The file was uploaded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Minutes of the Q1 review.", session.requests("PUT", MossSession.DRIVE + "root://minutes.txt:/content").get(0).body);
        boolean kept = false;
        for (MossFile file : MossFileDB.getMossfiles(session.app)) {
            kept |= "01MOSS0000ROOTUPLOAD-minutes.txt".equals(file.baseId) && "minutes.txt".equals(file.name);
        }
        assertTrue(kept);
    }

    @Test
    public void aFolderIsCreatedByTheNameGivenAndNotWithoutOne() throws Exception {
        final BaseActivity screen = session.openMainScreen();
        await(() -> names(screen).size() == 4);

        tap(screen.findViewById(R.id.moss_folder_add));
        Dialog create = dialog();
        tap(create.findViewById(R.id.create_folder_ok));
        assertEquals("Enter a folder name", ShadowToast.getTextOfLatestToast());

        tap(screen.findViewById(R.id.moss_folder_add));
        create = dialog();
        ((EditText) create.findViewById(R.id.create_folder_name)).setText(" Minutes ");
        tap(create.findViewById(R.id.create_folder_ok));
        await(() -> "The folder was created".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(1, session.requests("POST", MossSession.DRIVE + "root/children").size());
        JSONObject body = new JSONObject(session.requests("POST", MossSession.DRIVE + "root/children").get(0).body);
        assertEquals("Minutes", body.getString("name"));
        assertTrue(body.has("folder"));
        // The root is listed again.
        await(() -> session.requests("GET", MossSession.DRIVE + "root/children").size() == 2);
    }
}
