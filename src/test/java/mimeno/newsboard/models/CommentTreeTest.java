package mimeno.newsboard.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.common.Guid;
import android.common.exception.NotSupportedException;
import android.common.http.HttpCacheDb;
import android.common.http.HttpEngine;
import android.os.Parcel;

import mimeno.newsboard.invokeitems.GetCommentChildren;
import mimeno.newsboard.invokeitems.GetNewsComments;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * How comments are built into their tree: a reply carries the comment it answers, a comment's
 * replies come one level deep, and the tree survives being handed to another screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentTreeTest {

    private static final Guid PARKING_QUESTION = Guid.parse("5f0c2a7e-000a-4a10-8b20-000000001001");

    private StubServer server;
    private HttpEngine engine;

    @Before
    public void setUp() {
        HttpCacheDb.init(RuntimeEnvironment.getApplication());
        server = StubServer.start(0);
        engine = new HttpEngine(server.root() + "newsboard/", "token", null);
    }

    @After
    public void tearDown() {
        server.stop();
        HttpCacheDb.close();
    }

    @Test
    public void aReplyInTheNewsCommentsCarriesTheCommentItAnswers() {
        GetNewsComments item = new GetNewsComments(Guid.parse("5f0c2a7e-0009-4a10-8b20-00000000d001"), 0, 25);
        engine.invoke(item, 3);

        List<Comment> comments = item.getOutput().comments;
        assertEquals(3, comments.size());
        Comment reply = comments.get(0);
        assertEquals(PARKING_QUESTION, reply.getReplyToCommentId());
        assertEquals("Is there parking at the new office?", reply.getReplyToComment().getText());
        // The answered comment is read one level deep, and a comment sent without replies has none.
        assertNull(reply.getReplyToComment().getReplyToComment());
        assertNull(comments.get(2).getReplyToComment());
        assertNull(comments.get(2).getChildren());
        assertEquals("start=0&count=25", server.requests().get(0).query);
    }

    @Test
    public void aCommentsRepliesComeUnderItAndSurviveAParcel() {
        GetCommentChildren item = new GetCommentChildren(PARKING_QUESTION, 0, 25);
        engine.invoke(item, 3);

        Comment parent = item.getOutput();
        assertEquals("includingParent=true&start=0&count=25", server.requests().get(0).query);
        assertEquals(PARKING_QUESTION, parent.getId());
        assertEquals(2, parent.getChildren().size());
        assertEquals("Yes, forty spaces", parent.getChildren().get(0).getText());
        assertNull(parent.getChildren().get(0).getChildren());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(parent, 0);
        parcel.setDataPosition(0);
        Comment copy = parcel.readParcelable(Comment.class.getClassLoader());
        parcel.recycle();
        assertEquals(2, copy.getChildren().size());
        assertEquals(parent.getChildren().get(1).getId(), copy.getChildren().get(1).getId());
        assertEquals(parent.getCreatedDate(), copy.getCreatedDate());
        // A reply read without replies of its own gets an empty list once it has been parcelled.
        assertTrue(copy.getChildren().get(0).getChildren().isEmpty());
    }

    @Test
    public void aCommentSentWithNullRepliesAndNoAnsweredCommentIsStillRead() throws Exception {
        Comment comment = Comment.deserialize(new JSONObject("{\"Id\":\"" + PARKING_QUESTION
                + "\",\"Type\":0,\"Text\":\"Is there parking?\",\"Children\":null,\"ReplyToComment\":null}"));
        assertEquals("Is there parking?", comment.getText());
        assertNull(comment.getReplyToComment());
        assertTrue(comment.getChildren().isEmpty());
    }

    @Test(expected = NotSupportedException.class)
    public void aCommentOfAnUnknownTypeIsRefused() throws Exception {
        Comment.deserialize(new JSONObject("{\"Id\":\"" + PARKING_QUESTION + "\",\"Type\":5}"));
    }
}
