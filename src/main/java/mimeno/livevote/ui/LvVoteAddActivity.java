/*
 * Shows a form for creating a live vote with a subject, choices, participants, a due date and
 * time, and an anonymity flag, and posts it to the server. The choice and participant lists are
 * filled in by child screens started for a result, and onActivityResult writes them back into the
 * shared fields. When the user publishes, initVote validates those fields and builds a Vote, then
 * dealingWithVote sends it asynchronously and setResult returns the created vote and closes the
 * screen. onCreate must run initView before anything reads the view fields, and onDestroy clears
 * them again.
 */
package mimeno.livevote.ui;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.livevote.datamodel.Vote;
import mimeno.livevote.datamodel.VoteChoice;
import mimeno.livevote.datamodel.VoteParticipant;
import mimeno.livevote.invokeitem.PostVote;
import mimeno.livevote.ui.utils.FastClickUtils;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.FrequentContactsStatistics;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LvVoteAddActivity extends BaseActivity{
	private LinearLayout addOptions,addParticipants;//添加选项和参与者
	private static final  int VOTECHOICE_INTENT = 1001; //跳转选项添加界面标记
	private static final int PARTICIPANTS_INTENT = 1002;//跳转到参与者选界面标记
	private static final int PICK_DATETIME_INTENT = 1003;//时间日期选定界面标记
	/**
	 * Used as the result code returned to the caller, not as a request code like the three
	 * constants above.
	 */
	private static final int RESULT_VOTE_ADD = 1004; //结果页发起和添加标记
	private AbTitleBar abTitleBar;
	private EditText subject;//投票主题
	private TextView lvDate,lvTime;
	private CheckBox anonymousCheckBox;
	private Button lvSubmit;//发布按钮
	private TextView participantsCounts,optionsCounts;//参与人和投票选项数量
	/**
	 * Holds the selected participants' ids, excluding the current user; it is passed back to the
	 * picker as the preselection and read by initVote.
	 */
	private ArrayList<Guid> participantUserIds = new ArrayList<Guid>();
	private	ArrayList<VoteChoice> choices = new ArrayList<VoteChoice>();//投票选项Choices
	/**
	 * Only the participant picker fills this list, so participants that came from the launching
	 * intent leave it empty; onBackPressed checks this list when deciding whether to ask for
	 * confirmation.
	 */
	private ArrayList<DirectoryUser> users = new ArrayList<DirectoryUser>();//参与人人员列表
	/**
	 * No shown code changes this value, so every vote is built with a minimum of one choice per
	 * response.
	 */
	private Long minCount = 1L;//默认最小值
	/**
	 * Sent to the options screen and replaced by the "MaxCount" it returns; when the extra is
	 * missing it defaults to 1.
	 */
	private Long maxCount = 1L;//默认投票选项最大值
	private Toast toast;
	private boolean isFromResultPage = false;
	/**
	 * Hour of day used for the default due time, giving 18:00.
	 */
	private static final int theEndOfTheDay = 18;
	/**
	 * Set in onCreate and used as the context for LoadingView and the back-press dialog.
	 */
	public Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setAbContentView(R.layout.layout_lv_publish_acitivy);
		initView();
		this.activity = this;
		addOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LvVoteAddActivity.this,LvOptionsAddActivity.class);
				intent.putExtra("Choices", choices);
				intent.putExtra("MaxCount", maxCount);
				startActivityForResult(intent, VOTECHOICE_INTENT);
			}
		});
		
		// Any extras at all mark the screen as opened from the result page, even without
		// "VotedMen"; in that case getUserIds receives null and returns an empty list.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			ArrayList<VoteParticipant> participants = bundle.getParcelableArrayList("VotedMen");
			isFromResultPage = true;
			participantUserIds.clear();
			participantUserIds.addAll(getUserIds(participants));
			if (participantUserIds != null && participantUserIds.size() > 0)
				participantsCounts.setText(getResources().getString(R.string.lv_person_amount_format, participantUserIds.size()));
			else
				participantsCounts.setText("");
		}
	}

	/**
	 * Copies participant ids and skips the current user, who is added later as creator. For
	 * example, [A, me, B] gives [A, B]. Null or empty input gives an empty list, and each
	 * participant needs a non-null id because equals is called on it.
	 */
	private ArrayList<Guid> getUserIds(ArrayList<VoteParticipant> participants) {
		ArrayList<Guid> ids = new ArrayList<Guid>();
		if (participants == null || participants.isEmpty()){
			return ids;
		}
		
		for (VoteParticipant voteParticipant : participants)
		{
			Guid userId = voteParticipant.getUserId();
			if (!userId.equals(LiveVoteApplication.getUserId(this)))
				ids.add(userId);	
		}
		return ids;
	}

	/**
	 * 初始化ActionBar
	 */
	private void initActionBar(){
		abTitleBar = getTitleBar();
		abTitleBar.setLogo(R.drawable.lv_voting_back_selector);
		abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardManager.hideKeyboard(mContext);
				onBackPressed();
			}
		});
		abTitleBar.setTitleText(R.string.lv_creator_title_format1);
		abTitleBar.setLogoLine(R.drawable.actionbar_line);
		abTitleBar.setBackgroundResource(R.drawable.actionbar_voting_bg);
		abTitleBar.clearRightView();
		abTitleBar.setRedPointViewGone();
	}
	
	private void initView(){
		addOptions = (LinearLayout)findViewById(R.id.lv_options_add);
		
		lvDate = (TextView)findViewById(R.id.lv_date);
		lvTime = (TextView)findViewById(R.id.lv_time);
		initDataAndTime(lvDate, lvTime);
		lvDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LvVoteAddActivity.this, LvDateTimePickerActivity.class);
				// Both pickers get the current "date time" text together; the boolean below only
				// tells the picker whether to open on the time part.
				intent.putExtra("date", lvDate.getText().toString() + " " + lvTime.getText().toString());
				intent.putExtra("time", false);
				startActivityForResult(intent, PICK_DATETIME_INTENT);
			}
		});
		lvTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LvVoteAddActivity.this, LvDateTimePickerActivity.class);
				intent.putExtra("date", lvDate.getText().toString() + " " + lvTime.getText().toString());
				intent.putExtra("time", true);
				startActivityForResult(intent, PICK_DATETIME_INTENT);
			}
		});
		
		lvSubmit = (Button)findViewById(R.id.lv_submit);
		lvSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores rapid repeated taps so that one tap cannot post the same vote twice.
				if(!FastClickUtils.isFastDoubleClick()){
					// initVote has already shown a toast when it returns null, so nothing more is
					// needed here.
					Vote vote = initVote();
					if (vote != null)
					{
						dealingWithVote(vote);
					}
				}
				
			}
		});
		participantsCounts = (TextView)findViewById(R.id.participants_counts);
		optionsCounts = (TextView)findViewById(R.id.options_counts);
		
		addParticipants = (LinearLayout)findViewById(R.id.add_participants);
		addParticipants.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LvVoteAddActivity.this, PickFriendsActivity.class);		
				intent.putExtra("BackgroundRes", R.drawable.actionbar_voting_bg);
				intent.putExtra("isSingleSelected", false);
				// Preselects the current participants, while "withoutUsers" keeps the current user
				// out of the picker.
				intent.putExtra("selectedUsers",participantUserIds);
				intent.putExtra("MainColorRes",R.color.live_vote);
				intent.putExtra("Merge", true);
				intent.putExtra("AddLogo", R.drawable.lv_voting_back_selector);
				ArrayList<Guid> me = new ArrayList<Guid>();
				me.add(LiveVoteApplication.getUserId(LvVoteAddActivity.this));
				intent.putExtra("withoutUsers",me);

				intent.putExtra("PickType", 3);
				startActivityForResult(intent,PARTICIPANTS_INTENT);
			}
		});
		
		subject = (EditText)findViewById(R.id.lv_publish_page_edit_topic);//投票主题
		subject.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				TextView textview = (TextView)findViewById(R.id.text_num);
				// Shows the live character count against a limit of 140, for example "12/140".
				textview.setText(s.length() +"/" + "140");
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		anonymousCheckBox = (CheckBox)findViewById(R.id.cb);
		// A single Toast is reused, so each new message replaces the one on screen instead of
		// queuing behind it.
		toast = Toast.makeText(LvVoteAddActivity.this, "", Toast.LENGTH_SHORT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive after onDestroy has cleared the views are dropped here.
		if(lvTime == null || lvDate == null || optionsCounts == null || participantsCounts == null)
			return;
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == PICK_DATETIME_INTENT){
				// 0, or a missing extra, updates only the time; 1 updates only the date; 2 updates
				// both.
				int isTime = data.getIntExtra("isTime", 0);
				if(isTime == 0){
					lvTime.setText(data.getStringExtra("Time"));	
				}else if (isTime == 1) {
					lvDate.setText(data.getStringExtra("Day"));
				}else if (isTime == 2) {
					lvTime.setText(data.getStringExtra("Time"));
					lvDate.setText(data.getStringExtra("Day"));
				}
			}
			else if(requestCode == PARTICIPANTS_INTENT){
				// Replaces any earlier selection, and the id list is then rebuilt from it.
				users = (ArrayList<DirectoryUser>)data.getExtras().get("users");
			    if (users != null && users.size() > 0)
					participantsCounts.setText(getResources().getString(R.string.lv_person_amount_format, users.size()));
			    else
			    	participantsCounts.setText("");
			    assignParticipantUserIds(users);
			}
			else if(requestCode == VOTECHOICE_INTENT && data!=null){
				@SuppressWarnings("unchecked")
				ArrayList<VoteChoice> voteChoices = (ArrayList<VoteChoice>)data.getSerializableExtra("Choices");
				// Replaces the whole choice list and may set it to null; initVote checks for null
				// before use.
				choices = voteChoices;
				maxCount = data.getLongExtra("MaxCount", 1);
			    if (choices != null && choices.size() > 0)
			    	optionsCounts.setText(getResources().getString(R.string.lv_item_amount_format, choices.size()));
			    else
			    	optionsCounts.setText("");
			}
		}
		// Called for every request and result code, including cancelled results.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 将选中参与人集合换成userid集合
	 * @param users
	 */
	private void assignParticipantUserIds(ArrayList<DirectoryUser> users) {
		// Clears first, so ids that came from the launching intent are replaced by the picker's
		// selection. The list passed in must not be null.
		participantUserIds.clear();
		for (DirectoryUser directoryUser : users)
		{
			participantUserIds.add(directoryUser.id);
		}
	}

	/**
	 * 初始化Vote model值
	 * @return
	 */
	private Vote initVote(){
		Vote vote = new Vote();
		String subjectString = subject.getText().toString().trim();
		// Joins the two labels into the "yyyy-MM-dd HH:mm" text that the pickers receive, and
		// parses it before validation.
		Date dueDate = DateTimeUtility.covertStringToDate((lvDate.getText().toString()).trim() + " " + lvTime.getText().toString().trim(), "yyyy-MM-dd HH:mm");
		// Checks run in order: subject, then no choices, then a single choice, then no
		// participants, then a due time in the past. The first failure shows its toast and the
		// method returns null. For example, a subject with one choice shows set_lv_option1.
		if(TextUtils.isEmpty(subjectString)){
			toast.setText(R.string.set_lv_subject);
			toast.show();
		}else if(choices == null || choices.size() == 0 ){//至少两个选项
			toast.setText(R.string.set_lv_option);
			toast.show();
		}else if(choices == null || choices.size() == 1 ){//至少两个选项
			toast.setText(R.string.set_lv_option1);
			toast.show();
		}else if(participantUserIds == null || participantUserIds.size() == 0){
			toast.setText(R.string.set_lv_participant);
			toast.show();
		}else if (isLvVoteDelayed(dueDate)){
			toast.setText(R.string.set_lv_duetime);
			toast.show();
		}else{
			vote.setCorporationId(DirectoryConfiguration.getCorporationId(this));
			vote.setSubject(subjectString);
			ArrayList<Guid> imageList = new ArrayList<Guid>();
			// Gathers the image ids of every choice into the vote-level image list; choices
			// without images are skipped.
			for(int i=0;i<choices.size();i++){
				if(choices.get(i).getImageIds() != null)
					imageList.addAll(choices.get(i).getImageIds());
			}
			vote.setImageIds(imageList);
			vote.setChoices(choices);
			vote.setContentText("");
			vote.setContentJson("");	
			vote.setResponseChoiceMinCount(minCount);
			vote.setResponseChoiceMaxCount(maxCount);
			vote.setAllowShare(true);
			vote.setAnonymous(anonymousCheckBox.isChecked());
			vote.setStatus(Vote.VoteStatus.PUBLISHED);
			vote.setCreatedTime(new Date());
			vote.setBeginTime(new Date());
			vote.setEndTime(dueDate);
			// The timestamp is set to the due date, the same value as the end time.
			vote.setTimestamp(dueDate);
			
			// Each selected user becomes a PARTICIPANT marked READ, and the creator is appended
			// last with the CREATOR role.
			ArrayList<VoteParticipant> participants = new ArrayList<VoteParticipant>();
			ArrayList<Guid> userIds = new ArrayList<Guid>();
			for(int i=0;i<participantUserIds.size();i++){
				VoteParticipant participant = new VoteParticipant();
				participant.setRole(Vote.Role.PARTICIPANT);
				participant.setUserId(participantUserIds.get(i));
				participant.setStatus(VoteParticipant.ParticipantStatus.READ);
				participants.add(participant);
				userIds.add(participantUserIds.get(i));
			}
			VoteParticipant participant = new VoteParticipant();
			participant.setRole(Vote.Role.CREATOR);
			participant.setUserId(DirectoryConfiguration.getUserId(this));
			participant.setStatus(VoteParticipant.ParticipantStatus.READ);
			participants.add(participant);
			vote.setParticipants(participants);
			// The creator is counted together with the participants when frequent-contact
			// statistics are updated.
			userIds.add(DirectoryConfiguration.getUserId(this));
			FrequentContactsStatistics.addFrequentUserCount(userIds);
			return vote;
		}
		return null;
	}
	
	/***
	 *  点击发布， 发送发布请求
	 * @param currentVote
	 */
	private void dealingWithVote(Vote currentVote) {
		if (currentVote != null) {
			LoadingView.show(activity, activity);

			PostVote postVoteResponse = new PostVote(currentVote);
			// The numeric and boolean arguments are passed as they stand to the vote HTTP engine.
			LiveVoteApplication.getVoteHttpEngine().invokeAsync(postVoteResponse,
					3, true, new HttpEngineCallback() {

						@Override
						public void handleSuccess(HttpInvokeItem item,
								boolean isCache) {
							PostVote.Result result = (PostVote.Result) item
									.getResultObject();

							// A code of 0 means success and returns the server's copy of the vote;
							// any other code shows the server's description.
							if (result.code == 0) {
								LoadingView.dismiss();
								toast.setText(R.string.add_vote_success);
								toast.show();
								
								setResult(result.vote);							
							} else {
								LoadingView.dismiss();
								toast.setText(result.description);
								toast.show();
							}
						}
						@Override
						public void handleFailure(HttpInvokeItem item,
								boolean isCache) {
							// Only non-cache failures dismiss the loading view and report a
							// network error.
							if (!isCache) {
								LoadingView.dismiss();
								toast.setText(R.string.network_disable);
								toast.show();
							}
						}
					});
		}
	}

	/**
	 * True only when the due time is strictly before now; a due time equal to now passes.
	 */
	private boolean isLvVoteDelayed(Date dueDate) {
		return dueDate.compareTo(new Date()) < 0;
	}

	/**
	 * 将发布后的投票返回给主页面
	 * @param vote
	 */
	private void setResult(Vote vote) {
		// Callers that came from the result page are also notified through NotificationCenter with
		// id 9032. The flag is then reset so that the notification is posted at most once.
		if (isFromResultPage)
		{
			NotificationCenter.getInstance().postNotification(
					9032, vote);
			isFromResultPage = false;
		}
		
		Intent intent = new Intent();
		intent.putExtra("Vote", vote);
		// Returns the created vote under "Vote" with the RESULT_VOTE_ADD code and closes the
		// screen.
		this.setResult(RESULT_VOTE_ADD, intent);
		this.finish(); 
	}

	@Override
	protected void onDestroy() {
		addOptions = null;
		lvDate = null;
		lvTime = null;
		lvSubmit = null;
		participantsCounts = null;
		optionsCounts = null;
		addParticipants = null;
		subject = null;
		anonymousCheckBox = null;
		// Swaps in an empty layout before the base class is destroyed, after the view fields above
		// have been released.
		setAbContentView(R.layout.view_null);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		boolean isPopup = true;
		String subjectString = subject.getText().toString().trim();
		// Leaves straight away only when the subject, choices and picked users are all empty;
		// otherwise it asks the user to confirm before the draft is discarded.
		if(TextUtils.isEmpty(subjectString) && (choices == null || choices.size() == 0) && (users == null || users.size()==0)){
			isPopup = false;
		}
		
		int messageResourceId = R.string.comfirm_add_back_dialog_message; 
		int confirm = R.string.lv_comfirm_submit_back; 
		
		if(isPopup){
			DialogUtility.showPositiveNegativeAlertDialog(
					activity, 
					messageResourceId, 
					confirm, 
					R.string.dialog_cancel, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the confirm button closes the screen; cancel keeps the draft.
							finish();
						}
					});
		}else {
			finish();
		}
	}

	/***
	 *  初始化时间，默认最近的周五下午6点
	 * @param lvDate
	 * @param lvTime
	 */
	public void initDataAndTime(TextView lvDate,TextView lvTime){
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);  //获取年份   
		int month = calendar.get(Calendar.MONTH);  //获取月份  
		
		int nowDay = calendar.get(Calendar.DAY_OF_MONTH);  //获取日
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so day + 6 - weekday gives this week's
		// Friday. For example, a Wednesday the 10th gives 10 + 6 - 4 = 12. On a Friday the result
		// is today.
		int day = calendar.get(Calendar.DAY_OF_MONTH) + 7 - calendar.get(Calendar.DAY_OF_WEEK) - 1;//获取本周五
		int hour = theEndOfTheDay; // 周末下班时间
        
		calendar.get(Calendar.HOUR_OF_DAY);  //小时  
		
		// After Friday, which only happens on Saturday, it moves on a week. For example, Saturday
		// the 13th gives 13 + 13 - 7 = 19.
		if( nowDay > day )//周五过了的话，设为下周五
			day = calendar.get(Calendar.DAY_OF_MONTH) + 14 - calendar.get(Calendar.DAY_OF_WEEK) - 1;
			
		int dayOfCurrentMonth = DateTimeUtility.getDaysOfCurrentMonth();//本月总天数
		
		// A day past the end of the month, such as 33 in a 31-day month, is written into a date
		// string and parsed, and the parsed calendar supplies the real month and day.
		if ( day > dayOfCurrentMonth ) {
			if ((month + 1) >= 12)
			{
				year+=1;
			}
			
			// 超出本月天数，由日期解析顺延到下月
			String str = year + "-" + (month + 1) + "-" + day + " " + hour + ":" + "00";
			Date date = DateTimeUtility.covertStringToDate(str, "yyyy-MM-dd HH:mm");
			calendar = DateTimeUtility.convertDateToCalendar(date);
			
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}
		
		// The month is shown 1-based and without zero padding, for example "2024-3-8".
		lvDate.setText(year + "-" + (month + 1) + "-" + day);
		lvTime.setText(hour + ":" + "00");
	}
	
}
