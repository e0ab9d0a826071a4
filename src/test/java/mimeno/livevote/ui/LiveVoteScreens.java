package mimeno.livevote.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.common.Guid;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.AppSession;
import mimeno.livevote.ui.utils.FastClickUtils;

import collaboration.infrastructure.ui.BaseActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.RecordedRequest;
import stubserver.StubServer;

/**
 * What the votes screens' tests share: the signed-in state against the backend stand-in, the
 * module's main screen opened from the main screen's drawer, and waiting for the answers that
 * arrive on the main looper.
 */
class LiveVoteScreens {

	static final Guid ME = Guid.parse("5f0c2a7e00014a108b2000000000a001");
	static final Guid CARL = Guid.parse("5f0c2a7e00014a108b2000000000a003");
	static final Guid CORPORATION = Guid.parse("5f0c2a7e3b1d4c8e9a612d4b7e8f1c30");

	final Application app = RuntimeEnvironment.getApplication();
	StubServer server;

	AppSession session;

	/** Signed in through the app's own lookup and sign-in screens. */
	void signIn() {
		session = new AppSession();
		server = session.server;
		session.signIn();
		// A new process: no tap has been guarded yet.
		try {
			Field lastClickTime = FastClickUtils.class.getDeclaredField("lastClickTime");
			lastClickTime.setAccessible(true);
			lastClickTime.set(null, Long.MIN_VALUE / 2);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void signOut() {
		// What a test leaves open closes with it: the main screen with its fragment's observers.
		session.main.pause().stop().destroy();
		session.close();
	}

	/**
	 * Opens the module's main screen from the main screen's drawer, as a person does, then waits for
	 * the vote cards.
	 */
	BaseActivity openHome() {
		session.openModule(LiveVoteApplication.voteAppId);
		BaseActivity activity = session.main.get();
		await(() -> requests("GET", "/livevote/Users/" + ME + "/ParticipatedVotes").size() == 1
				&& activity.findViewById(R.id.vote_cards_view) != null
				&& ((android.support.v4.view.ViewPager) activity.findViewById(R.id.vote_cards_view)).getAdapter().getCount() > 0);
		return activity;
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

	/** A user's pause before the next tap. */
	static void pause() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A user's tap, a moment after the last one. */
	static void tap(View view) {
		pause();
		assertTrue("not clickable: " + view, view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the activity started last, started as the platform would. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
		assertNotNull("nothing started", started);
		assertTrue(started.intent.getComponent().getClassName(), started.intent.getComponent().getClassName().equals(screen.getName()));
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** Hands the started screen's answer back to the screen that started it. */
	static void answer(Activity from, int resultCode, Intent data) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(started.intent, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The card on the home screen that shows this subject. */
	static View card(FragmentActivity home, String subject) {
		ViewGroup pager = (ViewGroup) home.findViewById(R.id.vote_cards_view);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View card = pager.getChildAt(i);
			if (subject.equals(((TextView) card.findViewById(R.id.lv_sponsor_name)).getText().toString())) {
				return card;
			}
		}
		throw new AssertionError("no card " + subject);
	}

	/** The options list's "add an option" row, scrolled into view. */
	static View footer(ListView rows) {
		rows.setSelection(rows.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = rows.getChildCount() - 1; i >= 0; i--) {
			View add = rows.getChildAt(i).findViewById(R.id.todo_add_group);
			if (add != null) {
				return add;
			}
		}
		throw new AssertionError("no add row");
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
