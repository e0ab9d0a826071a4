package mimeno.app;

import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.common.log.Logger;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import mimeno.common.SignedInStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class FeedbackTest {

    private SignedInStandIn standIn;

    @Before
    public void setUp() {
        standIn = new SignedInStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static View send(FeedBackActivity screen) {
        return screen.getTitleBar().getRightLayout().getChildAt(0);
    }

    @Test
    public void feedbackIsSentWithTheAppsLog() {
        Logger.info("FeedbackTest", "the app has written its log");
        final FeedBackActivity screen = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_message)).setText("The map opens slowly on site");
        ((EditText) screen.findViewById(R.id.et_phone)).setText("13800138000");
        tap(send(screen));

        standIn.request("POST", "/globalbo/Feedbacks/Attachments/Upload");
        String body = standIn.request("POST", "/globalbo/Feedbacks/Add").body;
        assertTrue(body, body.contains("The map opens slowly on site") && body.contains("13800138000")
                && body.contains("templog.txt"));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    @Test
    public void picturesChosenStayWhenTheScreenIsRecreated() {
        ActivityController<FeedBackActivity> controller = Robolectric.buildActivity(FeedBackActivity.class).setup();
        Intent chosen = new Intent().putExtra("imagePathList", new ArrayList<String>(Arrays.asList("/sdcard/site.jpg")));
        controller.get().onActivityResult(101, Activity.RESULT_OK, chosen);
        controller.recreate();

        // the picture and the add tile
        assertEquals(2, ((GridView) controller.get().findViewById(R.id.image_gv)).getAdapter().getCount());
    }

    @Test
    public void anEmptyFeedbackIsRefused() {
        FeedBackActivity screen = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        tap(send(screen));

        assertEquals(screen.getString(R.string.feedback_content_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(standIn.server.requests().isEmpty());
    }
}
