package mimeno.app.mossui;

import static mimeno.app.mossui.MossSession.await;
import static mimeno.app.mossui.MossSession.chooseInMenu;
import static mimeno.app.mossui.MossSession.entry;
import static mimeno.app.mossui.MossSession.follow;
import static mimeno.app.mossui.MossSession.names;
import static mimeno.app.mossui.MossSession.tap;
import static mimeno.app.mossui.MossSession.tapEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import mimeno.app.R;

import collaboration.infrastructure.ui.BaseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MossShareTest {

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
    public void aFileFoundByNameIsSharedWithTheColleagueNamed() throws Exception {
        Intent intent = new Intent(session.app, MossSearchFileResult.class);
        intent.putExtra("KeyWord", "report");
        intent.putExtra("Intent", "wd.moss.sharefile");
        intent.putExtra("NameKeyWord", "Bea");
        final MossSearchFileResult search = Robolectric.buildActivity(MossSearchFileResult.class, intent).setup().get();
        await(search::isFinishing);
        // The one file found and the one colleague found go to the confirmation.
        final ShareQueryActivity confirm = follow(search, ShareQueryActivity.class);
        assertEquals("将要共享 q1-report.docx 给 Bea Chen", ((TextView) confirm.findViewById(R.id.prompt)).getText().toString());

        tap(confirm.findViewById(R.id.query));
        await(confirm::isFinishing);
        assertEquals("The operation succeeded", ShadowToast.getTextOfLatestToast());
        JSONObject invite = new JSONObject(session.requests("POST", MossSession.DRIVE + "items/01MOSS00000Q1REP/invite").get(0).body);
        assertEquals(1, invite.getJSONArray("recipients").length());
        assertEquals("bea.chen@example.com", invite.getJSONArray("recipients").getJSONObject(0).getString("email"));
    }

    @Test
    public void anotherPersonsFilesAreListedFromTheirDriveWithoutTheActions() throws Exception {
        session.openMainScreen();
        Intent intent = new Intent(session.module.provideModuleActionView().intent);
        intent.putExtra("email", "bea.chen@example.com");
        intent.putExtra("userId", MossSession.BEA);
        intent.putExtra("name", "Bea Chen");
        final OtherMossActivity screen = Robolectric.buildActivity(OtherMossActivity.class, intent).setup().get();
        await(() -> names(screen).size() == 2);

        assertEquals("Visits", names(screen).get(0));
        assertEquals("price-list.pdf", names(screen).get(1));
        assertEquals("Bea Chen's Files", screen.getTitleBar().getTitleTextButton().getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.navbar_group).getVisibility());
        assertEquals(1, session.requests("GET", "/moss/v1.0/users/bea.chen@example.com/drive/root/children").size());
        assertTrue(entry(screen, "price-list.pdf").downUrl.endsWith("/users/bea.chen@example.com/drive/items/01MOSSBEA00PRICE/content"));
    }

    @Test
    public void anOfficeDocumentIsPreviewedOnlineButASpreadsheetIsNot() throws Exception {
        final BaseActivity screen = session.openMainScreen();
        await(() -> names(screen).size() == 4);

        tapEntry(screen, "plan.docx");
        chooseInMenu(R.id.list_menu, "Preview online");
        OnlinePreviewActivity preview = follow(screen, OnlinePreviewActivity.class);
        assertEquals("plan.docx", preview.getTitleBar().getTitleTextButton().getText().toString());
        assertEquals("https://example-my.sharepoint.com/personal/alex_rivera_example_com/_layouts/15/WopiFrame.aspx"
                        + "?sourcedoc=6C1B2E40-1A2B-4C3D-9E8F-000000000002",
                shadowOf((WebView) preview.findViewById(R.id.webView)).getLastLoadedUrl());

        tapEntry(screen, "Reports");
        await(() -> names(screen).contains("sales.xlsx"));
        tapEntry(screen, "sales.xlsx");
        chooseInMenu(R.id.list_menu, "Preview online");
        assertEquals("Spreadsheets can't be previewed online", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
