package mimeno.app.mossui;

import static mimeno.app.mossui.MossSession.await;
import static mimeno.app.mossui.MossSession.names;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import mimeno.app.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MossSearchTest {

    private MossSession session;

    @Before
    public void signIn() {
        session = new MossSession();
    }

    @After
    public void signOut() {
        session.close();
    }

    private MossSearchFileResult search(String keyWord) {
        Intent intent = new Intent(session.app, MossSearchFileResult.class);
        intent.putExtra("KeyWord", keyWord);
        return Robolectric.buildActivity(MossSearchFileResult.class, intent).setup().get();
    }

    @Test
    public void aSearchListsTheFilesMatchedButNotTheFolders() throws Exception {
        final MossSearchFileResult screen = search("report");
        await(() -> names(screen).size() > 0);
        assertEquals(Arrays.asList("q1-report.docx"), names(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.empty_message).getVisibility());
        assertEquals(1, session.requests("GET", MossSession.DRIVE + "root/search(q='report')").size());
    }

    @Test
    public void aSearchWithNoMatchShowsTheEmptyPrompt() throws Exception {
        final MossSearchFileResult screen = search("holiday");
        await(() -> screen.findViewById(R.id.empty_message).getVisibility() == View.VISIBLE);
        assertEquals(0, names(screen).size());
        assertEquals(1, session.requests("GET", MossSession.DRIVE + "root/search(q='holiday')").size());
    }
}
