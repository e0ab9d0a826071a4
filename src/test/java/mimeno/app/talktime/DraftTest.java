package mimeno.app.talktime;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import mimeno.app.R;
import mimeno.app.talktime.utils.DraftUtility;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The text left unsent in a talk: kept for that talk when the user leaves it, shown in the talk
 * list, put back when the talk is opened again, and gone once it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DraftTest {
    private TalkSession session;

    @Before
    public void signIn() throws Exception {
        session = new TalkSession();
        session.syncTalks();
    }

    @After
    public void signOut() {
        session.close();
    }

    private static EditText inputOf(MessageListActivity talk) {
        return (EditText) talk.findViewById(R.id.input_view).findViewById(R.id.editText);
    }

    @Test
    public void theTextLeftInATalkIsKeptForItAndGoneOnceSent() throws Exception {
        MessageListActivity talk = session.openTalk(TalkSession.BEA_TALK);
        inputOf(talk).setText("  See you at the gate  ");
        talk.onBackPressed();
        assertEquals("See you at the gate", DraftUtility.getDraft(TalkSession.BEA_TALK));

        TalkFragment fragment = session.openMainScreen();
        final ListView list = (ListView) fragment.getView().findViewById(R.id.talk_list);
        final String shown = session.app.getString(R.string.talk_draft_prompt, "See you at the gate");
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TalkSession.texts(list).contains(shown);
            }
        });

        assertEquals("", inputOf(session.openTalk(TalkSession.SITE_TALK)).getText().toString());
        talk = session.openTalk(TalkSession.BEA_TALK);
        EditText input = inputOf(talk);
        assertEquals("See you at the gate", input.getText().toString());
        assertEquals(input.length(), input.getSelectionStart());

        View send = talk.findViewById(R.id.input_view).findViewById(R.id.send_btn);
        TalkSession.tap(send);
        session.waitForRequest("POST", "/Talks/" + TalkSession.BEA_TALK + "/Messages/Add", 1);
        assertEquals("", DraftUtility.getDraft(TalkSession.BEA_TALK));
    }
}
