package mimeno.wishingwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.AppSession;
import mimeno.wishingwell.model.Wish;

import collaboration.infrastructure.ui.BaseActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * The signed-in state the approvals screens run in, against the backend stand-in: Alex of the
 * stand-in corporation signed in through the app's own screens, with its services on the stand-in.
 * Opens the module's main page from the main screen's drawer, follows the screens it starts, and
 * waits for answers on the main looper.
 */
class WishingWellSession {
    static final String ME = "5f0c2a7e00014a108b2000000000a001";
    static final String BEA = "5f0c2a7e00014a108b2000000000a002";
    static final String TRIP = "5f0c2a7e00094a108b20000000003101";
    static final String EXPENSES_OF_BEA = "5f0c2a7e00094a108b20000000003102";

    final AppSession signedIn = new AppSession();
    final StubServer server = signedIn.server;
    private final String wishingWell = "/wishingwell/";

    /** Signed in through the app's own lookup and sign-in screens. */
    WishingWellSession() {
        signedIn.signIn();
    }

    void close() {
        signedIn.close();
    }

    /** The module's main page, opened from the main screen's drawer. */
    BaseActivity openMainPage() throws Exception {
        signedIn.openModule(WishingWellApplication.WishingWellAppId);
        final BaseActivity host = signedIn.main.get();
        waitForRequest("GET", "Users/" + ME + "/ParticipatedWishes", 1);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.findViewById(R.id.filter_view).getVisibility() == View.VISIBLE;
            }
        });
        return host;
    }

    /** The stand-in's application with this id, as the service sends it. */
    static Wish wish(String id) throws Exception {
        return Wish.deserializeWish(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                StubServer.DATA_FOLDER, "GET", "wishingwell", "Wishes", id + ".json")), "UTF-8"));
    }

    /** The screen the given one started last, opened with the intent it was started with. */
    <A extends Activity> A follow(Activity from, Class<A> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the screen's answer back to the screen that started it, as the platform does. */
    void answer(Activity from, Activity started) {
        assertTrue("the screen did not finish", started.isFinishing());
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    /** Hands another module's picker's answer back to the screen that started it. */
    void answer(Activity from, Intent data) {
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), Activity.RESULT_OK, data);
        idle();
    }

    /** A person's pause before the next step. */
    static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A person's tap, a moment after the last one. */
    static void tap(View view) {
        pause();
        assertTrue("not enabled: " + view, view.isEnabled() && view.isShown());
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("the screen did not get there", condition.call());
    }

    /** The requests the stand-in received for this path of the approvals service, in order. */
    List<RecordedRequest> requests(String method, String path) {
        List<RecordedRequest> found = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : server.requests()) {
            if (request.method.equals(method) && request.path.equals(wishingWell + path)) {
                found.add(request);
            }
        }
        return found;
    }

    RecordedRequest waitForRequest(final String method, final String path, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requests(method, path).size() >= count;
            }
        });
        return requests(method, path).get(count - 1);
    }

    /** The list laid out on a screen 480 wide and 3000 high, its rows made as the device makes them. */
    static ListView layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list;
    }

    /** The main page's list of applications, laid out. */
    static ListView homeList(Activity home) {
        return layOut(((PullToRefreshListView) home.findViewById(R.id.ww_home_listView)).getRefreshableView());
    }

    /** The list's row that shows the text. */
    static View rowOf(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** The texts the view shows, its own and those of the views inside it. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** The view showing the text, the first in the window of the activity. */
    static TextView viewWithText(Activity activity, String text) {
        TextView found = viewWithText(activity.getWindow().getDecorView(), text);
        if (found == null) {
            fail("no view shows " + text + " among " + texts(activity.getWindow().getDecorView()));
        }
        return found;
    }

    private static TextView viewWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
