package mimeno.livevote.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import collaboration.infrastructure.ui.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveVoteResultsTest {

	private static final String LOGO = "5f0c2a7e00074a108b20000000007003";
	private static final String LOGO_SUBJECT = "Which logo do you prefer?";

	private final LiveVoteScreens screens = new LiveVoteScreens();

	@Before
	public void setUp() {
		screens.signIn();
	}

	@After
	public void tearDown() {
		screens.signOut();
	}

	@Test
	public void theResultsShowEachOptionsShareAndWhoChoseIt() {
		BaseActivity home = screens.openHome();
		((ViewPager) home.findViewById(R.id.vote_cards_view)).setCurrentItem(2);
		View logo = LiveVoteScreens.card(home, LOGO_SUBJECT);
		LiveVoteScreens.tap(logo.findViewById(R.id.lv_result_btn));
		LvVoteResultActivity results = LiveVoteScreens.follow(home, LvVoteResultActivity.class);
		ListView rows = (ListView) results.findViewById(R.id.lv_result_list_view);
		LiveVoteScreens.await(() -> rows.getAdapter() != null && rows.getChildCount() == 2);

		assertEquals(1, screens.requests("GET", "/livevote/Votes/" + LOGO + "/Reports").size());
		assertEquals("Voters: 3, votes in all: 3", ((TextView) results.findViewById(R.id.lv_joined_count)).getText().toString());
		assertEquals("Blue wave", text(rows.getChildAt(0), R.id.lv_result_item_content));
		assertEquals("Votes: 2 (66.6%)", text(rows.getChildAt(0), R.id.lv_result_item_rate));
		assertEquals("Votes: 1 (33.3%)", text(rows.getChildAt(1), R.id.lv_result_item_rate));
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.lv_result_item_histogram_view).getVisibility());

		LiveVoteScreens.pause();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Dialog voters = ShadowDialog.getLatestDialog();
		assertEquals("Option A, votes: 2 (66.6%)", text(voters.findViewById(R.id.optionContent), R.id.optionContent));
		GridView grid = (GridView) voters.findViewById(R.id.voters);
		LiveVoteScreens.await(() -> grid.getChildCount() == 2
				&& "Carl Duarte".equals(text(grid.getChildAt(0), R.id.name))
				&& "Alex Rivera".equals(text(grid.getChildAt(1), R.id.name)));
	}

	@Test
	public void aVoteItsCreatorDeletesLeavesTheCards() {
		BaseActivity home = screens.openHome();
		ViewPager pager = (ViewPager) home.findViewById(R.id.vote_cards_view);
		pager.setCurrentItem(2);
		LiveVoteScreens.tap(LiveVoteScreens.card(home, LOGO_SUBJECT).findViewById(R.id.lv_delete));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Colleagues have voted on it, and the prompt says so.
		assertEquals(home.getString(R.string.lv_delete_prompt3), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		LiveVoteScreens.await(() -> pager.getAdapter().getCount() == 4);
		assertEquals(1, screens.requests("POST", "/livevote/Votes/" + LOGO + "/Delete").size());
		assertEquals(home.getString(R.string.lv_delete_sucessed), ShadowToast.getTextOfLatestToast());
		assertEquals("3 / 4", ((TextView) home.findViewById(R.id.viewflowindic)).getText().toString());
	}

	private static String text(View view, int id) {
		View found = view.getId() == id ? view : view.findViewById(id);
		return ((TextView) found).getText().toString();
	}
}
