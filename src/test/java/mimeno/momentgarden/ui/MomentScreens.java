package mimeno.momentgarden.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.common.AppConstants;
import android.common.Guid;
import android.common.Storage;
import android.common.configuration.Configuration;
import android.common.http.HttpCacheDb;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.common.HostApplication;
import mimeno.common.ProvideModuleAction;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.hubs.UploadFile;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * What the moments screens' tests share: the signed-in state against the backend stand-in, the
 * module's main screen opened as the host opens it, and waiting for the answers that arrive on
 * the main looper.
 */
class MomentScreens {

    static final Guid ME = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a001");
    static final Guid BEA = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a002");
    static final Guid CORPORATION = Guid.parse("5f0c2a7e-3b1d-4c8e-9a61-2d4b7e8f1c30");

    final Application app = RuntimeEnvironment.getApplication();
    StubServer server;
    private ActivityController<BaseActivity> home;

    /** The host's side of the start: the settings a corporation lookup and sign-in leave. */
    void signIn(Guid userId) {
        HttpCacheDb.init(app);
        server = StubServer.start(0);
        System.setProperty(AppConstants.SERVER_PROPERTY, server.root());
        Configuration.initialize(app);
        Storage.initialize(app, "ioffice");
        CollaborationHeart.preInitialize(app, AppConstants.getGlobalDirectoryService(app), Guid.newGuid(), Guid.newGuid());
        DirectoryConfiguration.setAccessToken(app, "token-" + server.port());
        DirectoryConfiguration.setCorporationId(app, CORPORATION);
        DirectoryConfiguration.setUserId(app, userId);
        DirectoryConfiguration.setDefaultDirectoryService(app, server.root() + "directory/");
        DirectoryConfiguration.setDefaultImageService(app, server.root() + "image/");
        DirectoryConfiguration.setDefaultAudioService(app, server.root() + "audio/");
        DirectoryConfiguration.setDefaultMimeNoService(app, server.root() + "mimeno/");
        DirectoryConfiguration.setDefaultMomentService(app, server.root() + "momentgarden/");
        UploadFile.initialize(DirectoryConfiguration.getDefaultImageService(app), DirectoryConfiguration.getDefaultAudioService(app), null);
        CollaborationHeart.resetCollaborationHeart(app);
        CollaborationHeart.initializeCorporation(app);
        CollaborationHeart.initializeUser(app, userId);
        BOImageLoader.init(app);
        collaboration.common.emoji.Emoji.initialize(app);
        // A new process: no tap has been guarded yet.
        resetLastClick(com.handmark.pulltorefresh.library.internal.Utils.class);
        resetLastClick(collaboration.infrastructure.ui.andbase.AbViewUtil.class);
    }

    private static void resetLastClick(Class<?> guard) {
        try {
            Field field = guard.getDeclaredField("lastClickTime");
            field.setAccessible(true);
            field.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void signOut() {
        // What a test leaves open closes with it: the shared loading dialog and the home screen
        // with its fragment's observers.
        LoadingView.dismiss();
        if (home != null) {
            home.pause().stop().destroy();
        }
        new MomentApplication().destroyModuleApplication();
        server.stop();
        HttpCacheDb.close();
        System.clearProperty(AppConstants.SERVER_PROPERTY);
    }

    /** The app's host, as far as a module sees it. */
    static class Host extends HostApplication {
        Host(Application base) {
            attachBaseContext(base);
        }

        @Override
        public ArrayList<ProvideModuleAction> importModuleActionView(Guid moduleId) {
            return new ArrayList<ProvideModuleAction>();
        }
    }

    /**
     * Creates the module as the host does and shows its main fragment in a screen with the app's
     * title bar, then waits for the moments.
     */
    BaseActivity openHome() {
        // a phone used by touch, where a list may show its first row even when that row takes no
        // selection
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MomentApplication module = new MomentApplication();
        module.onModuleCreated(new Host(app), module);
        home = Robolectric.buildActivity(BaseActivity.class).setup();
        final BaseActivity activity = home.get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setAbContentView(container);
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), module.fragment).commitNow();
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

    /** Scrolls the list to show its item at the position. */
    static void scrollTo(final ListView list, final int position) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.setSelection(position);
                // the next frame lays the list out
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition();
            }
        });
    }

    /** The row the list shows for its item at the position, scrolled into sight. */
    static View shownRow(ListView list, int position) {
        scrollTo(list, position);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not shown", row);
        return row;
    }

    /** A finger put on the view, moved by the distance, and lifted. */
    static void drag(View view, float fromY, float toY) {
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
        long deadline = System.currentTimeMillis() + 20000;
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
