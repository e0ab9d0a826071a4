package mimeno.mindradar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.LinearLayout;

import collaboration.infrastructure.ui.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MindRadarReadAnswersTest {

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
	public void aSubmittedAnswerSheetIsShownReadOnly() {
		BaseActivity home = screens.openHome();
		MindRadarScreens.tap(MindRadarScreens.row(home, "Canteen menu survey").findViewById(R.id.btn_participation));
		QuestionSheetActivity sheet = MindRadarScreens.follow(home, QuestionSheetActivity.class);
		MindRadarScreens.await(() -> MindRadarScreens.text(sheet, R.id.question_sum).equals("2"));
		assertEquals(1, screens.requests("GET", "/mindradar/QuestionSheets/" + MindRadarScreens.CANTEEN + "/AnswerSheets/" + MindRadarScreens.ME).size());

		// The submitted choice is marked grey, and a tap changes nothing.
		assertEquals(R.drawable.radio_gray_pressed, MindRadarAnswerTest.marker(sheet, 1));
		MindRadarAnswerTest.choose(sheet, 0);
		assertEquals(R.drawable.radio_nomal, MindRadarAnswerTest.marker(sheet, 0));
		assertEquals(R.drawable.radio_gray_pressed, MindRadarAnswerTest.marker(sheet, 1));

		// The submitted text, not editable; the last question offers nothing to submit.
		MindRadarScreens.tap(sheet.findViewById(R.id.question_next));
		assertEquals("Vegetable curry", MindRadarScreens.text(sheet, R.id.edit_sheet));
		assertFalse(sheet.findViewById(R.id.edit_sheet).isFocusable());
		assertEquals(View.INVISIBLE, sheet.findViewById(R.id.question_next).getVisibility());

		// The survey's details.
		LinearLayout right = sheet.getTitleBar().getRightLayout();
		MindRadarScreens.tap(right.getChildAt(right.getChildCount() - 1));
		QuestionSheetDetailActivity detail = MindRadarScreens.follow(sheet, QuestionSheetDetailActivity.class);
		assertEquals("Canteen menu survey", MindRadarScreens.text(detail, R.id.question_detail_title));
		assertEquals("Dana Whitfield", MindRadarScreens.text(detail, R.id.question_shem));
		assertEquals("2", MindRadarScreens.text(detail, R.id.qustionsheet_count));
		assertEquals("2099-12-31", MindRadarScreens.text(detail, R.id.question_end_time).substring(0, 10));
	}
}
