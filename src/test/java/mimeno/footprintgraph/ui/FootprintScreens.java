package mimeno.footprintgraph.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.common.Guid;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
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

import com.amap.api.location.AMapLocationClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
    static final Guid DANA = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a004");
    static final Guid CORPORATION = Guid.parse("5f0c2a7e-3b1d-4c8e-9a61-2d4b7e8f1c30");

    final Application app = RuntimeEnvironment.getApplication();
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

    /**
     * The device lets the app locate the user: the permission granted, and AMap's privacy notice
     * shown and agreed to, which its location client asks for before it starts.
     */
    void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AMapLocationClient.updatePrivacyShow(app, true, true);
        AMapLocationClient.updatePrivacyAgree(app, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The device's GPS reports the place, again and again, until the condition holds. */
    void standAt(double latitude, double longitude, Callable<Boolean> condition) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long deadline = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                assertTrue("no fix reached the screen", System.currentTimeMillis() < deadline);
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(latitude);
                fix.setLongitude(longitude);
                fix.setAccuracy(5);
                // What a receiver's fix carries: AMap takes a fix without satellites or height
                // for a mock one.
                fix.setAltitude(12);
                fix.setSpeed(0.5f);
                fix.setBearing(90);
                Bundle satellites = new Bundle();
                satellites.putInt("satellites", 9);
                fix.setExtras(satellites);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locationManager).simulateLocation(fix);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the screen once, as the device draws a frame: the map reports itself loaded. */
    static void drawn(Activity screen) {
        View window = screen.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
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

    /** Answers the screen that the activity started for a result without showing it (a device's camera, say). */
    static Intent answerStarted(Activity from, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", started);
        shadowOf(from).receiveResult(started.intent, resultCode, data);
        idle();
        return started.intent;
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
