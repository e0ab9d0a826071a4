package mimeno.app.mossui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.common.Guid;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import mimeno.app.AppSession;
import mimeno.app.R;
import mimeno.app.action.MimeNoHeart;

import collaboration.infrastructure.ui.BaseActivity;

import com.garmedor.moss.module.MossFile;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * The signed-in state the file screens run in, against the backend stand-in: Alex of the stand-in
 * corporation, signed in with an Office 365 account whose drive the stand-in holds. Opens the
 * module's main page as the host does, and acts on its rows and dialogs as a user would.
 */
class MossSession {
    static final Guid ALEX = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a001");
    static final Guid BEA = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a002");
    static final Guid CORPORATION = Guid.parse("5f0c2a7e-3b1d-4c8e-9a61-2d4b7e8f1c30");
    static final String DRIVE = "/moss/v1.0/users/alex.rivera@example.com/drive/";

    final AppSession signedIn = new AppSession();
    final Application app = signedIn.app;
    final StubServer server = signedIn.server;
    MossApplication module;

    /** Signed in with Office 365 through the app's own screens, which gives the files module. */
    MossSession() {
        signedIn.signInWithOffice365();
        module = (MossApplication) MimeNoHeart.getModuleApplication(MossApplication.mossAppId);
    }

    void close() {
        signedIn.close();
        MagazineDownloader.reset();
    }

    /** The module's main page, opened from the main screen's drawer. */
    BaseActivity openMainScreen() {
        signedIn.openModule(MossApplication.mossAppId);
        return signedIn.main.get();
    }

    /** The screen the given one started last, opened with the intent it was started with. */
    static <A extends Activity> A follow(Activity from, Class<A> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static ListView list(Activity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.moss_list)).getRefreshableView();
    }

    /** The names of the entries the list shows, in order. */
    static List<String> names(Activity screen) {
        ListView list = list(screen);
        List<String> names = new ArrayList<String>();
        for (int position = list.getHeaderViewsCount(); position < list.getCount(); position++) {
            names.add(((MossFile) list.getItemAtPosition(position)).name);
        }
        return names;
    }

    /** The list position of the entry with this name. */
    static int position(Activity screen, String name) {
        ListView list = list(screen);
        for (int position = list.getHeaderViewsCount(); position < list.getCount(); position++) {
            if (name.equals(((MossFile) list.getItemAtPosition(position)).name)) {
                return position;
            }
        }
        throw new AssertionError("no entry " + name + " in " + names(screen));
    }

    static MossFile entry(Activity screen, String name) {
        return (MossFile) list(screen).getItemAtPosition(position(screen, name));
    }

    /** A tap on the entry's row, its row laid out first as the list shows it. */
    static void tapEntry(Activity screen, String name) {
        ListView list = list(screen);
        int position = position(screen, name);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
    }

    /** A long press on the entry's row. */
    static void pressEntry(Activity screen, String name) {
        ListView list = list(screen);
        int position = position(screen, name);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void tap(View view) {
        assertTrue("not shown: " + view, view.isShown() || view.getVisibility() == View.VISIBLE);
        assertTrue("not clickable: " + view, view.performClick());
        idle();
    }

    /** The dialog shown last. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        return dialog;
    }

    /** A tap on the row of the menu dialog shown last that reads so. */
    static void chooseInMenu(int listId, String text) {
        ListView menu = (ListView) dialog().findViewById(listId);
        for (int position = 0; position < menu.getCount(); position++) {
            if (text.equals(menu.getItemAtPosition(position))) {
                menu.performItemClick(null, position, position);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + text);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper, where answers arrive, until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("the screen did not get there", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** The requests the stand-in received with this method and path, in order. */
    List<RecordedRequest> requests(String method, String path) {
        List<RecordedRequest> found = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : server.requests()) {
            if (request.method.equals(method) && request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }
}
