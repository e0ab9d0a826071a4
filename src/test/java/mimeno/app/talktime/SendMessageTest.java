package mimeno.app.talktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import mimeno.app.R;

import collaboration.common.view.ui.AudioRecordingView;
import collaboration.common.view.ui.OnRecordCompletedListener;
import collaboration.infrastructure.ui.albumutils.ImageItem;

import com.garmedor.talktime.database.MessageDB;
import com.garmedor.talktime.database.TalkDB;
import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.MessageRecallStatus;
import com.garmedor.talktime.entity.MessageSendStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Messages written in a talk: a text with an emoji, a picture, a voice message and a file are
 * sent, an empty text is not; a message the service can't take shows as failed; a message the
 * user wrote is taken back.
 */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {
    private static final String ADD = "/Talks/" + TalkSession.BEA_TALK + "/Messages/Add";
    private static final String UPLOAD = "/Talks/" + TalkSession.BEA_TALK + "/Messages/Attachments/Add";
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

    @Test
    public void textWithEmojiPictureVoiceAndFileAreSentAndAnEmptyTextIsNot() throws Exception {
        final MessageListActivity talk = session.openTalk(TalkSession.BEA_TALK);
        View input = talk.findViewById(R.id.input_view);
        EditText edit = (EditText) input.findViewById(R.id.editText);

        edit.setText("   ");
        TalkSession.tap(input.findViewById(R.id.send_btn));
        Thread.sleep(300);
        assertEquals(0, session.requests("POST", ADD).size());

        edit.setText("On my way ");
        edit.setSelection(edit.length());
        TalkSession.tap(input.findViewById(R.id.emojiBtn));
        shadowOf(Looper.getMainLooper()).idle();
        GridView emojis = firstGrid(input.findViewById(R.id.emoji_pages));
        emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        assertEquals("On my way [smile]", edit.getText().toString());
        TalkSession.tap(input.findViewById(R.id.send_btn));
        JSONObject text = new JSONObject(session.waitForRequest("POST", ADD, 1).body);
        assertEquals("On my way [smile]", text.getString("Text"));
        final ListView messages = talk.getListView().getRefreshableView();
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MessageSendStatus.Sent == MessageDB.getMessageSendStatus(session.app, TalkSession.id("f101"))
                        && TalkSession.texts(messages).contains("On my way [smile]");
            }
        });
        assertEquals("", edit.getText().toString());

        File picture = new File(talk.getCacheDir(), "pumps.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ImageItem item = new ImageItem();
        item.imagePath = picture.getPath();
        ArrayList<ImageItem> picked = new ArrayList<ImageItem>();
        picked.add(item);
        talk.onActivityResult(1003, Activity.RESULT_OK, new Intent().putExtra("selectedImageItem", picked));
        session.waitForRequest("POST", UPLOAD, 1);
        assertTrue(attachmentOf(session.waitForRequest("POST", ADD, 2)).contains("\"Mime\":\"image/jpeg\""));

        // the recorder's own end of a held recording, which needs a microphone
        File voice = new File(talk.getCacheDir(), "voice.amr");
        writeText(voice, "#!AMR voice");
        recordCompletedListenerOf((AudioRecordingView) input).sendRecord(voice.getPath(), 3);
        session.waitForRequest("POST", UPLOAD, 2);
        String voiceMessage = attachmentOf(session.waitForRequest("POST", ADD, 3));
        assertTrue(voiceMessage, voiceMessage.contains("\"Mime\":\"audio/collaboration.amr\"") && voiceMessage.contains("\"Duration\":3"));

        File report = new File(talk.getCacheDir(), "pump report.txt");
        writeText(report, "north site: two pumps worn");
        talk.onActivityResult(80, Activity.RESULT_OK, new Intent().putExtra("filePath", report.getPath()));
        assertEquals("north site: two pumps worn", session.waitForRequest("POST", UPLOAD, 3).body);
        assertTrue(attachmentOf(session.waitForRequest("POST", ADD, 4)).contains("\"Name\":\"pump report.txt\""));
    }

    @Test
    public void aMessageTheServiceCannotTakeShowsAsFailed() throws Exception {
        MessageListActivity talk = session.openTalk(TalkSession.SITE_TALK);
        View input = talk.findViewById(R.id.input_view);
        ((EditText) input.findViewById(R.id.editText)).setText("Running late");
        TalkSession.tap(input.findViewById(R.id.send_btn));
        session.waitForRequest("POST", "/Talks/" + TalkSession.SITE_TALK + "/Messages/Add", 1);
        final ListView messages = talk.getListView().getRefreshableView();
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = rowShowing(messages, "Running late");
                return row != null && row.findViewById(R.id.send_status).getVisibility() == View.VISIBLE;
            }
        });
        View row = rowShowing(messages, "Running late");
        assertEquals(View.GONE, row.findViewById(R.id.send_loading).getVisibility());
        assertEquals(MessageSendStatus.SendFailed, TalkDB.getTalk(session.app, TalkSession.SITE_TALK).lastMessageSendStatus);
    }

    @Test
    public void aMessageTheUserWroteIsTakenBack() throws Exception {
        MessageListActivity talk = session.openTalk(TalkSession.BEA_TALK);
        final ListView messages = talk.getListView().getRefreshableView();
        View own = rowShowing(messages, "Yes, until noon");
        own.findViewById(R.id.sent_text).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView actions = (ListView) menu.findViewById(R.id.dialog_list);
        int recall = indexOf(actions, talk.getString(R.string.talk_action_recall));
        actions.performItemClick(actions.getChildAt(recall), recall, recall);
        session.waitForRequest("POST", "/Messages/" + TalkSession.id("f002") + "/Recall", 1);
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TalkSession.texts(messages).contains(session.app.getString(R.string.message_recall_me));
            }
        });
        assertTrue(TalkSession.texts(messages).toString(), !TalkSession.texts(messages).contains("Yes, until noon"));
        MessageEntity recalled = MessageDB.getMessage(session.app, TalkSession.id("f002"));
        assertEquals(MessageRecallStatus.Recall, recalled.RecallStatus);
    }

    private static GridView firstGrid(View view) {
        if (view instanceof GridView && view.getVisibility() == View.VISIBLE) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = firstGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    private static View rowShowing(ListView list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TalkSession.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no " + text + " in the menu");
    }

    private static String attachmentOf(stubserver.RecordedRequest request) throws Exception {
        return new JSONObject(request.body).getString("AttachmentsJson");
    }

    private static OnRecordCompletedListener recordCompletedListenerOf(AudioRecordingView view) throws Exception {
        Field field = AudioRecordingView.class.getDeclaredField("_onRecordCompletedListener");
        field.setAccessible(true);
        return (OnRecordCompletedListener) field.get(view);
    }

    private static void writeText(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
