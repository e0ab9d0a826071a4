package mimeno.momentgarden.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.common.Guid;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.AppSession;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * What the moments screens' tests share: the signed-in state against the backend stand-in, the
 * module's main screen opened from the main screen's drawer, and waiting for the answers that
 * arrive on the main looper.
 */
class MomentScreens {

    static final Guid ME = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a001");
    static final Guid BEA = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a002");
    static final Guid CORPORATION = Guid.parse("5f0c2a7e-3b1d-4c8e-9a61-2d4b7e8f1c30");

    final Application app = RuntimeEnvironment.getApplication();
    StubServer server;

    AppSession session;

    /**
     * Signed in through the app's own lookup and sign-in screens as Alex; another user of the
     * corporation then takes his place, as a sign-in of that user leaves it.
     */
    void signIn(Guid userId) {
        session = new AppSession();
        server = session.server;
        if (LoginConfiguration.isO365Login(app)) {
            session.signInWithOffice365();
        } else {
            session.signIn();
        }
        if (!userId.equals(ME)) {
            DirectoryConfiguration.setUserId(app, userId);
            CollaborationHeart.initializeUser(app, userId);
        }
    }

    void signOut() {
        // What a test leaves open closes with it: the main screen with its fragment's observers.
        session.main.pause().stop().destroy();
        session.close();
    }

    /**
     * Opens the module's main screen from the main screen's drawer, as a person does, then waits for
     * the moments.
     */
    BaseActivity openHome() {
        // a phone used by touch, where a list may show its first row even when that row takes no
        // selection
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        session.openModule(MomentApplication.momentAppId);
        final BaseActivity activity = session.main.get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = momentList(activity).getRefreshableView();
                return list.getAdapter().getCount() > list.getHeaderViewsCount();
            }
        });
        return activity;
    }

    static PullToRefreshListView momentList(Activity activity) {
        return (PullToRefreshListView) activity.findViewById(R.id.moment_list);
    }

    /** The row of the list's item at the position, laid out as the list shows it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Scrolls the list to show its item at the position: a row above those shown is scrolled to as
     * a finger does, since a row that takes no selection (the pull row) is never selected.
     */
    static void scrollTo(final ListView list, final int position) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (above(list, position)) {
                    list.scrollListBy(-list.getHeight());
                } else {
                    list.setSelection(position);
                }
                // the next frame lays the list out
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return !above(list, position) && position <= list.getLastVisiblePosition();
            }
        });
    }

    /** Whether the row is above those shown, or is the first and not shown whole. */
    private static boolean above(ListView list, int position) {
        return position < list.getFirstVisiblePosition() || (position == 0 && list.canScrollVertically(-1));
    }

    /** The row the list shows for its item at the position, scrolled into sight. */
    static View shownRow(ListView list, int position) {
        scrollTo(list, position);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not shown", row);
        return row;
    }

    /** A finger put on the view, moved by the distance, and lifted, once a refresh shown has ended. */
    static void drag(final View view, float fromY, float toY) {
        if (view instanceof PullToRefreshListView) {
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !((PullToRefreshListView) view).isRefreshing();
                }
            });
        }
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int step = 1; step <= 5; step++) {
            float y = fromY + (toY - fromY) * step / 5;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + step * 20, android.view.MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 120, android.view.MotionEvent.ACTION_UP, 50, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Runs the main looper, where answers arrive, until the condition holds. */
    static void await(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A tap a second after the one before, as a person taps. */
    static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The requests the stand-in received for the method and path, oldest first. */
    List<RecordedRequest> requests(String method, String path) {
        List<RecordedRequest> found = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : server.requests()) {
            if (request.method.equals(method) && request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The first request for the method and path, waiting for it. */
    RecordedRequest request(final String method, final String path) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !requests(method, path).isEmpty();
            }
        });
        return requests(method, path).get(0);
    }

    /** The activity the screen started, built and shown. */
    static <T extends Activity> T build(Class<T> type, Intent intent) {
        assertNotNull("nothing started", intent);
        assertTrue(intent.getComponent().getClassName(), type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the screen started, built and shown. */
    static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
        return build(type, shadowOf(from).getNextStartedActivity());
    }

    /** The view showing the text in the window of the activity, or null. */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    /** Taps the item at the position in the list of the dialog shown last. */
    static void chooseInDialog(int position) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView items = (ListView) dialog.findViewById(R.id.dialog_list);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the confirming button of the alert shown last. */
    static void confirm() {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String id(Guid guid) {
        return guid.toString().replace("-", "");
    }
}
