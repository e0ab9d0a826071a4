package mimeno.newsboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mimeno.app.AppSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * The signed-in state the news screens run in, against the backend stand-in: Alex of the stand-in
 * corporation signed in through the app's own screens (mimeno.app.AppSession), the module's main
 * page opened from the main screen's drawer as a person opens it; waits for the screens' answers,
 * which arrive on the main looper.
 */
class NewsBoardSession {
    final AppSession signedIn = new AppSession();
    final StubServer server = signedIn.server;

    void close() {
        signedIn.close();
    }

    /** The module's main page, opened from the main screen once signed in. */
    NewsBoardFragment openMainScreen() {
        return signedIn.openModule(NewsBoardApplication.newsBoardAppId);
    }

    /** The screen the given one started last, opened with the intent it was started with. */
    <A extends Activity> A follow(Activity from, Class<A> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("the screen did not get there", condition.call());
    }

    /** The requests the stand-in received for paths ending so, in order. */
    List<RecordedRequest> requests(String method, String pathEnd) {
        List<RecordedRequest> found = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : server.requests()) {
            if (request.method.equals(method) && request.path.endsWith(pathEnd)) {
                found.add(request);
            }
        }
        return found;
    }

    void waitForRequest(final String method, final String pathEnd, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requests(method, pathEnd).size() >= count;
            }
        });
    }

    /** The texts the view shows, its own and those of the views inside it. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** A finger put on the view, moved by the distance, and lifted. */
    static void drag(View view, float fromY, float toY) {
        long time = System.currentTimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int step = 1; step <= 5; step++) {
            float y = fromY + (toY - fromY) * step / 5;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, 50, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
