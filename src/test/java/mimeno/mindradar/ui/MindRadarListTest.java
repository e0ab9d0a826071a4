package mimeno.mindradar.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import collaboration.infrastructure.ui.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MindRadarListTest {

	private final MindRadarScreens screens = new MindRadarScreens();

	@Before
	public void setUp() {
		screens.signIn();
	}

	@After
	public void tearDown() {
		screens.signOut();
	}

	@Test
	public void eachSurveyShowsItsStatusAndWhatTheUserCanDo() {
		BaseActivity home = screens.openHome();
		assertEquals(1, screens.requests("GET", "/mindradar/Users/" + MindRadarScreens.ME + "/QuestionSheets").size());
		assertEquals(5, MindRadarScreens.list(home).getCount() - MindRadarScreens.list(home).getHeaderViewsCount());

		// Running and not answered yet: the user takes part.
		assertRow(home, "Team offsite feedback", R.drawable.mind_ing, R.string.participation, "0%");
		// Running and answered: the answers can be read.
		assertRow(home, "Canteen menu survey", R.drawable.mind_ing, R.string.check_question_answer, "100%");
		// Closed before its end, or past its end: only the questions can be read.
		assertRow(home, "IT equipment needs", R.drawable.mind_break_short, R.string.check_question_answer, "0%");
		assertRow(home, "Parking spaces 2025", R.drawable.mind_end, R.string.check_question_answer, "0%");
		// Not published: a preview.
		assertRow(home, "New intranet (draft)", R.drawable.mind_preview, R.string.preview, "0%");
		assertEquals("Carl Jensen", MindRadarScreens.text(MindRadarScreens.row(home, "Team offsite feedback"), R.id.will_name));
	}

	private static void assertRow(BaseActivity home, String title, int statusIcon, int button, String percent) {
		View row = MindRadarScreens.row(home, title);
		assertEquals(title, statusIcon, shadowOf(((ImageView) row.findViewById(R.id.question_status)).getDrawable()).getCreatedFromResId());
		assertEquals(title, home.getString(button), MindRadarScreens.text(row, R.id.btn_participation));
		assertEquals(title, percent, MindRadarScreens.text(row, R.id.participation_percent));
	}
}
