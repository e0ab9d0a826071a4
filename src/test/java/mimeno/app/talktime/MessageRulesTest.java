package mimeno.app.talktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.common.DateTimeUtility;
import android.common.Guid;

import mimeno.app.talktime.action.SendMessage;

import collaboration.infrastructure.messagecallback.OnSendingCompleted;

import com.garmedor.talktime.database.MessageDB;
import com.garmedor.talktime.database.TalkDB;
import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.MessageSendStatus;
import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.entity.TalkType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The order a talk shows its messages in, and the states a message written on the phone goes
 * through.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {
    private static final Guid REFUSING_TALK = Guid.parse("5f0c2a7e-0005-4a10-8b20-00000000e005");
    private static final Guid QUIET_TALK = Guid.parse("5f0c2a7e-0005-4a10-8b20-00000000e006");
    private TalkSession session;

    @Before
    public void signIn() {
        session = new TalkSession();
    }

    @After
    public void signOut() {
        session.close();
    }

    private MessageEntity message(String text, String createdDate) {
        MessageEntity message = new MessageEntity();
        message.Id = Guid.newGuid();
        message.TalkId = TalkSession.BEA_TALK;
        message.CreatorUserId = TalkSession.BEA;
        message.Text = text;
        message.CreatedDate = createdDate == null ? null : DateTimeUtility.covertStringToDate(createdDate);
        return message;
    }

    @Test
    public void messagesShowOldestFirstThoseOfOneTimeAsStoredAndOneBeingWrittenLast() {
        MessageEntity writing = message("being written", null);
        MessageDB.insertMessage(session.app, message("second", "2030-05-12 08:05:00.000"), MessageSendStatus.Sent, true);
        MessageDB.insertMessage(session.app, message("first", "2030-05-12 08:00:00.000"), MessageSendStatus.Sent, true);
        MessageDB.insertMessage(session.app, message("third", "2030-05-12 08:05:00.000"), MessageSendStatus.Sent, true);
        ArrayList<MessageEntity> messages = MessageDB.getMessages(session.app, TalkSession.BEA_TALK, 0);
        messages.add(writing);
        Collections.sort(messages, new MessageEntity());
        ArrayList<String> order = new ArrayList<String>();
        for (MessageEntity message : messages) {
            order.add(message.Text);
        }
        assertEquals("[first, second, third, being written]", order.toString());
    }

    private static class Outcome implements OnSendingCompleted {
        volatile String outcome;

        @Override
        public void onSendSuccessful(Guid talkId, Date date, Object message) {
            outcome = "sent";
        }

        @Override
        public void onSendFailed(Guid talkId, Object message) {
            outcome = "failed";
        }

        @Override
        public void onPreview(Object message) {
        }
    }

    private Outcome send(Guid talkId, String text) throws Exception {
        return send(talkId, text, "");
    }

    /** The message carries attJson's attachment with no file on the phone behind it. */
    private Outcome send(Guid talkId, String text, String attJson) throws Exception {
        TalkEntity talk = new TalkEntity();
        talk.Id = talkId;
        talk.Type = TalkType.OneToOne;
        TalkDB.updateOrInsertTalk(session.app, talk);
        final Outcome outcome = new Outcome();
        SendMessage.generateMessageAndSend(session.app, talkId, TalkSession.ALEX, text, attJson, null, outcome);
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome.outcome != null;
            }
        });
        return outcome;
    }

    @Test
    public void aMessageTheServiceRefusesFailsAndOneItTakesIsKeptUnderItsId() throws Exception {
        assertEquals("failed", send(REFUSING_TALK, "Anyone there?").outcome);
        MessageEntity refused = MessageDB.getMessages(session.app, REFUSING_TALK).get(0);
        assertEquals(MessageSendStatus.SendFailed, MessageDB.getMessageSendStatus(session.app, refused.Id));
        assertEquals(MessageSendStatus.SendFailed, TalkDB.getTalk(session.app, REFUSING_TALK).lastMessageSendStatus);

        assertEquals("sent", send(QUIET_TALK, "Morning").outcome);
        ArrayList<MessageEntity> stored = MessageDB.getMessages(session.app, QUIET_TALK);
        assertEquals(1, stored.size());
        assertEquals(TalkSession.id("f111"), stored.get(0).Id);
        assertEquals(MessageSendStatus.Sent, MessageDB.getMessageSendStatus(session.app, stored.get(0).Id));
        TalkEntity talk = TalkDB.getTalk(session.app, QUIET_TALK);
        assertEquals("Morning", talk.lastMessageText);
        assertEquals(MessageSendStatus.Sent, talk.lastMessageSendStatus);
    }

    @Test
    public void aFileMessageWhoseFileIsGoneFails() throws Exception {
        String attJson = "{\"Attachments\":[{\"Id\":\"5f0c2a7e00064a108b2000000000f302\",\"Name\":\"plan.pdf\",\"Mime\":\"application/pdf\"}]}";
        assertEquals("failed", send(QUIET_TALK, "Plan", attJson).outcome);
        MessageEntity stored = MessageDB.getMessages(session.app, QUIET_TALK).get(0);
        assertEquals(MessageSendStatus.SendFailed, MessageDB.getMessageSendStatus(session.app, stored.Id));
        assertEquals(MessageSendStatus.SendFailed, TalkDB.getTalk(session.app, QUIET_TALK).lastMessageSendStatus);
    }

    @Test
    public void messagesLeftSendingAreFailedWhenTheUserSignsInAgain() {
        MessageEntity sending = message("on its way", "2030-05-12 08:00:00.000");
        MessageEntity sent = message("arrived", "2030-05-12 08:01:00.000");
        MessageDB.insertMessage(session.app, sending, MessageSendStatus.Sending, true);
        MessageDB.insertMessage(session.app, sent, MessageSendStatus.Sent, true);
        MessageDB.updateAllSendingMessagesStatus(session.app);
        assertEquals(MessageSendStatus.SendFailed, MessageDB.getMessageSendStatus(session.app, sending.Id));
        assertEquals(MessageSendStatus.Sent, MessageDB.getMessageSendStatus(session.app, sent.Id));
        assertNull(MessageDB.getMessageSendStatus(session.app, Guid.newGuid()));
    }
}
