package mimeno.footprintgraph.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.AppSession;
import mimeno.app.MainActivity;

import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.adapter.SelectedIndexUserAdapter;
import collaboration.infrastructure.ui.view.PinnedHeaderPullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * What the footprint screens' tests share: Alex Rivera signed in to the stand-in's corporation
 * through the app's own screens, the footprint module's main screen opened from the main screen's
 * drawer, and the user's taps.
 */
class FootprintScreens {

    static final Guid ME = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a001");
    static final Guid BEA = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a002");
    static final Guid CARL = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a003");

    StubServer server;
    /** The screens opened, closed at sign-out so that none keeps listening to the next test. */
    private static final ArrayList<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

    AppSession session;

    /** Signed in through the app's own lookup and sign-in screens. */
    void signIn() {
        session = new AppSession();
        server = session.server;
        session.signIn();
    }

    void signOut() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) {
                opened.get(i).pause().stop().destroy();
            }
        }
        opened.clear();
        session.close();
    }

    /** The module's main page, opened from the main screen's drawer. */
    MainActivity openModule() {
        opened.add(session.main);
        session.openModule(FootprintGraphApplication.footprintGraphAppId);
        idle();
        return session.main.get();
    }

    private static <T extends Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        return controller.setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where the answers arrive, until the condition holds. */
    static void await(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A user's tap, a moment after the last one. */
    static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("not clickable: " + view, view.isClickable() && view.isEnabled());
        view.performClick();
        idle();
    }

    /** A tap on the list's row at the position (headers included). */
    static void tapRow(AdapterView<?> list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(list).performItemClick(position);
        idle();
    }

    /** The screen the activity started last, started as the platform would. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).peekNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return open(Robolectric.buildActivity(screen, started));
    }

    /** Hands the result the started screen finished with back to the screen that started it. */
    static void answer(Activity from, Activity screen) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", started);
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Ticks the colleagues in the colleague picker and confirms. */
    static void pickColleagues(PickFriendsActivity picker, Guid... userIds) {
        final ListView list = ((PinnedHeaderPullToRefreshListView) picker.findViewById(R.id.pick_friends_list)).getRefreshableView();
        await(() -> list.getAdapter() != null && list.getCount() > list.getHeaderViewsCount());
        SelectedIndexUserAdapter adapter = (SelectedIndexUserAdapter) (list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter());
        for (Guid userId : userIds) {
            tapRow(list, list.getHeaderViewsCount() + adapter.getUserPosition(userId));
        }
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The list's row (a child view) that shows the text somewhere, scrolled into view. */
    static View row(ListView list, String text) {
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (findText(list.getChildAt(i), text) != null) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The view showing exactly the text, or null. */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The requests the stand-in got with the method and path, oldest first. */
    ArrayList<RecordedRequest> requests(String method, String path) {
        ArrayList<RecordedRequest> found = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : server.requests()) {
            if (request.method.equals(method) && request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The stand-in's path of the footprint service for the user: /footprintgraph/Users/{id}/... */
    static String userPath(Guid userId, String rest) {
        return "/footprintgraph/Users/" + userId.toString() + rest;
    }
}
