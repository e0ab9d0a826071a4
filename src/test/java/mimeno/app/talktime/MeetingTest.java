package mimeno.app.talktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import mimeno.app.R;
import mimeno.app.talktime.skype.VideoActivity2;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A video meeting joined from the invitation in a talk: the meeting screen opens once the user is
 * in, unmuted with its controls shown, and leaving it ends the meeting for the talk.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingTest {
    private TalkSession session;

    @Before
    public void signIn() throws Exception {
        session = new TalkSession();
        session.syncTalks();
        shadowOf(session.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void signOut() {
        VideoActivity2.isGo = false;
        session.close();
    }

    @Test
    public void aMeetingIsJoinedFromItsInvitationAndLeft() throws Exception {
        final MessageListActivity talk = session.openTalk(TalkSession.BEA_TALK);
        final ListView messages = talk.getListView().getRefreshableView();
        final String invitation = session.app.getString(R.string.skype_sdk_attchment_type_prompt);
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TalkSession.texts(messages).contains(invitation);
            }
        });
        View row = null;
        for (int i = 0; i < messages.getChildCount(); i++) {
            if (TalkSession.texts(messages.getChildAt(i)).contains(invitation)) {
                row = messages.getChildAt(i);
            }
        }
        TalkSession.tap(row.findViewById(R.id.received_group));
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(talk).peekNextStartedActivity() != null;
            }
        });
        Intent meetingIntent = shadowOf(talk).getNextStartedActivity();
        assertEquals(VideoActivity2.class.getName(), meetingIntent.getComponent().getClassName());
        assertTrue(VideoActivity2.isGo);

        VideoActivity2 meeting = Robolectric.buildActivity(VideoActivity2.class, meetingIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.skype_menu).getVisibility());
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.switchCameraButtonId).getVisibility());

        meeting.findViewById(R.id.skypeAway).performClick();
        assertTrue(meeting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(meeting).getResultCode());
        shadowOf(talk).receiveResult(meetingIntent, Activity.RESULT_OK, null);
        assertFalse(VideoActivity2.isGo);
    }
}
