package mimeno.app.talktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.common.Guid;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mimeno.app.talktime.action.LoadingData;
import mimeno.app.AppSession;

import com.garmedor.talktime.database.TalkDB;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * The signed-in state the talk screens run in, against the backend stand-in: Alex of the
 * stand-in corporation, with its services on the stand-in. syncTalks fetches the talks with new
 * messages into the phone's store, as the app does when the hub says a talk changed; the module's
 * main screen is opened from the main screen's drawer after signing in through the app's own
 * screens.
 */
class TalkSession {
    static final Guid ALEX = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a001");
    static final Guid BEA = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a002");
    static final Guid CARL = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a003");
    /** Alex and Bea's talk */
    static final Guid BEA_TALK = Guid.parse("5f0c2a7e-0005-4a10-8b20-00000000e001");
    /** the "Site visit" group of Alex, Bea and Carl */
    static final Guid SITE_TALK = Guid.parse("5f0c2a7e-0005-4a10-8b20-00000000e002");

    final AppSession signedIn = new AppSession();
    final Application app = signedIn.app;
    final StubServer server = signedIn.server;

    /** Signed in through the app's own lookup and sign-in screens. */
    TalkSession() {
        signedIn.signIn();
    }

    void close() {
        signedIn.close();
    }

    /** Fetches the talks with new messages and their messages into the phone's store. */
    void syncTalks() throws Exception {
        new LoadingData(app).execute();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TalkDB.getTalk(app, BEA_TALK) != null && TalkDB.getTalk(app, SITE_TALK) != null
                        && !requests("POST", "/Talks/" + SITE_TALK + "/Messages/MarkRead").isEmpty();
            }
        });
    }

    /** The module's main page, the talk list, opened from the main screen's drawer. */
    TalkFragment openMainScreen() {
        return signedIn.openModule(TalkTimeApplication.talkTimeAppId);
    }

    /** The screen the given one started last, opened with the intent it was started with. */
    <A extends Activity> A follow(Activity from, Class<A> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The message of the stand-in's data with the id ending so, as "f101". */
    static Guid id(String messageNumber) {
        return Guid.parse("5f0c2a7e-0006-4a10-8b20-00000000" + messageNumber);
    }

    /** A tap a second after the one before, as a person taps. */
    static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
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

    /** Waits for the count-th request to a path ending so and gives it. */
    RecordedRequest waitForRequest(final String method, final String pathEnd, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requests(method, pathEnd).size() >= count;
            }
        });
        return requests(method, pathEnd).get(count - 1);
    }

    /** The texts the view shows, its own and those of the visible views inside it. */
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
}
