package mimeno.livevote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import collaboration.infrastructure.ui.BaseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveVoteRespondTest {

	private static final String TOPICS = "5f0c2a7e00074a108b20000000007002";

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
	public void aVoteIsAnsweredWithAsManyOptionsAsItAllows() throws Exception {
		BaseActivity home = screens.openHome();
		((ViewPager) home.findViewById(R.id.vote_cards_view)).setCurrentItem(1);
		View topics = LiveVoteScreens.card(home, "Pick two topics for the next offsite");
		LiveVoteScreens.tap(topics.findViewById(R.id.lv_voting_btn));
		LvVoteDetailActivity detail = LiveVoteScreens.follow(home, LvVoteDetailActivity.class);
		assertEquals("Pick two topics for the next offsite (choose up to 2)",
				((TextView) detail.findViewById(R.id.lv_detail_content)).getText().toString());

		TableLayout options = (TableLayout) detail.findViewById(R.id.lv_table_layout);
		assertEquals(4, options.getChildCount());
		LiveVoteScreens.tap(option(options, 0));
		LiveVoteScreens.tap(option(options, 1));
		// A third choice is one more than the vote allows: refused, and it stays unmarked.
		LiveVoteScreens.tap(option(options, 2));
		assertEquals(detail.getString(R.string.lv_detail_options_is_max), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, option(options, 2).findViewById(R.id.vote_option_selected).getVisibility());
		assertEquals(View.VISIBLE, option(options, 1).findViewById(R.id.vote_option_selected).getVisibility());

		LiveVoteScreens.tap(detail.findViewById(R.id.lv_confirm_btn));
		LiveVoteScreens.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_title) != null);
		JSONObject sent = new JSONObject(screens.requests("POST", "/livevote/Votes/" + TOPICS + "/Responses/Add").get(0).body);
		assertTrue(sent.getBoolean("Choice0"));
		assertTrue(sent.getBoolean("Choice1"));
		assertFalse(sent.getBoolean("Choice2"));
		assertFalse(sent.getBoolean("Choice3"));
		assertEquals(detail.getString(R.string.lv_voted_sucessed_message),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_title)).getText().toString());
	}

	private static View option(TableLayout options, int index) {
		return ((ViewGroup) options.getChildAt(index)).getChildAt(0);
	}
}
