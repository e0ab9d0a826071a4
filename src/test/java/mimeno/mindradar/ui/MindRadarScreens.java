package mimeno.mindradar.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.common.Guid;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.AppSession;

import collaboration.infrastructure.ui.BaseActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * What the survey screens' tests share: the signed-in state against the backend stand-in, the
 * module's main screen opened from the main screen's drawer, and the user's taps.
 */
class MindRadarScreens {

	static final Guid ME = Guid.parse("5f0c2a7e00014a108b2000000000a001");
	static final Guid CORPORATION = Guid.parse("5f0c2a7e3b1d4c8e9a612d4b7e8f1c30");
	static final String OFFSITE = "5f0c2a7e000d4a108b2000000000d001";
	static final String CANTEEN = "5f0c2a7e000d4a108b2000000000d002";

	final Application app = RuntimeEnvironment.getApplication();
	StubServer server;

	AppSession session;

	/** Signed in through the app's own lookup and sign-in screens. */
	void signIn() {
		session = new AppSession();
		server = session.server;
		session.signIn();
	}

	void signOut() {
		session.close();
	}

	/**
	 * Opens the module's main screen from the main screen's drawer, as a person does, then waits for
	 * the surveys.
	 */
	BaseActivity openHome() {
		session.openModule(MindRadarApplication.mindRadarAppId);
		BaseActivity activity = session.main.get();
		await(() -> list(activity).getAdapter() != null && list(activity).getLastVisiblePosition() > list(activity).getHeaderViewsCount());
		return activity;
	}

	static ListView list(Activity home) {
		return ((PullToRefreshListView) home.findViewById(R.id.mindardar_list)).getRefreshableView();
	}

	/** The row of the survey with this title, scrolled into view. */
	static View row(Activity home, String title) {
		ListView list = list(home);
		for (int position = 0; position < list.getCount(); position++) {
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView rowTitle = (TextView) list.getChildAt(i).findViewById(R.id.question_title);
				if (rowTitle != null && title.equals(rowTitle.getText().toString())) {
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no survey " + title);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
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

	/** A user's tap, a moment after the last one. */
	static void tap(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue("not clickable: " + view, view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the activity started last, started as the platform would. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent started = shadowOf(from).peekNextStartedActivity();
		assertTrue("nothing started", started != null);
		assertTrue(started.getComponent().getClassName(), started.getComponent().getClassName().equals(screen.getName()));
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Hands the started screen's answer back to the screen that started it. */
	static void answer(Activity from, Activity screen) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	ArrayList<RecordedRequest> requests(String method, String path) {
		ArrayList<RecordedRequest> found = new ArrayList<RecordedRequest>();
		for (RecordedRequest request : server.requests()) {
			if (request.method.equals(method) && request.path.equals(path)) {
				found.add(request);
			}
		}
		return found;
	}
}
