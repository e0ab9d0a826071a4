/*
 * Drives a step-by-step questionnaire screen: it loads a question sheet from the server, shows one
 * question at a time as a choice list or a free-text box, and lets the user move back and forth or
 * jump to a question from a drop-down popup. While answering is allowed, each move saves the
 * current answer as a draft in the local MindRadarDB and re-reads it, so progress and the last
 * position survive leaving the screen. On the last question, Submit counts unanswered questions
 * from the stored drafts and either asks for confirmation and posts every draft answer, or reports
 * how many are missing. For a positive even status the user's submitted answers are fetched first
 * and shown instead of drafts, and onDestroy nulls the views so late network callbacks that
 * null-check them skip the UI.
 */
package mimeno.mindradar.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Storage;
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.mindradar.ui.adapter.DropDownAdapter;
import mimeno.mindradar.ui.adapter.QuestionRadioAdapter;
import mimeno.mindradar.ui.utils.ViewStubUtils;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.mindradar.MindRadarDB;
import com.garmedor.mindradar.invokeitems.CreateAnswerSheet;
import com.garmedor.mindradar.invokeitems.GetAnswerSheet;
import com.garmedor.mindradar.invokeitems.GetQuestionSheetDetail;
import com.garmedor.mindradar.module.Answer;
import com.garmedor.mindradar.module.Draft;
import com.garmedor.mindradar.module.Question;
import com.garmedor.mindradar.module.QuestionSheet;
import com.garmedor.mindradar.module.QuestionSheetDetail;
import com.garmedor.mindradar.module.QuestionStatus;
import com.garmedor.mindradar.module.QuestionType;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen state lives in fields: _questions and the 0-based _selectCount pick the shown question,
 * and draftRow or _answers supply what is pre-filled into it.
 */
public class QuestionSheetActivity extends BaseActivity {

