package mimeno.livevote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import mimeno.livevote.datamodel.VoteChoice;

import collaboration.infrastructure.ui.BaseActivity;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveVoteChoiceCountRulesTest {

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
	public void aVoteHasTwoToTenOptionsAndAllowsNoMoreChoicesThanItsFilledOptions() {
		ArrayList<VoteChoice> choices = new ArrayList<VoteChoice>();
		choices.add(choice("Tea"));
		choices.add(choice("Coffee"));
		choices.add(choice(""));
		LvOptionsAddActivity options = Robolectric.buildActivity(LvOptionsAddActivity.class,
				new Intent().putExtra("Choices", choices).putExtra("MaxCount", 5L)).setup().get();
		// Never more choices than rows.
		assertEquals("3", ((TextView) options.findViewById(R.id.option_index)).getText().toString());
		assertEquals(options.getString(R.string.lv_multiple_choice), ((TextView) options.findViewById(R.id.select)).getText().toString());
		// The "choose at most" list counts only the filled options.
		LiveVoteScreens.tap(options.findViewById(R.id.option_index));
		ListView counts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		assertEquals(2, counts.getAdapter().getCount());
		ShadowDialog.getLatestDialog().dismiss();

		ListView rows = (ListView) options.findViewById(R.id.todo_list);
		for (int i = 3; i < 10; i++) {
			LiveVoteScreens.tap(LiveVoteScreens.footer(rows));
		}
		assertEquals(11, rows.getAdapter().getCount());
		LiveVoteScreens.tap(LiveVoteScreens.footer(rows));
		assertEquals(options.getString(R.string.lv_most_options_reminder), ShadowToast.getTextOfLatestToast());
		assertEquals(11, rows.getAdapter().getCount());

		// Only the filled options go back, tagged in order.
		LiveVoteScreens.tap(options.findViewById(R.id.sure));
		@SuppressWarnings("unchecked")
		ArrayList<VoteChoice> kept = (ArrayList<VoteChoice>) shadowOf(options).getResultIntent().getSerializableExtra("Choices");
		assertEquals(2, kept.size());
		assertEquals("Choice1", kept.get(1).getTag());
		assertEquals("Coffee", kept.get(1).getContent());
	}

	@Test
	public void fewerThanTwoFilledOptionsAreRefused() {
		ArrayList<VoteChoice> choices = new ArrayList<VoteChoice>();
		choices.add(choice("Tea"));
		choices.add(choice(""));
		LvOptionsAddActivity options = Robolectric.buildActivity(LvOptionsAddActivity.class,
				new Intent().putExtra("Choices", choices)).setup().get();
		LiveVoteScreens.tap(options.findViewById(R.id.sure));
		assertEquals(options.getString(R.string.lv_option_submit_prompt), ShadowToast.getTextOfLatestToast());
		assertFalse(options.isFinishing());
	}

	@Test
	public void aSingleChoiceVoteSendsTheOneOptionLeftChosen() throws Exception {
		BaseActivity home = screens.openHome();
		LiveVoteScreens.tap(LiveVoteScreens.card(home, "Where should the team lunch be on Friday?").findViewById(R.id.lv_voting_btn));
		LvVoteDetailActivity detail = LiveVoteScreens.follow(home, LvVoteDetailActivity.class);
		TableLayout options = (TableLayout) detail.findViewById(R.id.lv_table_layout);

		LiveVoteScreens.tap(detail.findViewById(R.id.lv_confirm_btn));
		assertEquals(detail.getString(R.string.lv_vote_detail_submit_prompt), ShadowToast.getTextOfLatestToast());
		// Choosing another option drops the first; choosing one again drops it too.
		LiveVoteScreens.tap(option(options, 0));
		LiveVoteScreens.tap(option(options, 1));
		assertEquals(View.GONE, option(options, 0).findViewById(R.id.vote_option_selected).getVisibility());
		LiveVoteScreens.tap(option(options, 1));
		assertEquals(View.GONE, option(options, 1).findViewById(R.id.vote_option_selected).getVisibility());
		LiveVoteScreens.tap(detail.findViewById(R.id.lv_confirm_btn));
		assertTrue(screens.requests("POST", "/livevote/Votes/5f0c2a7e00074a108b20000000007001/Responses/Add").isEmpty());

		LiveVoteScreens.tap(option(options, 2));
		LiveVoteScreens.tap(detail.findViewById(R.id.lv_confirm_btn));
		LiveVoteScreens.await(() -> !screens.requests("POST", "/livevote/Votes/5f0c2a7e00074a108b20000000007001/Responses/Add").isEmpty());
		JSONObject sent = new JSONObject(screens.requests("POST", "/livevote/Votes/5f0c2a7e00074a108b20000000007001/Responses/Add").get(0).body);
		assertFalse(sent.getBoolean("Choice0"));
		assertFalse(sent.getBoolean("Choice1"));
		assertTrue(sent.getBoolean("Choice2"));
	}

	private static VoteChoice choice(String content) {
		VoteChoice choice = new VoteChoice();
		choice.setContent(content);
		return choice;
	}

	private static View option(TableLayout options, int index) {
		return ((ViewGroup) options.getChildAt(index)).getChildAt(0);
	}
}
