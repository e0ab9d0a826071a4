package mimeno.mindradar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerImpl;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import collaboration.infrastructure.ui.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MindRadarAnswerTest {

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
	public void aSurveyIsAnsweredOverTwoVisitsAndSubmitted() throws Exception {
		BaseActivity home = screens.openHome();
		MindRadarScreens.tap(MindRadarScreens.row(home, "Team offsite feedback").findViewById(R.id.btn_participation));
		QuestionSheetActivity sheet = open(home);

		// Question 1, single choice: the second pick replaces the first.
		assertEquals("Question 1", sheet.getTitleBar().getTitleTextButton().getText().toString());
		choose(sheet, 0);
		choose(sheet, 1);
		assertEquals(R.drawable.radio_nomal, marker(sheet, 0));
		assertEquals(R.drawable.radio_pressed, marker(sheet, 1));
		MindRadarScreens.tap(sheet.findViewById(R.id.question_next));

		// Question 2, multiple choice up to 2; the user leaves after one pick.
		assertTrue(MindRadarScreens.text(sheet, R.id.sheet_title).startsWith("Which sessions were useful to you?"));
		assertEquals("2", MindRadarScreens.text(sheet, R.id.question_sheet_title_count));
		choose(sheet, 0);
		sheet.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(sheet.isFinishing());
		MindRadarScreens.answer(home, sheet);
		View row = MindRadarScreens.row(home, "Team offsite feedback");
		assertEquals(home.getString(R.string.continue_puzzle), MindRadarScreens.text(row, R.id.btn_participation));
		assertEquals("67%", MindRadarScreens.text(row, R.id.participation_percent));

		// Back to the draft: it opens on question 2 with its pick.
		MindRadarScreens.tap(row.findViewById(R.id.btn_participation));
		QuestionSheetActivity draft = open(home);
		assertEquals("Question 2", draft.getTitleBar().getTitleTextButton().getText().toString());
		assertEquals(R.drawable.multi_pressed, marker(draft, 0));
		// The mistake: the pick is taken back, and the user goes on to the text question.
		choose(draft, 0);
		MindRadarScreens.tap(draft.findViewById(R.id.question_next));
		assertEquals(draft.getString(R.string.question_conmit), MindRadarScreens.text(draft, R.id.question_next));
		((EditText) draft.findViewById(R.id.edit_sheet)).setText("Shorter talks, please");
		MindRadarScreens.tap(draft.findViewById(R.id.question_next));
		AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1 choice questions are not answered yet", shadowOf(missing).getMessage().toString());
		assertTrue(screens.requests("POST", "/mindradar/QuestionSheets/" + MindRadarScreens.OFFSITE + "/AnswerSheets/Create").isEmpty());

		// The question list opens; question 2 shows no answer mark, and the user goes there.
		MindRadarScreens.tap(missing.getButton(AlertDialog.BUTTON_POSITIVE));
		ListView questions = questionList(draft);
		assertEquals(View.VISIBLE, questions.getChildAt(0).findViewById(R.id.image_select).getVisibility());
		assertEquals(View.INVISIBLE, questions.getChildAt(1).findViewById(R.id.image_select).getVisibility());
		questions.performItemClick(questions.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		choose(draft, 0);
		choose(draft, 1);
		MindRadarScreens.tap(draft.findViewById(R.id.question_next));
		assertEquals("Shorter talks, please", MindRadarScreens.text(draft, R.id.edit_sheet));
		MindRadarScreens.tap(draft.findViewById(R.id.question_next));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(draft.getString(R.string.question_conmit_yes), shadowOf(confirm).getMessage().toString());
		MindRadarScreens.tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));

		MindRadarScreens.await(() -> draft.isFinishing());
		assertEquals(901, shadowOf(draft).getResultCode());
		assertEquals(draft.getString(R.string.answer_conmit_ok), ShadowToast.getTextOfLatestToast());
		JSONArray answers = new JSONObject(screens.requests("POST", "/mindradar/QuestionSheets/" + MindRadarScreens.OFFSITE + "/AnswerSheets/Create").get(0).body)
				.getJSONArray("Answers");
		assertEquals(3, answers.length());
		JSONObject travel = answer(answers, "5f0c2a7e000d4a108b2000000000e001");
		assertFalse(travel.getBoolean("Choice0"));
		assertTrue(travel.getBoolean("Choice1"));
		JSONObject sessions = answer(answers, "5f0c2a7e000d4a108b2000000000e002");
		assertTrue(sessions.getBoolean("Choice0"));
		assertTrue(sessions.getBoolean("Choice1"));
		assertFalse(sessions.getBoolean("Choice2"));
		assertEquals("Shorter talks, please", answer(answers, "5f0c2a7e000d4a108b2000000000e003").getString("Text"));
	}

	/** The question screen the list started, once its questions are shown. */
	private static QuestionSheetActivity open(Activity home) {
		QuestionSheetActivity sheet = MindRadarScreens.follow(home, QuestionSheetActivity.class);
		MindRadarScreens.await(() -> sheet.findViewById(R.id.question_button_group).getVisibility() == View.VISIBLE
				&& MindRadarScreens.text(sheet, R.id.question_sum).length() > 0);
		return sheet;
	}

	static ListView choices(Activity sheet) {
		ListView choices = (ListView) ((ViewGroup) sheet.findViewById(R.id.question_list_group)).getChildAt(0);
		shadowOf(Looper.getMainLooper()).idle();
		return choices;
	}

	static void choose(Activity sheet, int position) {
		ListView choices = choices(sheet);
		choices.performItemClick(choices.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The mark the choice at this position shows (drawn by the list's adapter, on screen or not). */
	static int marker(Activity sheet, int position) {
		ListView choices = choices(sheet);
		ImageView mark = (ImageView) choices.getAdapter().getView(position, null, choices).findViewById(R.id.radio_image);
		return shadowOf(mark.getDrawable()).getCreatedFromResId();
	}

	/** The list of questions the popup shows. */
	private static ListView questionList(Activity sheet) {
		ShadowWindowManagerImpl windows = Shadow.extract(sheet.getSystemService(Context.WINDOW_SERVICE));
		for (View window : windows.getViews()) {
			View list = window.findViewById(R.id.drop_question_lv);
			if (list != null && list.isShown()) {
				shadowOf(Looper.getMainLooper()).idle();
				return (ListView) list;
			}
		}
		throw new AssertionError("no question list");
	}

	private static JSONObject answer(JSONArray answers, String questionId) throws Exception {
		for (int i = 0; i < answers.length(); i++) {
			if (answers.getJSONObject(i).getString("QuestionId").equals(questionId)) {
				return answers.getJSONObject(i);
			}
		}
		throw new AssertionError("no answer to " + questionId);
	}
}
