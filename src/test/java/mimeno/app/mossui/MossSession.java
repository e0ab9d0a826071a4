package mimeno.app.mossui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.common.AppConstants;
import android.common.Guid;
import android.common.Storage;
import android.common.configuration.Configuration;
import android.common.http.HttpCacheDb;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import mimeno.app.R;
import mimeno.common.HostApplication;
import mimeno.common.ProvideModuleAction;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.moss.module.MossFile;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    final Application app = RuntimeEnvironment.getApplication();
    final StubServer server = StubServer.start(0);
    final MossApplication module = new MossApplication();

    private static class Host extends HostApplication {
        Host(Application base) {
            attachBaseContext(base);
        }

        @Override
        public ArrayList<ProvideModuleAction> importModuleActionView(Guid moduleId) {
            return new ArrayList<ProvideModuleAction>();
        }
    }

    MossSession() {
        String root = server.root();
        System.setProperty(AppConstants.SERVER_PROPERTY, root);
        HttpCacheDb.init(app);
        Configuration.initialize(app);
        Storage.initialize(app, "ioffice");
        CollaborationHeart.preInitialize(app, AppConstants.getGlobalDirectoryService(app),
                Guid.parse("E839AAC0-608A-4A74-8C60-71729670F0F5"), Guid.parse("930B6E61-C1BC-47D1-A930-4E25BF3C748F"));
        CollaborationHeart.resetCollaborationHeart(app);
        DirectoryConfiguration.setAccessToken(app, "token-1");
        DirectoryConfiguration.setCorporationId(app, CORPORATION);
        DirectoryConfiguration.setUserId(app, ALEX);
        DirectoryConfiguration.setDefaultDirectoryService(app, root + "directory/");
        // What an Office 365 sign-in leaves: the Graph service, its token and the account.
        LoginConfiguration.setAccountType(app, 365);
        LoginConfiguration.setAccountName(app, "alex.rivera@example.com");
        DirectoryConfiguration.setO365IsGraphOrFiles(app, true);
        DirectoryConfiguration.setDefaultMossService(app, root + "moss");
        DirectoryConfiguration.setO365AccessToken(app, "o365-token");
        CollaborationHeart.initializeCorporation(app);
        CollaborationHeart.initializeUser(app, ALEX);
    }

    void close() {
        LoadingView.dismiss();
        module.destroyModuleApplication();
        MagazineDownloader.reset();
        server.stop();
        HttpCacheDb.close();
        System.clearProperty(AppConstants.SERVER_PROPERTY);
    }

    /** A host screen showing the module's main page, created as the host creates a module. */
    BaseActivity openMainScreen() {
        module.onModuleCreated(new Host(app), module);
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FrameLayout page = new FrameLayout(host);
        page.setId(View.generateViewId());
        host.setAbContentView(page);
        host.getSupportFragmentManager().beginTransaction().add(page.getId(), module.fragment).commitNow();
        return host;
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
