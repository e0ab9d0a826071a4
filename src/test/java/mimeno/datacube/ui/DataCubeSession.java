package mimeno.datacube.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.AppSession;
import mimeno.app.action.MimeNoHeart;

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
 * The signed-in state the report screens run in, against the backend stand-in: Alex of the
 * stand-in corporation, signed in through the app's own screens, with the report service and the
 * template shop on the stand-in. Opens the module's main page from the main screen's drawer; the
 * screens' answers arrive on the main looper.
 */
class DataCubeSession {
    static final Guid CORPORATION = Guid.parse("5f0c2a7e-3b1d-4c8e-9a61-2d4b7e8f1c30");
    static final String DAILY_SALES = "5f0c2a7e00064a108b2000000000f001";

    final AppSession signedIn = new AppSession();
    final StubServer server = signedIn.server;
    final DataCubeApplication module;

    /** Signed in through the app's own lookup and sign-in screens. */
    DataCubeSession() {
        signedIn.signIn();
        module = (DataCubeApplication) MimeNoHeart.getModuleApplication(DataCubeApplication.dataCubeAppId);
    }

    void close() {
        signedIn.close();
    }

    /** The module's main page, opened from the main screen's drawer. */
    BaseActivity openMainScreen() throws Exception {
        signedIn.openModule(DataCubeApplication.dataCubeAppId);
        idle();
        return signedIn.main.get();
    }

    /** The list of the main page's page of that kind (the pages are side by side). */
    ListView pageList(Class<?> page) {
        for (android.support.v4.app.Fragment fragment : module.fragment.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return ((PullToRefreshListView) fragment.getView().findViewById(R.id.listView)).getRefreshableView();
            }
        }
        fail("no page " + page.getSimpleName());
        return null;
    }

    /** The screen the given one started last, opened with the intent it was started with. */
    <A extends Activity> A follow(Activity from, Class<A> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the row of the list or grid that shows the text. */
    static void tapItem(android.widget.AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        fail("no row shows " + text);
    }

    /** The row of the list that shows the text. */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        fail("no row shows " + text);
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A tap a second after the one before, as a person taps. */
    static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("the view can't be tapped", view.isEnabled() && (view.isShown() || view.getParent() == null));
        view.performClick();
        idle();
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

    RecordedRequest waitForRequest(final String method, final String pathEnd) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !requests(method, pathEnd).isEmpty();
            }
        });
        return requests(method, pathEnd).get(0);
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

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
