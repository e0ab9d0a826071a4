package mimeno.livevote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import mimeno.livevote.datamodel.VoteChoice;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveVoteTimeRulesTest {

	private static final String PARTY = "Summer party date";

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
	public void aCardFollowsItsVotesTimeWindow() {
		BaseActivity home = screens.openHome();
		View lunch = LiveVoteScreens.card(home, "Where should the team lunch be on Friday?");
		int progress = ((SeekBar) lunch.findViewById(R.id.lv_time_progress)).getProgress();
		assertTrue("" + progress, progress > 0 && progress < 100);

		ViewPager pager = (ViewPager) home.findViewById(R.id.vote_cards_view);
		pager.setCurrentItem(3);
		// Past its end and never answered: its results, no longer a vote to answer.
		View party = LiveVoteScreens.card(home, PARTY);
		assertEquals(100, ((SeekBar) party.findViewById(R.id.lv_time_progress)).getProgress());
		assertEquals(View.GONE, party.findViewById(R.id.lv_voting_btn).getVisibility());
		assertEquals(View.VISIBLE, party.findViewById(R.id.lv_result_btn).getVisibility());

		pager.setCurrentItem(4);
		View plants = LiveVoteScreens.card(home, "Which plants for the office?");
		assertEquals(0, ((SeekBar) plants.findViewById(R.id.lv_time_progress)).getProgress());
		assertEquals(View.VISIBLE, plants.findViewById(R.id.lv_voting_btn).getVisibility());
	}

	@Test
	public void endedVotesSayTheyHaveEnded() {
		BaseActivity home = screens.openHome();
		((ViewPager) home.findViewById(R.id.vote_cards_view)).setCurrentItem(3);
		View party = LiveVoteScreens.card(home, PARTY);
		// Bea has voted on it, but that it has ended comes first.
		LiveVoteScreens.tap(party.findViewById(R.id.lv_delete));
		assertEquals(home.getString(R.string.live_vote_delete_expired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		LiveVoteScreens.tap(party.findViewById(R.id.lv_result_btn));
		LvVoteResultActivity results = LiveVoteScreens.follow(home, LvVoteResultActivity.class);
		assertEquals(results.getString(R.string.lv_over_time_message), ((TextView) results.findViewById(R.id.lv_end_time)).getText().toString());
	}

	@Test
	public void aNewVoteCannotEndInThePast() {
		BaseActivity home = screens.openHome();
		LiveVoteScreens.tap(home.getTitleBar().getRightLayout().getChildAt(0));
		LvVoteAddActivity add = LiveVoteScreens.follow(home, LvVoteAddActivity.class);
		((EditText) add.findViewById(R.id.lv_publish_page_edit_topic)).setText("Which day for the team photo?");
		LiveVoteScreens.tap(add.findViewById(R.id.lv_options_add));
		ArrayList<VoteChoice> choices = new ArrayList<VoteChoice>();
		for (String day : new String[] { "Monday", "Tuesday" }) {
			VoteChoice choice = new VoteChoice();
			choice.setTag("Choice" + choices.size());
			choice.setContent(day);
			choices.add(choice);
		}
		LiveVoteScreens.answer(add, Activity.RESULT_OK, new Intent().putExtra("Choices", choices).putExtra("MaxCount", 1L));
		LiveVoteScreens.tap(add.findViewById(R.id.add_participants));
		DirectoryUser carl = new DirectoryUser();
		carl.id = LiveVoteScreens.CARL;
		ArrayList<DirectoryUser> users = new ArrayList<DirectoryUser>();
		users.add(carl);
		LiveVoteScreens.answer(add, Activity.RESULT_OK, new Intent().putExtra("users", users));
		LiveVoteScreens.tap(add.findViewById(R.id.lv_date));
		LiveVoteScreens.answer(add, Activity.RESULT_OK, new Intent().putExtra("isTime", 2).putExtra("Day", "2020-01-01").putExtra("Time", "18:00"));

		LiveVoteScreens.tap(add.findViewById(R.id.lv_submit));
		assertEquals(add.getString(R.string.set_lv_duetime), ShadowToast.getTextOfLatestToast());
		assertTrue(screens.requests("POST", "/livevote/Votes/Add").isEmpty());
	}
}
