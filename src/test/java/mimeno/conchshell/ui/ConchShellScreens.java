package mimeno.conchshell.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import mimeno.app.AppSession;
import mimeno.app.MainActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * The notice screens' common ground: the stand-in server and the signed-in user of its data (Alex
 * Rivera, whose corporation has the notices module).
 */
public abstract class ConchShellScreens {
    static final Guid ME = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a001");
    static final Guid CORPORATION = Guid.parse("5f0c2a7e-3b1d-4c8e-9a61-2d4b7e8f1c30");
    /** A notice from Bea that Alex has not read. */
    static final Guid FIRE_DRILL = Guid.parse("5f0c2a7e-0005-4a10-8b20-00000000e001");
    /** An unread prompt with a web page. */
    static final Guid WELCOME = Guid.parse("5f0c2a7e-0005-4a10-8b20-00000000e003");

    protected StubServer server;

    protected AppSession session;

    /** Signed in through the app's own lookup and sign-in screens. */
    @Before
    public void signIn() {
        session = new AppSession();
        server = session.server;
        session.signIn();
    }

    @After
    public void signOut() {
        session.close();
    }

    /** The module's main screen, opened from the main screen's drawer. */
    protected MainActivity openModule() {
        session.openModule(ConchShellApplication.conchShellAppId);
        return session.main.get();
    }

    /** The prompts tab of the module's main screen. */
    protected static ListView openPrompts(final MainActivity screen) throws Exception {
        screen.findViewById(R.id.prompt_item).performClick();
        waitUntil(() -> screen.findViewById(R.id.prompt_list) != null);
        return ((PullToRefreshListView) screen.findViewById(R.id.prompt_list)).getRefreshableView();
    }

    /** The rows of data a list shows, its header and footer rows aside. */
    protected static int dataCount(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount();
    }

    /** The row of the list's data at the index given, its header rows aside. */
    protected static View row(ListView list, int index) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }

    /** Runs the main looper, where the server's answers arrive, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("the screen did not get there", condition.call());
    }

    private static int taps;

    /**
     * Lets the clock run on before a tap that the double-tap guard watches: the guard keeps the
     * last tap's time across tests, so each such tap comes later than any before it.
     */
    protected static void laterTap() {
        taps++;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(taps));
    }

    /** The request the server got with the method and path given, or null. */
    protected RecordedRequest request(String method, String path) {
        for (RecordedRequest request : server.requests()) {
            if (request.method.equals(method) && request.path.equals(path)) {
                return request;
            }
        }
        return null;
    }

    protected static String n(Guid id) {
        return id.toString();
    }
}
