package mimeno.momentgarden.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The voice recording screen when the microphone can't be had; in a class of its own, as its shadow asks for a sandbox of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordScreenTest.BusyMicrophone.class)
public class RecordScreenTest {

    private final MomentScreens screens = new MomentScreens();

    /** A microphone that another app holds: the recorder does not start, as on a device. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            throw new RuntimeException("start failed.");
        }
    }

    @Before
    public void setUp() {
        screens.signIn(MomentScreens.ME);
    }

    @After
    public void tearDown() {
        screens.signOut();
    }

    @Test
    public void aRecordingThatCannotStartIsNotShownAsRecording() {
        RecordActivity record = MomentScreens.build(RecordActivity.class, new Intent(screens.app, RecordActivity.class));
        record.findViewById(R.id.record).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, record.findViewById(R.id.recode_view).getVisibility());
    }
}
