package mimeno.app.talktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import mimeno.app.AppSession;
import mimeno.app.MainActivity;
import mimeno.app.R;
import mimeno.app.talktime.adapter.SelectedTalkListAdapter;

import com.garmedor.talktime.database.TalkDB;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The talk list, filled from the talks the service says hold new messages. The licence stand-in
 * refuses the module's creating: a talk opened from the list shows only the expiry notice, whose
 * OK closes it, and the new-talk button shows the notice and opens no picker.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkListTest {
    private TalkSession session;

    @Before
    public void signIn() {
        session = new TalkSession();
    }

    @After
    public void signOut() {
        session.close();
    }

    @Test
    public void talksAreListedAndATalkOpenedFromThemIsRefusedAsExpired() throws Exception {
        session.syncTalks();
        TalkFragment fragment = session.openMainScreen();
        final ListView list = (ListView) fragment.getView().findViewById(R.id.talk_list);
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> texts = TalkSession.texts(list);
                return texts.contains("Site visit") && texts.contains("Bea Chen");
            }
        });
        List<String> texts = TalkSession.texts(list);
        // the newest activity on top: the group's 09:00 message before Bea's 08:10 meeting
        assertTrue(texts.toString(), texts.indexOf("Site visit") < texts.indexOf("Bea Chen"));
        assertTrue(texts.toString(), texts.contains("Meet at gate 3"));
        assertTrue(texts.toString(), texts.contains("2") && texts.contains("4"));

        // Alex taps Bea's talk: its screen shows the expiry notice, and OK closes it
        int beaRow = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getChildAt(beaRow), beaRow, beaRow);
        MessageListActivity talk = session.follow(fragment.getActivity(), MessageListActivity.class);
        assertEquals(TalkSession.BEA_TALK, talk.getIntent().getSerializableExtra("talkId"));
        AppSession.refusedAsExpired(talk);
        assertTrue(session.requests("POST", "/Messages/Add").isEmpty());
    }

    @Test
    public void aTalkPinnedToTheTopIsListedFirstUntilUnpinned() throws Exception {
        session.syncTalks();
        TalkFragment fragment = session.openMainScreen();
        final ListView list = (ListView) fragment.getView().findViewById(R.id.talk_list);
        awaitOrder(list, "Site visit", "Bea Chen");
        pinOrUnpin(list, "Pin to top");
        assertEquals("value=true", session.waitForRequest("POST", "/Talks/" + TalkSession.BEA_TALK + "/IsPinned", 1).query);
        awaitOrder(list, "Bea Chen", "Site visit");

        pinOrUnpin(list, "Unpin");
        assertEquals("value=false", session.waitForRequest("POST", "/Talks/" + TalkSession.BEA_TALK + "/IsPinned", 2).query);
        awaitOrder(list, "Site visit", "Bea Chen");
    }

    @Test
    public void theDetailsOfATalkNotYetOnThePhoneOpen() {
        Intent intent = new Intent(session.app, TalkDetailActivity.class);
        intent.putExtra("talkId", Guid.newGuid());
        TalkDetailActivity detail = Robolectric.buildActivity(TalkDetailActivity.class, intent).setup().get();
        assertFalse(detail.isFinishing());
    }

    @Test
    public void theTalkSetSelectedIsShownSelected() throws Exception {
        session.syncTalks();
        PickTalkActivity screen = Robolectric.buildActivity(PickTalkActivity.class).setup().get();
        SelectedTalkListAdapter adapter = new SelectedTalkListAdapter(screen);
        adapter.setData(TalkDB.getTalks(session.app));
        adapter.setSelectedItem(TalkSession.BEA_TALK);
        int selectedColor = screen.getResources().getColor(R.color.talk_pinned_background);
        for (int i = 0; i < adapter.getCount(); i++) {
            ColorDrawable background = (ColorDrawable) adapter.getView(i, null, null).getBackground();
            boolean bea = TalkSession.BEA_TALK.equals(adapter.getSelectedItem(i).Id);
            assertEquals(bea, background != null && background.getColor() == selectedColor);
        }
    }

    /** Waits for the list to show the talk named first above the one named second. */
    private static void awaitOrder(final ListView list, final String first, final String second) throws Exception {
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> texts = TalkSession.texts(list);
                return texts.contains(first) && texts.indexOf(first) < texts.indexOf(second);
            }
        });
    }

    /** Alex holds Bea's talk down and taps the first item of its menu, which reads so. */
    private static void pinOrUnpin(ListView list, String item) {
        for (int row = 0; row < list.getChildCount(); row++) {
            if (TalkSession.texts(list.getChildAt(row)).contains("Bea Chen")) {
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
            }
        }
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_menu);
        assertEquals(item, menu.getAdapter().getItem(0));
        menu.performItemClick(null, 0, 0);
    }

    @Test
    public void theNewTalkButtonShowsTheExpiryNoticeAndNoPicker() throws Exception {
        TalkFragment fragment = session.openMainScreen();
        MainActivity main = (MainActivity) fragment.getActivity();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens the sign-in and the drawer started are not this button's
        }
        // Alex taps the new-talk button on the title bar
        AppSession.click(main.getTitleBar().getRightLayout().getChildAt(0));
        AppSession.expiryNotice(main);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertTrue(session.requests("POST", "/talktime/Talks/Add").isEmpty());
    }
}
