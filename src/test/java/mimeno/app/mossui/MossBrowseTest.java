package mimeno.app.mossui;

import static mimeno.app.mossui.MossSession.await;
import static mimeno.app.mossui.MossSession.names;
import static mimeno.app.mossui.MossSession.tap;
import static mimeno.app.mossui.MossSession.tapEntry;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.app.R;

import collaboration.infrastructure.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MossBrowseTest {

    private MossSession session;

    @Before
    public void signIn() {
        session = new MossSession();
    }

    @After
    public void signOut() {
        session.close();
    }

    private static List<String> path(BaseActivity screen) {
        LinearLayout bar = (LinearLayout) screen.findViewById(R.id.navigation_bar);
        List<String> path = new ArrayList<String>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof Button) {
                path.add(((Button) bar.getChildAt(i)).getText().toString());
            }
        }
        return path;
    }

    @Test
    public void foldersComeFirstAFolderOpensAndItsPathLeadsBackUp() throws Exception {
        final BaseActivity screen = session.openMainScreen();
        await(() -> names(screen).size() == 4);
        assertEquals(Arrays.asList("Reports", "Archive", "notes.txt", "plan.docx"), names(screen));
        assertEquals("My Files", screen.getTitleBar().getTitleTextButton().getText().toString());

        tapEntry(screen, "Reports");
        await(() -> names(screen).contains("q1-report.docx"));
        assertEquals(Arrays.asList("q1-report.docx", "sales.xlsx"), names(screen));
        assertEquals(Arrays.asList("Home", "Reports"), path(screen));
        assertEquals(1, session.requests("GET", MossSession.DRIVE + "items/01MOSS0000REPORTS/children").size());

        // Back up by the path's first button.
        LinearLayout bar = (LinearLayout) screen.findViewById(R.id.navigation_bar);
        tap(bar.getChildAt(0));
        await(() -> names(screen).contains("notes.txt"));
        assertEquals(Arrays.asList("Reports", "Archive", "notes.txt", "plan.docx"), names(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.empty_message).getVisibility());
    }

    @Test
    public void anEmptyFolderShowsItsPrompt() throws Exception {
        final BaseActivity screen = session.openMainScreen();
        await(() -> names(screen).size() == 4);

        tapEntry(screen, "Archive");
        await(() -> screen.findViewById(R.id.empty_message).getVisibility() == View.VISIBLE);
        assertEquals(0, names(screen).size());
        assertEquals(Arrays.asList("Home", "Archive"), path(screen));
        assertEquals(Arrays.asList("This folder is empty"), texts(screen.findViewById(R.id.empty_message)));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof LinearLayout) {
            for (int i = 0; i < ((LinearLayout) view).getChildCount(); i++) {
                texts.addAll(texts(((LinearLayout) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
