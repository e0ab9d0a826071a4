package mimeno.mindradar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.common.Guid;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of the question types and of required answers, on the offsite survey opened to be
 * answered as its list row opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MindRadarQuestionRulesTest {

	private final MindRadarScreens screens = new MindRadarScreens();
	private QuestionSheetActivity sheet;

	@Before
	public void setUp() {
		screens.signIn();
		Intent intent = new Intent(screens.app, QuestionSheetActivity.class);
		intent.putExtra("questionSheetId", Guid.parse(MindRadarScreens.OFFSITE));
		intent.putExtra("Status", 3);
		sheet = Robolectric.buildActivity(QuestionSheetActivity.class, intent).setup().get();
		MindRadarScreens.await(() -> MindRadarScreens.text(sheet, R.id.question_sum).equals("3"));
	}

	@After
	public void tearDown() {
		screens.signOut();
	}

	@Test
	public void aMultipleChoiceTakesNoMoreChoicesThanItsMaximum() {
		MindRadarAnswerTest.choose(sheet, 0);
		MindRadarScreens.tap(sheet.findViewById(R.id.question_next));
		MindRadarAnswerTest.choose(sheet, 0);
		MindRadarAnswerTest.choose(sheet, 2);
		// At the maximum of 2, a third choice is refused ...
		MindRadarAnswerTest.choose(sheet, 3);
		assertEquals(R.drawable.multi_nomal, MindRadarAnswerTest.marker(sheet, 3));
		// ... while a chosen one can still be taken back, and then another chosen.
		MindRadarAnswerTest.choose(sheet, 0);
		MindRadarAnswerTest.choose(sheet, 3);
		assertEquals(R.drawable.multi_nomal, MindRadarAnswerTest.marker(sheet, 0));
		assertEquals(R.drawable.multi_pressed, MindRadarAnswerTest.marker(sheet, 2));
		assertEquals(R.drawable.multi_pressed, MindRadarAnswerTest.marker(sheet, 3));
	}

	@Test
	public void aTextAnswerMayBeLeftBlankAfterAWarning() throws Exception {
		MindRadarAnswerTest.choose(sheet, 2);
		MindRadarScreens.tap(sheet.findViewById(R.id.question_next));
		MindRadarAnswerTest.choose(sheet, 1);
		MindRadarScreens.tap(sheet.findViewById(R.id.question_next));
		// Spaces only count as no answer.
		((EditText) sheet.findViewById(R.id.edit_sheet)).setText("   ");
		MindRadarScreens.tap(sheet.findViewById(R.id.question_next));

		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sheet.getString(R.string.question_conmit_no_text), shadowOf(confirm).getMessage().toString());
		MindRadarScreens.tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
		String create = "/mindradar/QuestionSheets/" + MindRadarScreens.OFFSITE + "/AnswerSheets/Create";
		MindRadarScreens.await(() -> screens.requests("POST", create).size() == 1);
		JSONArray answers = new JSONObject(screens.requests("POST", create).get(0).body).getJSONArray("Answers");
		assertEquals(2, answers.length());
		for (int i = 0; i < answers.length(); i++) {
			assertFalse(answers.getJSONObject(i).has("Text"));
		}
	}
}
