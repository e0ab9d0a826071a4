package mimeno.app.talktime;

import android.app.Activity;
import android.widget.ListView;

import mimeno.app.talktime.adapter.TalkMultimediaListAdapter;

import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;

import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The list of a talk's pictures and files.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkMultimediaListTest {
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
    public void aGifNotOnThePhoneIsDownloadedToBeShown() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(screen);
        TalkMultimediaListAdapter adapter = new TalkMultimediaListAdapter(screen, TalkSession.BEA_TALK,
                new DownloadPool(screen, 8), list);
        Attachment gif = new Attachment();
        gif.id = TalkSession.id("f303");
        gif.name = "wave.gif";
        gif.mimeType = "image/gif";
        gif.type = AttachmentType.GIF;
        gif.CreatorUserId = TalkSession.ALEX;
        gif.CreatedDate = new Date();
        ArrayList<Attachment> attachments = new ArrayList<Attachment>();
        attachments.add(gif);
        adapter.setData(attachments);

        adapter.getView(0, null, list);
        session.waitForRequest("GET", "/Talks/" + TalkSession.BEA_TALK + "/Messages/Attachments/" + gif.id, 1);
    }
}