	private TextView sheetTitle;
	private EditText editSheet;
	private Button questionLast;
	private Button questionNext;
	private ListView choiceList;
	private TextView radioCount;
	private View radioCountGroup;
	private TextView questionSum; // 最后问题
	private TextView questionCount; // 当前问题
	private RelativeLayout questionListGroup;
	private View fillGroup;
	private BitmapMemoryImageView questionImage;// 图片
	private View loadFailGroup; // 网络加载失败
	private View questionNoData; // 数据为空
	private View questionButtonGroup;
	private View contentView;
	private AbTitleBar abTitleBar = null;// 标题栏
	/**
	 * True only when the status passed in the intent is QuestionStatus.Proceed; it gates draft
	 * saving, choice clicks, text focus and the Submit button.
	 */
	private boolean isProceed; // 是否可作答
	private PopupWindow mPopupWindow;
	private View dropListGroup;
	private ListView dropDownList;
	private DropDownAdapter dropDownAdapter;
	private TextView editSheetCount;
	private LinearLayout ll;
	private String rootUrl;
	private MindRadarDB mindRadarDB;// 数据库
	/**
	 * Zero-based index into _questions of the question on screen; the title and counter show it
	 * plus one, and it is also stored as the draft position.
	 */
	int _selectCount = 0;// 最近选择的问题
	/**
	 * Raw "Status" intent extra; a positive even value selects the mode that shows submitted
	 * answers from _answers instead of drafts.
	 */
	private int _status;// 当前的状态
	private QuestionStatus questionStatus;// 状态 呈现
	private QuestionRadioAdapter _radioAdapter;
	private int _questionCount;// 问题数量
	private QuestionType _questionType;// 问题和答案的类型
	private Question _question;
	/**
	 * Never null after readDraft, which swaps a missing database row for an empty DraftRow;
	 * draftList holds the drafts to save and draftsMap the stored drafts keyed by question id.
	 */
	private MindRadarDB.DraftRow draftRow;// 草稿
	private List<Question> _questions = new ArrayList<Question>(); // 问题
	private Guid _userId;
	private Guid questionSheetId;
	/**
	 * The loaded sheet serialized to JSON, handed to the detail screen as an intent extra; it
	 * stays null until loadQuestion succeeds, which blocks that button.
	 */
	private String questionJson;
	/**
	 * Submitted answers keyed by question id, filled by ListToMap in the even-status mode only.
	 */
	private Map<Guid, Answer> _answers = new HashMap<Guid, Answer>();// 答案列表
	/**
	 * Top of the window's visible frame, added to the title bar height so the question popup opens
	 * just below the bar.
	 */
	private int _top;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The draft is read before the views exist so loadDraft can restore the saved position
		// once questions arrive; the questions themselves come later from an asynchronous call.
		super.onCreate(savedInstanceState);
		contentView = View.inflate(this, R.layout.activity_question_sheet, null);
		setAbContentView(contentView);
		_status = this.getIntent().getIntExtra("Status", 0);
		questionStatus = QuestionStatus.valueOf(_status);
		isProceed = questionStatus == QuestionStatus.Proceed;
		_userId = MindRadarApplication.getUserId(this);
		questionSheetId = (Guid) this.getIntent().getSerializableExtra("questionSheetId");
		mindRadarDB = new MindRadarDB(this, Storage.createUserStorage(DirectoryConfiguration.getUserId(this)));
		rootUrl = UrlUtility.combine(DirectoryConfiguration.getDefaultImageService(this), "mr");
		readDraft();
		initActionBar();
		initView();
		setOnListener();
		initAnimation();
		// A positive even status fetches the submitted answers first, and getAnswer then calls
		// loadQuestion itself, so _answers is filled before any question is drawn; every other
		// status loads the questions directly.
		if (_status > 0 && _status % 2 == 0) {
			getAnswer();
		} else {
			loadQuestion();
		}

	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		// Measured here rather than in onCreate because the visible display frame is known only
		// once the window has focus.
		super.onWindowFocusChanged(hasFocus);
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		_top = rect.top;
	}

	/**
	 * Fetches the sheet, keeps its questions and a JSON copy, then shows the restored or first
	 * question, an empty-sheet view, or a retry view when the result code is negative.
	 */
	private void loadQuestion() {
		GetQuestionSheetDetail getQuestionSheetDetail = new GetQuestionSheetDetail(questionSheetId);
		MindRadarApplication.getMindRadarEngine().invokeAsync(getQuestionSheetDetail, 0, true, new HttpEngineCallback() {
			@Override public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				// These views are nulled in onDestroy, so a response arriving after the screen
				// closed changes nothing.
				if (questionButtonGroup != null && loadFailGroup != null && questionNoData != null) {
					GetQuestionSheetDetail.GetQuestionSheetDetailResult result = ((GetQuestionSheetDetail) item).getOutput();
					if (result.code >= 0) {
						QuestionSheetDetail questionSheetDetail = result.questionSheetDetail;
						JsonWriter jsonWriter = new JsonWriter();
						QuestionSheetDetail.serialize(jsonWriter, questionSheetDetail);
						// Questions are replaced wholesale on each successful load, so a retry tap
						// does not add duplicates.
						questionJson = jsonWriter.close();
						List<Question> questions = questionSheetDetail.questions;
						_questionCount = questions.size();
						_questions = questions;
						// loadData indexes _questions by _selectCount, so it runs only when at
						// least one question exists.
						if (_questionCount != 0) {
							loadDraft();
							questionButtonGroup.setVisibility(View.VISIBLE);
							loadFailGroup.setVisibility(View.GONE);
							questionNoData.setVisibility(View.GONE);
						} else {
							questionNoData.setVisibility(View.VISIBLE);
							questionButtonGroup.setVisibility(View.GONE);
						}
					} else {
						loadFailGroup.setVisibility(View.VISIBLE);
						questionButtonGroup.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), R.string.network_disable, Toast.LENGTH_SHORT).show();
					}
				}

			}

			@Override public void handleFailure(HttpInvokeItem item, boolean isCache) {
				// A failure of the cached read is ignored; only a failed network read shows the
				// retry view and toast.
				if (!isCache && loadFailGroup != null && questionButtonGroup != null) {
					loadFailGroup.setVisibility(View.VISIBLE);
					questionButtonGroup.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), R.string.network_disable, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void initAnimation() {
	}

	private void setOnListener() {
		// Tapping the failure view retries the load with the same sheet id.
		this.loadFailGroup.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				loadQuestion();
			}
		});
		this.questionNext.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// On the last question Next acts as Submit; anywhere else it just advances one
				// question.
				if (_selectCount == _questionCount - 1) {
					if (!Utils.isFastDoubleClick() && isProceed) {
						// The current answer is saved and the row re-read so draftsMap, which both
						// checks below read, comes from storage after this save.
						addDraft();
						readDraft();
						// Example: five questions, two of them Text, with drafts stored for one
						// choice question, gives count 2 and the dialog that lists missing
						// answers.
						int count = checkRadioQuestion();
						if (count == 0) {
							String message;
							// With every choice question answered, the confirmation text still
							// differs depending on whether any Text question lacks a draft;
							// submission proceeds either way once confirmed.
							if (checkTextQuestion()) {
								message = getString(R.string.question_conmit_yes);
							} else {
								message = getString(R.string.question_conmit_no_text);
							}
							DialogUtility.showAlertDialog(QuestionSheetActivity.this, message, new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									createAnswerSheet();
								}
							});

						} else {
							DialogUtility.showSingleButtonDialog(QuestionSheetActivity.this, UrlUtility.format(getString(R.string.question_conmit_no), count),
									getString(R.string.question_know), new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											// After the missing-answers dialog, the question popup
											// opens so the user can jump straight to an unanswered
											// question.
											if (_question != null) {
												showPopupWindow();
												dropListGroup.setVisibility(View.VISIBLE);
											}
										}
									});
						}
					}
				} else {
					_selectCount++;
					nextToGoQuestion();
				}

			}
		});
		this.questionLast.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// No lower bound is checked here; refreshText hides this button at index 0, which
				// keeps the index from going negative.
				_selectCount--;
				nextToGoQuestion();
			}
		});
		this.editSheet.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the live character count of the free-text answer.
				editSheetCount.setText("" + s.length());
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Counts non-Text questions that have no stored draft; a null draftsMap makes every such
	 * question count as unanswered.
	 */
	public int checkRadioQuestion() {
		int count = 0;
		for (Question question : _questions) {
			if (question.type != QuestionType.Text && (draftRow.draftsMap == null || !draftRow.draftsMap.containsKey(question.id))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns false at the first Text question without a stored draft, and true when all have one
	 * or the sheet has no Text questions.
	 */
	public boolean checkTextQuestion() {
		for (Question question : _questions) {
			if (question.type == QuestionType.Text && (draftRow.draftsMap == null || !draftRow.draftsMap.containsKey(question.id))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Updates navigation buttons, the type icon, the image strip and the counters for the question
	 * at _selectCount; _question must already be set by loadData.
	 */
	public void refreshText() {
		if (questionLast == null || questionNext == null || questionListGroup == null || fillGroup == null || questionImage == null || questionSum == null
				|| questionCount == null) {
			return;
		}
		// Example with three questions: at index 0 Previous hides, at index 1 both show with Next,
		// and at index 2 Next becomes Submit when answering is allowed or hides otherwise.
		if (_selectCount == 0) {
			questionLast.setVisibility(View.INVISIBLE);
			questionNext.setVisibility(View.VISIBLE);
		} else {
			questionLast.setVisibility(View.VISIBLE);
		}
		if (_questionCount - 1 == _selectCount) {
			if (isProceed) {
				questionNext.setText(getString(R.string.question_conmit));
				questionNext.setVisibility(View.VISIBLE);
			} else {
				questionNext.setVisibility(View.INVISIBLE);
			}
		} else {
			questionNext.setText(getString(R.string.question_next_text));
			questionNext.setVisibility(View.VISIBLE);
		}
		// The type label is appended after the stem that loadData has just set, so icons do not
		// pile up across questions.
		if (_questionType == QuestionType.Text) {
			setTextTitle(R.drawable.fill_blanks, "Text");
			questionListGroup.setVisibility(View.GONE);
			fillGroup.setVisibility(View.VISIBLE);
		} else {
			if (_questionType == QuestionType.SingleChoice) {
				setTextTitle(R.drawable.single_radio, "SingleChoice");
			} else if (_questionType == QuestionType.MultipleChoice) {
				setTextTitle(R.drawable.multiple_radio, "MultipleChoice");
			}
			questionListGroup.setVisibility(View.VISIBLE);
			fillGroup.setVisibility(View.GONE);
		}
		// 加载图片
		ArrayList<Guid> imageList = QuestionSheet.convertImageListStringToList(_question.imageIds);
		// The image view is sized to the screen width and 100 dp; it is hidden when the question
		// lists no image ids.
		ViewStubUtils.setImageDrawable(rootUrl, imageList, questionImage, DensityUtils.getScreenWidth(this), DensityUtils.dp2px(100));
		if (imageList != null && imageList.size() > 0) {
			questionImage.setVisibility(View.VISIBLE);
		} else {
			questionImage.setVisibility(View.GONE);
		}
		// The title shows the one-based question number.
		abTitleBar.setTitleText(String.format(getString(R.string.question_many_text), _selectCount + 1));
		questionSum.setText("" + _questionCount);
		questionCount.setText("" + (_selectCount + 1));
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		sheetTitle = (TextView) findViewById(R.id.sheet_title);
		questionImage = (BitmapMemoryImageView) findViewById(R.id.mindardar_img);
		fillGroup = findViewById(R.id.fill_blanks_group);
		editSheet = (EditText) findViewById(R.id.edit_sheet);
		editSheetCount = (TextView) findViewById(R.id.edit_sheet_count);
		questionListGroup = (RelativeLayout) findViewById(R.id.question_list_group);
		questionLast = (Button) findViewById(R.id.question_last);
		questionNext = (Button) findViewById(R.id.question_next);
		questionCount = (TextView) findViewById(R.id.question_count);
		questionSum = (TextView) findViewById(R.id.question_sum);
		loadFailGroup = findViewById(R.id.load_fail_group);
		questionNoData = findViewById(R.id.mindradar_no_data);
		questionButtonGroup = findViewById(R.id.question_button_group);
		radioCount = (TextView) findViewById(R.id.question_sheet_title_count);
		radioCountGroup = findViewById(R.id.question_sheet_group);
		dropListGroup = findViewById(R.id.drop_list_group);
		// The popup layout is inflated once and reused by every showPopupWindow call.
		ll = (LinearLayout) View.inflate(this, R.layout.question_popup_view, null);
	}

	/**
	 * 标题栏
	 */
	private void initActionBar() {
		abTitleBar = getTitleBar();
		abTitleBar.setLogo(R.drawable.icon_mindradar_back_bg);
		abTitleBar.setTitleText(String.format(getString(R.string.question_many_text), 1));
		abTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		// The left padding offsets the logo so the title text appears centred.
		abTitleBar.getTitleTextLayout().setPadding(50, 0, 0, 0);
		// 线
		abTitleBar.setLogoLine(R.drawable.actionbar_line);
		// 背景图
		abTitleBar.setBackgroundResource(R.drawable.actionbar_mindradar_bg);
		abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onBack();
			}
		});
		abTitleBar.setTitleView(R.drawable.drop_down);
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundResource(R.drawable.icon_question_detail_bg);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The detail screen opens only after the sheet has loaded, and rapid repeat taps
				// are ignored.
				if (!Utils.isFastDoubleClick() && questionJson != null && questionJson.length() > 0) {
					Intent intent = new Intent(QuestionSheetActivity.this, QuestionSheetDetailActivity.class);
					intent.putExtra("QuestionJson", questionJson);
					startActivity(intent);
				}
			}
		});
		abTitleBar.addRightView(imageView);
		// Both the title text area and its drop-down button open the question list, but only once
		// a question is on screen.
		abTitleBar.getTitleTextLayouts().setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (_question != null) {
					showPopupWindow();
					dropListGroup.setVisibility(View.VISIBLE);
				}
			}
		});
		abTitleBar.getTitleTextButton().setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (_question != null) {
					showPopupWindow();
					dropListGroup.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Appends two spaces and then the title text covered end to end by an ImageSpan, so the bitmap
	 * is drawn in place of the words, which are never seen.
	 */
	public void setTextTitle(int resourceId, String title) {
		if (sheetTitle != null) {
			sheetTitle.append("  ");
			Bitmap b = BitmapFactory.decodeResource(getResources(), resourceId);
			ImageSpan imgSpan = new ImageSpan(this, b);
			SpannableString spanString = new SpannableString(title);
			spanString.setSpan(imgSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sheetTitle.append(spanString);
		}
	}

	/**
	 * The saved position is restored only while answering; read-only modes always start at
	 * question 0.
	 */
	public void loadDraft() {
		if (isProceed && draftRow != null) {
			_selectCount = draftRow.position;
		}
		loadData();
	}

	/**
	 * Re-reads the draft row from the database, replacing any in-memory row; with no stored row an
	 * empty one is used so later code need not null-check draftRow.
	 */
	public void readDraft() {
		draftRow = mindRadarDB.getDraft(_userId, questionSheetId);
		if (draftRow == null) {
			draftRow = new MindRadarDB.DraftRow();
		}
	}

	/**
	 * Rebuilds the screen for _questions at _selectCount: it resets the text box and title, then
	 * builds a fresh choice list or fills the text box, pre-filled from submitted answers or
	 * drafts unless previewing.
	 */
	public void loadData() {
		if (editSheet == null || questionListGroup == null || radioCount == null || radioCountGroup == null || radioCountGroup == null || editSheet == null)
			return;
		editSheet.setText("");
		_question = _questions.get(_selectCount);
		_questionType = _question.type;
		sheetTitle.setText(_question.stem);
		// 不是文本
		if (_questionType != QuestionType.Text) {
			String choice0 = _question.choice0;
			String choice1 = _question.choice1;
			String choice2 = _question.choice2;
			String choice3 = _question.choice3;
			String choice4 = _question.choice4;
			String choice5 = _question.choice5;
			String choice6 = _question.choice6;
			String choice7 = _question.choice7;
			String choice8 = _question.choice8;
			String choice9 = _question.choice9;
			// Empty choice slots are skipped, so the list holds only the filled choices in slot
			// order.
			List<String> choices = new ArrayList<String>();
			if (!TextUtils.isEmpty(choice0)) {
				choices.add(choice0);
			}
			if (!TextUtils.isEmpty(choice1)) {
				choices.add(choice1);
			}
			if (!TextUtils.isEmpty(choice2)) {
				choices.add(choice2);
			}
			if (!TextUtils.isEmpty(choice3)) {
				choices.add(choice3);
			}
			if (!TextUtils.isEmpty(choice4)) {
				choices.add(choice4);
			}
			if (!TextUtils.isEmpty(choice5)) {
				choices.add(choice5);
			}
			if (!TextUtils.isEmpty(choice6)) {
				choices.add(choice6);
			}
			if (!TextUtils.isEmpty(choice7)) {
				choices.add(choice7);
			}
			if (!TextUtils.isEmpty(choice8)) {
				choices.add(choice8);
			}
			if (!TextUtils.isEmpty(choice9)) {
				choices.add(choice9);
			}
			// A new ListView and adapter are made for every question so no selection carries over
			// from the previous one.
			choiceList = null;
			choiceList = new ListView(this);
			choiceList.setSelector(R.color.transparent);
			choiceList.setCacheColorHint(getResources().getColor(R.color.transparent));
			choiceList.setBackgroundColor(getResources().getColor(R.color.question_list_bg));
			choiceList.setDivider(getResources().getDrawable(R.color.transparent));
			choiceList.setDividerHeight(10);
			this._radioAdapter = null;
			this._radioAdapter = new QuestionRadioAdapter(this, choices, this._questionType, this.questionStatus);
			choiceList.setAdapter(this._radioAdapter);
			if (this.questionStatus != QuestionStatus.Preview) {
				// Pre-selection follows the same status rule as onCreate: submitted answers for a
				// positive even status, stored drafts otherwise.
				if (this._status > 0 && this._status % 2 == 0) {
					if (_answers != null && _answers.size() > 0) {
						Answer answer = _answers.get(_question.id);
						if (answer != null) {
							this._radioAdapter.setSelectChoices(getChoices(answer));
						}
					}
				} else {
					if (draftRow.draftsMap != null) {
						Draft draft = draftRow.draftsMap.get(_question.id);
						if (draft != null && draft.answer != null) {
							this._radioAdapter.setSelectChoices(getChoices(draft.answer));
						}
					}

				}
			}
			choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (isProceed) {
						// Single choice taps always pass; for multiple choice a tap is ignored
						// once answerChoiceMaxCount choices are selected, unless isExist reports
						// the tapped position. Example: max 3 with 3 selected, tapping a fourth
						// row does nothing.
						if (_questionType != QuestionType.MultipleChoice || (_radioAdapter.getSelectChoices().size() != _question.answerChoiceMaxCount || _radioAdapter
								.isExist(position)))
							_radioAdapter.setChoice(position);
					}
				}
			});
			questionListGroup.removeAllViews();
			questionListGroup.addView(choiceList, layoutParamsFF);
			// The limit badge shows only for multiple choice with a non-negative limit.
			if (_questionType == QuestionType.MultipleChoice && _question.answerChoiceMaxCount >= 0) {
				radioCount.setText(_question.answerChoiceMaxCount + "");
				radioCountGroup.setVisibility(View.VISIBLE);
			} else {
				radioCountGroup.setVisibility(View.GONE);
			}
		} else {
			radioCountGroup.setVisibility(View.GONE);
			if (questionStatus != QuestionStatus.Preview) {
				if (_status > 0 && _status % 2 == 0) {
					if (_answers != null && _answers.size() > 0) {
						Answer answer = _answers.get(_question.id);
						if (answer != null) {
							editSheet.setText(answer.text);
						}
					}
				} else {
					if (draftRow.draftsMap != null) {
						Draft draft = this.draftRow.draftsMap.get(_question.id);
						if (draft != null && draft.answer != null) {
							editSheet.setText(draft.answer.text);
						}
					}
				}
			} else {
				editSheet.setText("");
			}
			editSheet.setHint(_question.textHint);
			// Outside answering mode the text box cannot take focus, so read-only answers cannot
			// be edited.
			if (isProceed) {
				editSheet.setFocusable(true);
			} else {
				editSheet.setFocusable(false);
			}
		}
		// Buttons, icon and counters are refreshed last because they depend on _question and
		// _questionType set above.
		refreshText();
	}

	/**
	 * Fills draft with the current question's answer and returns false when there is nothing to
	 * save: blank or whitespace-only text, or no selected choice. The text is stored untrimmed.
	 */
	public boolean setAnswerJson(Draft draft) {
		draft.answer = new Answer();
		draft.id = _question.id;
		draft.answer.questionId = _question.id;
		if (_questionType == QuestionType.Text) {
			if (TextUtils.isEmpty(editSheet.getText().toString().trim())) {
				return false;
			}
			draft.answer.text = editSheet.getText().toString();
		} else {
			List<String> selectedChoices = _radioAdapter.getSelectChoices();
			if (selectedChoices == null || selectedChoices.size() == 0) {
				return false;
			}
			for (String choice : selectedChoices) {
				setAnswerChoice(draft.answer, choice);
			}
		}
		return true;
	}

	/**
	 * Sets the boolean for the named slot, so "Choice3" sets choice3; any other string changes
	 * nothing.
	 */
	public void setAnswerChoice(Answer answer, String choice) {
		if (choice.equals("Choice0")) {
			answer.choice0 = true;
		} else if (choice.equals("Choice1")) {
			answer.choice1 = true;
		} else if (choice.equals("Choice2")) {
			answer.choice2 = true;
		} else if (choice.equals("Choice3")) {
			answer.choice3 = true;
		} else if (choice.equals("Choice4")) {
			answer.choice4 = true;
		} else if (choice.equals("Choice5")) {
			answer.choice5 = true;
		} else if (choice.equals("Choice6")) {
			answer.choice6 = true;
		} else if (choice.equals("Choice7")) {
			answer.choice7 = true;
		} else if (choice.equals("Choice8")) {
			answer.choice8 = true;
		} else if (choice.equals("Choice9")) {
			answer.choice9 = true;
		}
	}

	/**
	 * Inverse of setAnswerChoice: an answer with choice1 and choice4 set gives ["Choice1",
	 * "Choice4"] in slot order.
	 */
	public List<String> getChoices(Answer answer) {
		List<String> selectChoices = new ArrayList<String>();
		if (answer.choice0)
			selectChoices.add("Choice0");
		if (answer.choice1)
			selectChoices.add("Choice1");
		if (answer.choice2)
			selectChoices.add("Choice2");
		if (answer.choice3)
			selectChoices.add("Choice3");
		if (answer.choice4)
			selectChoices.add("Choice4");
		if (answer.choice5)
			selectChoices.add("Choice5");
		if (answer.choice6)
			selectChoices.add("Choice6");
		if (answer.choice7)
			selectChoices.add("Choice7");
		if (answer.choice8)
			selectChoices.add("Choice8");
		if (answer.choice9)
			selectChoices.add("Choice9");
		return selectChoices;
	}

	/**
	 * Replaces the current question's draft: any older draft for that question is removed first,
	 * and the new one is added only if setAnswerJson succeeds, so clearing an answer deletes its
	 * draft.
	 */
	public void addDraft() {
		Draft draft = new Draft();
		if (draftRow != null && draftRow.draftList != null && draftRow.draftList.size() > 0) {
			for (Draft oldDraft : draftRow.draftList) {
				if (oldDraft != null && oldDraft.id.equals(_question.id)) {
					// Removing inside the for-each is followed at once by break, so the iterator
					// is never advanced after the change.
					draftRow.draftList.remove(oldDraft);
					break;
				}
			}
		}
		boolean isSuccess = setAnswerJson(draft);
		if (isSuccess) {
			if (draftRow.draftList == null) {
				draftRow.draftList = new ArrayList<Draft>();
			}
			draftRow.draftList.add(draft);
		}
		// The list and _selectCount are saved as the resume position; an empty list is still saved
		// when it exists.
		if (draftRow.draftList != null) {
			mindRadarDB.setDraft(draftRow.draftList, _userId, questionSheetId, _selectCount);
		}
	}

	/**
	 * Callers change _selectCount first, while _question still holds the question being left, so
	 * addDraft saves that question's answer with the destination as the resume position before
	 * loadData moves on.
	 */
	public void nextToGoQuestion() {
		if (isProceed) {
			addDraft();
			// Re-reading keeps draftRow.draftsMap in step with storage so loadData can pre-fill
			// the destination question.
			readDraft();
		}
		loadData();
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is taken over so the current answer is saved as a draft before the screen closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void onBack() {
		// Without a loaded question there is nothing to save, and addDraft would read a null
		// _question.
		if (_question != null && isProceed) {
			addDraft();
		}
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Posts every answer in the current draft list; success shows a toast, returns result code 901
	 * and closes, while each known negative code only shows its own toast and leaves the screen
	 * open.
	 */
	public void createAnswerSheet() {
		CreateAnswerSheet createAnswerSheet = new CreateAnswerSheet(questionSheetId, getAnswers(draftRow.draftList));
		MindRadarApplication.getMindRadarEngine().invokeAsync(createAnswerSheet, 3, true, new HttpEngineCallback() {
			@Override public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				CreateAnswerSheet.CreateAnswerSheetResult result = ((CreateAnswerSheet) item).getOutput();
				if (result.code >= 0) {
					Toast.makeText(getApplicationContext(), R.string.answer_conmit_ok, Toast.LENGTH_SHORT).show();
					setResult(901);
					finish();
				} else if (result.code == -10) {
					Toast.makeText(getApplicationContext(), R.string.answer_no_exist, Toast.LENGTH_SHORT).show();
				} else if (result.code == -20) {
					Toast.makeText(getApplicationContext(), R.string.answer_preview_status, Toast.LENGTH_SHORT).show();
				} else if (result.code == -30) {
					Toast.makeText(getApplicationContext(), R.string.answer_unclose_status, Toast.LENGTH_SHORT).show();
				} else if (result.code == -40) {
					Toast.makeText(getApplicationContext(), R.string.answer_close_status, Toast.LENGTH_SHORT).show();
				} else if (result.code == -50) {
					Toast.makeText(getApplicationContext(), R.string.answer_delete_status, Toast.LENGTH_SHORT).show();
				} else if (result.code == -60) {
					Toast.makeText(getApplicationContext(), R.string.answer_conmit_contius, Toast.LENGTH_SHORT).show();
				}

			}

			@Override public void handleFailure(HttpInvokeItem item, boolean isCache) {
				Toast.makeText(getApplicationContext(), R.string.question_conmit_fail, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Collects the answer of each draft in list order; a null list gives an empty list.
	 */
	public List<Answer> getAnswers(List<Draft> drafts) {
		List<Answer> answers = new ArrayList<Answer>();
		if (drafts != null) {
			for (Draft draft : drafts) {
				answers.add(draft.answer);
			}
		}
		return answers;
	}

	/**
	 * Fetches the user's submitted sheet and always moves on to loadQuestion, on a negative code
	 * or a non-cache failure too; a failed cached read triggers nothing.
	 */
	public void getAnswer() {
		GetAnswerSheet getAnswerSheet = new GetAnswerSheet(_userId, questionSheetId);
		MindRadarApplication.getMindRadarEngine().invokeAsync(getAnswerSheet, 1, true, new HttpEngineCallback() {
			@Override public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				GetAnswerSheet.GetAnswerSheetResult result = ((GetAnswerSheet) item).getOutput();
				if (result.code >= 0) {
					ListToMap(result.answerSheet.answers);
				} else {
					Toast.makeText(getApplicationContext(), R.string.network_disable_fail, Toast.LENGTH_LONG).show();
				}
				loadQuestion();
			}

			@Override public void handleFailure(HttpInvokeItem item, boolean isCache) {
				if (!isCache) {
					Toast.makeText(getApplicationContext(), R.string.network_disable, Toast.LENGTH_LONG).show();
					loadQuestion();
				}
			}
		});
	}

	/**
	 * Indexes answers by question id; a later answer for the same question overwrites an earlier
	 * one.
	 */
	public void ListToMap(List<Answer> answers) {
		if (answers != null && answers.size() > 0) {
			for (Answer answer : answers) {
				_answers.put(answer.questionId, answer);
			}
		}
	}


	/**
	 * Builds and shows the question-jump popup under the title bar, listing each question with its
	 * answered state taken from submitted answers or freshly saved drafts.
	 */
	private void showPopupWindow() {
		if (_questionCount > 0) {
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			ll.setBackgroundResource(R.drawable.popwindow_select_question_bg);
			// Five or fewer questions get a wrap-content height; six or more are capped at 200 dp
			// and scroll.
			if (_questionCount <= 5) {
				mPopupWindow = new PopupWindow(ll, DensityUtils.dp2px(250), LinearLayout.LayoutParams.WRAP_CONTENT);
			} else {
				mPopupWindow = new PopupWindow(ll, DensityUtils.dp2px(250), DensityUtils.dp2px(200));
			}
			dropDownList = (ListView) ll.findViewById(R.id.drop_question_lv);
			dropDownAdapter = new DropDownAdapter(this, questionStatus);
			dropDownAdapter.setData(_questionCount, _questions);
			if (questionStatus != QuestionStatus.Preview) {
				if (_status > 0 && _status % 2 == 0) {
					dropDownAdapter.setAnswers(_answers);
				} else {
					// The current answer is saved and re-read first so the list marks the question
					// on screen as answered.
					addDraft();
					readDraft();
					dropDownAdapter.setDraftsMap(draftRow.draftsMap);
				}
			}
			dropDownList.setAdapter(dropDownAdapter);
			dropDownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mPopupWindow != null && mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
					// Jumping reuses the next/previous path so the answer being left is saved
					// before the chosen question loads.
					_selectCount = position;
					nextToGoQuestion();
					dropListGroup.setVisibility(View.GONE);
				}
			});
			// A background drawable is set so outside touches and Back can dismiss the popup.
			mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// 设置popupwindow可点击
			mPopupWindow.setTouchable(true);
			// 使其聚集
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override public void onDismiss() {
					dropListGroup.setVisibility(View.GONE);
				}
			});
			// Placed horizontally centred, offset below the status bar by _top plus the title bar
			// height.
			mPopupWindow.showAtLocation(contentView, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, abTitleBar.getHeight() + _top);
		}
	}

	@Override protected void onDestroy() {
		// Nulling the views makes the null checks in loadQuestion, refreshText and loadData skip
		// work for responses that arrive after the screen is gone.
		sheetTitle = null;
		editSheetCount = null;
		questionCount = null;
		questionSum = null;
		questionListGroup = null;
		questionImage = null;
		fillGroup = null;
		editSheet = null;
		dropDownList = null;
		questionLast = null;
		questionNext = null;
		dropDownAdapter = null;
		loadFailGroup = null;
		questionNoData = null;
		questionButtonGroup = null;
		_radioAdapter = null;
		choiceList = null;
		radioCount = null;
		radioCountGroup = null;
		dropListGroup = null;
		ll = null;
		mPopupWindow = null;
		contentView = null;
		// The content is swapped for an empty layout before the base class tears the activity
		// down.
		setAbContentView(R.layout.view_null);
		super.onDestroy();
	}
}
