package mimeno.livevote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import mimeno.livevote.ui.adapter.VoteCardsAdapter;
import mimeno.livevote.ui.adapter.VotingCardAdapter;

import collaboration.infrastructure.ui.BaseActivity;

import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LiveVoteListTest {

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
	public void theHomeScreenShowsTheVotesInProgressAsCards() throws Exception {
		BaseActivity home = screens.openHome();

		RecordedRequest list = screens.requests("GET", "/livevote/Users/" + LiveVoteScreens.ME + "/ParticipatedVotes").get(0);
		String query = URLDecoder.decode(list.query, "UTF-8");
		assertTrue(query, query.contains("voteStatusCombination=900|0|100"));
		assertTrue(query, query.contains("participantRoleCombination=10|0|20"));
		assertTrue(query, query.contains("voteQueryType=0"));
		assertEquals("1 / 5", ((TextView) home.findViewById(R.id.viewflowindic)).getText().toString());

		View lunch = LiveVoteScreens.card(home, "Where should the team lunch be on Friday?");
		assertEquals(View.VISIBLE, lunch.findViewById(R.id.lv_voting_btn).getVisibility());
		assertEquals(View.GONE, lunch.findViewById(R.id.lv_result_btn).getVisibility());
		// Carl started it, so only he may delete it; he and Dana have voted.
		assertEquals(View.GONE, lunch.findViewById(R.id.lv_delete).getVisibility());
		assertEquals("2 voted", ((TextView) lunch.findViewById(R.id.lv_voters_num)).getText().toString());
		// Opening the list marks the user's votes read.
		LiveVoteScreens.await(() -> screens.requests("POST", "/livevote/Users/" + LiveVoteScreens.ME + "/ParticipatedVotes/MarkRead").size() == 1);
	}

	@Test
	public void theListAdapterBindsAVoteCardWithItsTimeline() {
		BaseActivity home = screens.openHome();
		ViewPager pager = (ViewPager) home.findViewById(R.id.vote_cards_view);
		VotingCardAdapter cards = new VotingCardAdapter(home);
		cards.setData(((VoteCardsAdapter) pager.getAdapter()).getData());

		View card = cards.getView(0, null, pager);
		assertEquals(View.VISIBLE, card.findViewById(R.id.lv_pot_image).getVisibility());
	}
}
