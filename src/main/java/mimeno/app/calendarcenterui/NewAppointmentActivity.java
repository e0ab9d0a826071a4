/*
 * Builds a form for creating a calendar appointment, or for editing one passed in through the
 * intent. The form collects a title, an address, begin and end date/time, an all-day switch,
 * participants and a description. The date and time live as text in the views. checkTimeAndIsToast
 * parses that text into beginDateAndTimeObject and endDateAndTimeObject, which the free-time
 * lookup, the intelligence screen and submit then read. Each change to times, the all-day switch
 * or participants calls autoIntelligent. That sends a mutual-free-time request tagged with
 * intelligenceIndex, so only the newest reply redraws the busy/free banner. Submit validates, then
 * posts a create or an update request, broadcasts the result through NotificationCenter and
 * finishes.
 */
package mimeno.app.calendarcenterui;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.app.calendarcenterui.Utils.TimeFormat;
import mimeno.calendarcenter.entity.Appointment;
import mimeno.calendarcenter.entity.AppointmentParticipants;
import mimeno.calendarcenter.entity.UserFreeStatus;
import mimeno.calendarcenter.httpinvokeitems.CreateAppointment;
import mimeno.calendarcenter.httpinvokeitems.GetUsersAllDayMutualFreeTime;
import mimeno.calendarcenter.httpinvokeitems.GetUsersMutualFreeTime;
import mimeno.calendarcenter.httpinvokeitems.UpdateAppointment;
import mimeno.taskforce.ui.DateTimePickerActivity;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class NewAppointmentActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for the participant picker. onActivityResult routes results by this code,
	 * INTELLIGENCE_RESULT_CODE and PICK_DATETIME_INTENT, so the three values must stay distinct.
	 */
	private static final int ADD_PEOPLE_RESULT_CODE = 1001;
	private static final int INTELLIGENCE_RESULT_CODE = 1002;
	private ScrollView scrollView;
	private EditText titleInput;
	private EditText addressInput;
	private TextView beginDate;
	private TextView beginDateWeek;
	private View beginLine;
	private TextView beginTime;
	private TextView endDate;
	private TextView endDateWeek;
	private View endLine;
	private TextView endTime;
	private ImageView allDay;
	private RelativeLayout intelligenceRl;
	private ProgressBar progress;
	private TextView intelligence;
	private ImageView intelligenceArrow;
	private View intelligenceLine;
	private RelativeLayout addPeopleRl;
	private TextView peopleNum;
	private ImageView arrow;
	private ImageView addPeoplePrompt;
	private EditText contentInput;
	/**
	 * Participant ids used for free-time lookups and for the submitted request. A new appointment
	 * starts with the current user. Picker, intelligence and observer results replace the list
	 * wholesale. createAppointment and updateAppointment append the current user when absent.
	 */
	private ArrayList<Guid> sendToPeopleIds = new ArrayList<Guid>();
	/**
	 * True when the pending date/time picker was opened from a begin field, false for an end
	 * field. dealChooseTimeResult reads it to decide which views the picked value fills.
	 */
	private boolean chooseBeginTimeOrEndTime = true;
	private boolean isAllDay = false;
	/**
	 * True while a free-time request is pending. onClick ignores banner taps while it is set, and
	 * only the reply matching intelligenceIndex clears it.
	 */
	private boolean isIntelligening = false;
	private static final int PICK_DATETIME_INTENT = 1003;
	private String  titleString;
	private String addressString;
	private String contentString;
	/**
	 * Appointment length in seconds, taken from the parsed begin and end before a picker moves the
	 * begin. The end can then be shifted by the same amount. For example, 10:30 to 11:00 gives
	 * 1800.
	 */
	private long durationInSeconds;
	//修改日程传递的数据
	private Appointment updateAppointment;
	/**
	 * Ids of the edited appointment's participants other than its creator. isUpdate compares them
	 * against sendToPeopleIds to detect participant changes.
	 */
	private ArrayList<Guid> updateAppointmentPeopleIds = new ArrayList<Guid>();
	/**
	 * When true and not editing, the form is prefilled from the intent extras "title", "beginTime"
	 * and "endTime" instead of only the defaults.
	 */
	private boolean isFromCognitiveService;
	/**
	 * Fetched lazily from CollaborationHeart by the first method that sends a request, then
	 * reused. Each sender checks it for null and skips the request if it is still missing.
	 */
	private HttpEngine httpEngine;
	/**
	 * Sequence number of the newest free-time request. Every request increments it and carries the
	 * new value. Both lookup callbacks drop replies whose index differs, so a slow older reply
	 * cannot overwrite the banner of a newer one.
	 */
	private int intelligenceIndex=0;
	/**
	 * Parsed begin of the appointment. It is written by checkTimeAndIsToast and by
	 * dealFromIntelligenceResult. For all-day appointments it is midnight of the begin date.
	 */
	private Date beginDateAndTimeObject;
	/**
	 * Parsed end of the appointment. For all-day appointments it is the midnight after the end
	 * date shown, so a single day spans 24 hours.
	 */
	private Date endDateAndTimeObject;
	
	/**
	 * Handles timed free-time replies. For the current request with Code 0 and a non-empty list,
	 * it counts users whose Status is not Free and shows a busy or free banner with its icon. An
	 * empty list, a non-zero Code or a failure hides the banner row, arrow and divider.
	 */
	HttpEngineHandleStatusCallBack httpEngineHandleStatusCallBack=new HttpEngineHandleStatusCallBack(NewAppointmentActivity.this,HttpEngineHandleStatusCallBack.RequestType.Operation,true)  {

		@Override
		public void handleStatusSuccess(HttpInvokeItem httpInvokeItem,boolean isCache) {
			GetUsersMutualFreeTime resultItem = (GetUsersMutualFreeTime) httpInvokeItem;
			// Stale replies are ignored entirely, including the in-flight flag, so an older
			// request finishing late cannot unlock or redraw the banner while a newer one is still
			// pending.
			if(resultItem.index==intelligenceIndex){
				isIntelligening = false;
				GetUsersMutualFreeTime.Result result = resultItem.getOutput();
				if(result.Code == 0){ 
					if(result.UserFreeTimeList!=null&&!result.UserFreeTimeList.isEmpty()){
						// Example: three users in the reply with one Busy gives busyUserCount 1,
						// and the busy text is formatted with 1 and 3.
						int busyUserCount = 0;
						for (GetUsersMutualFreeTime.UserFreeTimeListItem userStatusItem : result.UserFreeTimeList) {
							if(userStatusItem.Status != UserFreeStatus.Free){
								busyUserCount++;
							}
						}
						intelligenceRl.setVisibility(View.VISIBLE);
						intelligenceLine.setVisibility(View.VISIBLE);
						intelligenceArrow.setVisibility(View.VISIBLE);
						// The spinner shown by autoIntelligentGetDate is hidden only here, once a
						// usable reply arrives.
						progress.setVisibility(View.GONE);
						if(busyUserCount>0){
							intelligenceRl.setBackgroundColor(getResources().getColor(R.color.new_appointment_busy_color));
							intelligence.setText(getString(R.string.intelligence_some_people_busy, busyUserCount,result.UserFreeTimeList.size()));
							// setCompoundDrawables draws a drawable using the bounds already set
							// on it, so the bounds must be given before the icon is attached.
							Drawable drawableLeft = getResources().getDrawable(R.drawable.new_appointment_busy_icon);
							if(drawableLeft!=null){
								drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),   
										drawableLeft.getIntrinsicHeight());
								intelligence.setCompoundDrawables(drawableLeft, null, null, null);
								intelligence.setCompoundDrawablePadding(DensityUtils.dp2px(10));
							}
						}else{
							intelligenceRl.setBackgroundColor(getResources().getColor(R.color.new_appointment_free_color));
							intelligence.setText(getString(R.string.intelligence_all_people_empty));
							Drawable drawableLeft = getResources().getDrawable(R.drawable.new_appointment_free_icon);
							if(drawableLeft!=null){
								drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),   
										drawableLeft.getIntrinsicHeight());
								intelligence.setCompoundDrawables(drawableLeft, null, null, null);
								intelligence.setCompoundDrawablePadding(DensityUtils.dp2px(10));
							}
						}
					}else{
						// Code 0 but no users in the list leaves nothing to report, so the whole
						// banner area is hidden.
						intelligenceRl.setVisibility(View.GONE);
						intelligenceArrow.setVisibility(View.GONE);
						intelligenceLine.setVisibility(View.GONE);
					}
				}else{
					intelligenceRl.setVisibility(View.GONE);
					intelligenceArrow.setVisibility(View.GONE);
					intelligenceLine.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void handleStatusFailure(HttpInvokeItem httpInvokeItem,boolean isCache) {
			// Failure of the current request hides the banner; failures of superseded requests are
			// dropped like stale successes.
			GetUsersMutualFreeTime resultItem = (GetUsersMutualFreeTime) httpInvokeItem;
			if(resultItem.index==intelligenceIndex){
				isIntelligening = false;
				intelligenceRl.setVisibility(View.GONE);
				intelligenceArrow.setVisibility(View.GONE);
				intelligenceLine.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Handles all-day free-time replies with the same stale-index check and banner rules as the
	 * timed callback. The reply items share the GetUsersMutualFreeTime.UserFreeTimeListItem type.
	 */
	HttpEngineHandleStatusCallBack allDayHttpEngineHandleStatusCallBack=new HttpEngineHandleStatusCallBack(NewAppointmentActivity.this,HttpEngineHandleStatusCallBack.RequestType.Operation,true)  {

		@Override
		public void handleStatusSuccess(HttpInvokeItem httpInvokeItem,boolean isCache) {
			GetUsersAllDayMutualFreeTime resultItem = (GetUsersAllDayMutualFreeTime) httpInvokeItem;
			if(resultItem.index==intelligenceIndex){
				isIntelligening = false;
				GetUsersAllDayMutualFreeTime.Result result = resultItem.getOutput();
				if(result.Code == 0){ 
					if(result.UserFreeTimeList!=null&&!result.UserFreeTimeList.isEmpty()){
						int busyUserCount = 0;
						for (GetUsersMutualFreeTime.UserFreeTimeListItem userStatusItem : result.UserFreeTimeList) {
							if(userStatusItem.Status != UserFreeStatus.Free){
								busyUserCount++;
							}
						}
						intelligenceRl.setVisibility(View.VISIBLE);
						intelligenceLine.setVisibility(View.VISIBLE);
						intelligenceArrow.setVisibility(View.VISIBLE);
						progress.setVisibility(View.GONE);
						if(busyUserCount>0){
							intelligenceRl.setBackgroundColor(getResources().getColor(R.color.new_appointment_busy_color));
							intelligence.setText(getString(R.string.intelligence_some_people_busy, busyUserCount,result.UserFreeTimeList.size()));
							Drawable drawableLeft = getResources().getDrawable(R.drawable.new_appointment_busy_icon);
							if(drawableLeft!=null){
								drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),   
										drawableLeft.getIntrinsicHeight());
								intelligence.setCompoundDrawables(drawableLeft, null, null, null);
								intelligence.setCompoundDrawablePadding(DensityUtils.dp2px(10));
							}
						}else{
							intelligenceRl.setBackgroundColor(getResources().getColor(R.color.new_appointment_free_color));
							intelligence.setText(getString(R.string.intelligence_all_people_empty));
							Drawable drawableLeft = getResources().getDrawable(R.drawable.new_appointment_free_icon);
							if(drawableLeft!=null){
								drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),   
										drawableLeft.getIntrinsicHeight());
								intelligence.setCompoundDrawables(drawableLeft, null, null, null);
								intelligence.setCompoundDrawablePadding(DensityUtils.dp2px(10));
							}
						}
					}else{
						intelligenceRl.setVisibility(View.GONE);
						intelligenceArrow.setVisibility(View.GONE);
						intelligenceLine.setVisibility(View.GONE);
					}
				}else{
					intelligenceRl.setVisibility(View.GONE);
					intelligenceArrow.setVisibility(View.GONE);
					intelligenceLine.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void handleStatusFailure(HttpInvokeItem httpInvokeItem,boolean isCache) {
			GetUsersAllDayMutualFreeTime resultItem = (GetUsersAllDayMutualFreeTime) httpInvokeItem;
			if(resultItem.index==intelligenceIndex){
				isIntelligening = false;
				intelligenceRl.setVisibility(View.GONE);
				intelligenceArrow.setVisibility(View.GONE);
				intelligenceLine.setVisibility(View.GONE);
			}
		}
	};
	
	
	/**
	 * Handles the create request. The loading view shown by createAppointment is dismissed on both
	 * outcomes. On Code 0 it toasts success, posts the new appointment under notification 8248 and
	 * closes the screen. A non-zero Code toasts failure and keeps the form open for another try.
	 */
	HttpEngineHandleStatusCallBack createResultCallBack=new HttpEngineHandleStatusCallBack(NewAppointmentActivity.this,HttpEngineHandleStatusCallBack.RequestType.Operation,true)  {

		@Override
		public void handleStatusSuccess(HttpInvokeItem httpInvokeItem,boolean isCache) {
			LoadingView.dismiss();
			CreateAppointment.Result result = ((CreateAppointment) httpInvokeItem).getOutput();
			if (result.Code == 0) {
				showToast(R.string.success);
				// The posted object is the appointment returned in the reply, not the locally
				// built JSON.
				NotificationCenter.getInstance().postNotification(8248, result.appointment);
				finish();
			} else {
				showToast(R.string.failed);
			}
		}

		@Override
		public void handleStatusFailure(HttpInvokeItem httpInvokeItem,boolean isCache) {

			LoadingView.dismiss();
		}
	};
	
	
	/**
	 * Handles the update request the same way as the create callback. On success it posts the
	 * returned appointment under notification 8245 and finishes.
	 */
	HttpEngineHandleStatusCallBack updateResultCallBack = new HttpEngineHandleStatusCallBack(NewAppointmentActivity.this,HttpEngineHandleStatusCallBack.RequestType.Operation,true)  {

		@Override
		public void handleStatusSuccess(HttpInvokeItem httpInvokeItem,boolean isCache) {
			LoadingView.dismiss();
			UpdateAppointment.Result result = ((UpdateAppointment) httpInvokeItem).getOutput();
			if (result.Code == 0) {
				showToast(R.string.update_success);
				NotificationCenter.getInstance().postNotification(8245,result.appointment);
				finish();
			} else {
				showToast(R.string.update_failed);
			}
		}

		@Override
		public void handleStatusFailure(HttpInvokeItem httpInvokeItem,boolean isCache) {

			LoadingView.dismiss();
		}
	};
	
	/**
	 * Order matters here. Views must be bound before listeners and intent data use them, and
	 * getIntentData must run before initActionBar because the title and button text depend on
	 * whether updateAppointment was set. The 8277 observer registered here is removed in
	 * onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.new_appointment_view);
		initView();
		setListener();
		solveScrollEditConflict();
		getIntentData();
		initActionBar();
		// The expired dialog is only shown; the form stays fully built behind it.
		if (!AppProfileUtils.allowCreatingMoudle(this, CalendarCenterApplication.canlendarAppId)) {
			DialogUtility.showExpiredDialog(this);
		}
		NotificationCenter.getInstance().addObserver(8277, refreshIntelligenceObserver);
	}
	
	/**
	 * Binds every view field; all later methods assume these are non-null, so this must run first.
	 */
	private void initView() {
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		titleInput = (EditText) findViewById(R.id.title);
		addressInput = (EditText) findViewById(R.id.address);
		beginDate = (TextView) findViewById(R.id.begin_date);
		beginDateWeek = (TextView) findViewById(R.id.begin_date_week);
		beginLine = findViewById(R.id.begin_date_time_line);
		beginTime = (TextView) findViewById(R.id.begin_time);
		endDate = (TextView) findViewById(R.id.end_date);
		endDateWeek = (TextView) findViewById(R.id.end_date_week);
		endLine = findViewById(R.id.end_date_time_line);
		endTime = (TextView) findViewById(R.id.end_time);
		allDay = (ImageView) findViewById(R.id.all_day);
		intelligenceRl = (RelativeLayout) findViewById(R.id.intelligence_rl);
		progress = (ProgressBar) findViewById(R.id.progress);
		intelligence = (TextView) findViewById(R.id.intelligence);
		intelligenceArrow = (ImageView) findViewById(R.id.intelligence_arrow);
		intelligenceLine = findViewById(R.id.intelligence_line);
		addPeopleRl = (RelativeLayout) findViewById(R.id.add_people_rl);
		peopleNum = (TextView) findViewById(R.id.people_num);
		arrow = (ImageView) findViewById(R.id.arrow);
		addPeoplePrompt = (ImageView) findViewById(R.id.add_people);
		contentInput = (EditText) findViewById(R.id.content);
	}
	
	/**
	 * The back logo goes through the same confirmation as the hardware back key. A plain TextView
	 * is added as the right-hand submit button, labelled for create or edit depending on
	 * updateAppointment.
	 */
	private void initActionBar() {
		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setLogo(R.drawable.event_detail_back_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setBackgroundColor(getResources().getColor(R.color.white));
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				responseToBack();
			}
		});

		TextView submit = new TextView(this);
		submit.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		submit.setPadding(0, 0, DensityUtils.dp2px(18), 0);
		submit.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		if (updateAppointment == null) {
			mAbTitleBar.setTitleText(R.string.new_appointment_title);
			submit.setText(R.string.new_appointment);
		}else{
			mAbTitleBar.setTitleText(R.string.update_appointment_title);
			submit.setText(R.string.update_appointment);
		}
		submit.setTextColor(getResources().getColor(R.color.blue_text_color));
		// Clearing first ensures only one submit view sits in the title bar.
		mAbTitleBar.clearRightView();
		mAbTitleBar.addRightView(submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				responseToSubmit();
			}
		});
	}
	
	private void setListener() {
		beginDate.setOnClickListener(this);
		beginDateWeek.setOnClickListener(this);
		beginTime.setOnClickListener(this); 
		endDate.setOnClickListener(this);
		endDateWeek.setOnClickListener(this);
		endTime.setOnClickListener(this);
		allDay.setOnClickListener(this);
		intelligenceRl.setOnClickListener(this);
		addPeopleRl.setOnClickListener(this);
	}
	
	/**
	 * The description field sits inside the ScrollView. On each touch it asks the ScrollView not
	 * to intercept, so dragging scrolls the field's own text instead of the page.
	 */
	private void solveScrollEditConflict() {
		contentInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

					scrollView.requestDisallowInterceptTouchEvent(true);
					// Returning false lets the EditText still handle the event for focus, cursor
					// and selection.
					return false;
			}
		});
	}
	
	/**
	 * Default times are filled in first. In edit mode they are then overwritten with the
	 * appointment's values. Otherwise the cognitive prefill or a plain new form seeds the current
	 * user as participant and starts a lookup. In edit mode a lookup starts here only through
	 * responseToAllDay, when the appointment is all-day.
	 */
	private void getIntentData() {
		updateAppointment = getIntent().getParcelableExtra("UpdateAppointment");
		isFromCognitiveService = getIntent().getBooleanExtra("isFromCognitiveService", false);
		initDateAndTime();
		if(updateAppointment != null){
			setUpdateAppointmentData();
		}else {
			if(isFromCognitiveService){
				initDataFromCognitiveService();
			} else{
				sendToPeopleIds.add(DirectoryConfiguration.getUserId(mContext));
				showAddPromptOrNum();
				autoIntelligent();
			}
		}
	}

	/**
	 * Each of title, begin and end is applied only when its extra is non-empty. A missing time
	 * keeps the default from initDateAndTime. Begin and end are set independently, so an end
	 * before the begin is caught only by checkTimeAndIsToast at lookup or submit.
	 */
	private void initDataFromCognitiveService(){
		String title = getIntent().getStringExtra("title");
		if(!TextUtils.isEmpty(title)){
			titleInput.setText(title);
		}
		String beginTimeStr = getIntent().getStringExtra("beginTime");
		String beginDateStr = null;
		if(!TextUtils.isEmpty(beginTimeStr)){
			Date beginTimeDate = DateTimeUtility.covertStringToDate(beginTimeStr);
			beginDate.setText(DateTimeUtility.getDateTimeString(beginTimeDate, "yyyy-MM-dd"));
			beginTime.setText(DateTimeUtility.getDateTimeString(beginTimeDate, "HH:mm"));
			// TimeFormat yields an optional label for the date. When it is empty, the week view is
			// hidden rather than showing empty parentheses.
			beginDateStr = TimeFormat.timeFormat(beginTimeDate);
			if(TextUtils.isEmpty(beginDateStr)){
				beginDateWeek.setVisibility(View.GONE);
			}else{
				beginDateWeek.setVisibility(View.VISIBLE);
				beginDateStr = "(" + beginDateStr + ")";
				beginDateWeek.setText(beginDateStr);
			}
		}
		String endTimeStr = getIntent().getStringExtra("endTime");
		if(!TextUtils.isEmpty(endTimeStr)){
			Date endTimeDate = DateTimeUtility.covertStringToDate(endTimeStr);
			endDate.setText(DateTimeUtility.getDateTimeString(endTimeDate, "yyyy-MM-dd"));
			endTime.setText(DateTimeUtility.getDateTimeString(endTimeDate, "HH:mm"));
			String endDateStr = TimeFormat.timeFormat(endTimeDate);
			if(TextUtils.isEmpty(endDateStr)){
				endDateWeek.setVisibility(View.GONE);
			}else{
				endDateWeek.setVisibility(View.VISIBLE);
				endDateStr = "(" + endDateStr + ")";
				endDateWeek.setText(endDateStr);
			}
		}
		

		sendToPeopleIds.add(DirectoryConfiguration.getUserId(mContext));
		showAddPromptOrNum();
		autoIntelligent();
	}
	
	/**
	 * Begin takes the supplied day, or today, with the current clock time rounded up to the next
	 * half hour. End is 30 minutes later. For example, 10:10 gives 10:30–11:00, 10:45 gives
	 * 11:00–11:30, and 10:00 or 10:30 both give 10:30–11:00.
	 */
	private void initDateAndTime() {
		Calendar calendar=Calendar.getInstance();
		// Only year, month and day are copied from the selected date; hour and minute stay at the
		// current time before rounding.
		if(getIntent().hasExtra("nowCheckDate")){
			Date nowCheckDate=(Date)getIntent().getSerializableExtra("nowCheckDate");
			Calendar nowCheckDateCalendar=Calendar.getInstance();
			nowCheckDateCalendar.setTime(nowCheckDate); 
			int year=nowCheckDateCalendar.get(Calendar.YEAR);
			int month=nowCheckDateCalendar.get(Calendar.MONTH);
			int day=nowCheckDateCalendar.get(Calendar.DAY_OF_MONTH);
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);
		}
		int nowMin = calendar.get(Calendar.MINUTE);
		if (nowMin <= 30) {
			calendar.set(Calendar.MINUTE, 30);
		} else {
			// Adding instead of setting lets Calendar roll the hour and date. For example, 23:45
			// plus 15 minutes becomes 00:00 of the next day, with the end at 00:30.
			calendar.add(Calendar.MINUTE, 60 - nowMin);
		}
		Date beginDateObject = calendar.getTime();
		String beginDateString = DateTimeUtility.getDateTimeString(beginDateObject, "yyyy-MM-dd");
		String beginTimeString = DateTimeUtility.getDateTimeString(beginDateObject, "HH:mm");
		beginDate.setText(beginDateString);
		beginTime.setText(beginTimeString);
		calendar.add(Calendar.MINUTE, 30);
		Date endDateObject = calendar.getTime();
		String endDateString = DateTimeUtility.getDateTimeString(endDateObject, "yyyy-MM-dd");
		String endTimeString = DateTimeUtility.getDateTimeString(endDateObject, "HH:mm");
		endDate.setText(endDateString);
		endTime.setText(endTimeString);
	}
	
	/**
	 * Stored begin and end strings are UTC and converted to local time before display. Time texts
	 * are written only for timed appointments. For all-day ones, responseToAllDay hides the time
	 * views, which keep the defaults from initDateAndTime.
	 */
	private void setUpdateAppointmentData() {
		titleInput.setText(updateAppointment.getName());
		addressInput.setText(updateAppointment.getAddress());
		String beginTimeStr = updateAppointment.getBeginTime();
		Date beginTimeDateUtc = DateTimeUtility.covertStringToDate(beginTimeStr);
		Date beginTimeDate = DateTimeUtility.convertUtcToLocal(beginTimeDateUtc);
		beginDate.setText(DateTimeUtility.getDateTimeString(beginTimeDate, "yyyy-MM-dd"));
		String beginDateStr = TimeFormat.timeFormat(beginTimeDate);
		if(TextUtils.isEmpty(beginDateStr)){
			beginDateWeek.setVisibility(View.GONE);
		}else{
			beginDateWeek.setVisibility(View.VISIBLE);
			beginDateStr = "(" + beginDateStr + ")";
			beginDateWeek.setText(beginDateStr);
		}
		String endTimeStr = updateAppointment.getEndTime();
		Date endTimeDateUtc = DateTimeUtility.covertStringToDate(endTimeStr);
		Date endTimeDate = DateTimeUtility.convertUtcToLocal(endTimeDateUtc);
		if(updateAppointment.isFullDay()){
			// all-day end is stored as the following midnight; show the last day instead
			Calendar endTimeDateCalendarConvertBefore = Calendar.getInstance();
			endTimeDateCalendarConvertBefore.setTime(endTimeDate);
			endTimeDateCalendarConvertBefore.add(Calendar.DAY_OF_MONTH, -1);
			endTimeDate = endTimeDateCalendarConvertBefore.getTime();
		}
		endDate.setText(DateTimeUtility.getDateTimeString(endTimeDate, "yyyy-MM-dd"));
		String endDateStr = TimeFormat.timeFormat(endTimeDate);
		if(TextUtils.isEmpty(endDateStr)){
			endDateWeek.setVisibility(View.GONE);
		}else{
			endDateWeek.setVisibility(View.VISIBLE);
			endDateStr = "(" + endDateStr + ")";
			endDateWeek.setText(endDateStr);
		}
		
		// The flag is assigned before calling responseToAllDay, because that method applies the
		// current value rather than toggling it, and then starts a lookup.
		isAllDay = updateAppointment.isFullDay();
		if(isAllDay){
			responseToAllDay();
		}else{
			beginTime.setText(DateTimeUtility.getDateTimeString(beginTimeDate, "HH:mm"));
			endTime.setText(DateTimeUtility.getDateTimeString(endTimeDate, "HH:mm"));
		}
		
		// Builds the selected participants and the comparison list from the stored appointment.
		for (AppointmentParticipants item : updateAppointment.getAppointmentParticipants()) {
			// The creator is left out of both lists, so updateAppointmentPeopleIds holds only the
			// other participants.
			if(!item.getUserId().equals(updateAppointment.getCreateUserId())){
				sendToPeopleIds.add(item.getUserId());
				updateAppointmentPeopleIds.add(item.getUserId());
			}
		}
		// The count shown excludes the creator. An appointment whose only participant is the
		// creator leaves the list empty, so the add prompt is shown.
		showAddPromptOrNum();
		contentInput.setText(updateAppointment.getDescription());
	}
	
	/**
	 * The back key is consumed and routed to the discard confirmation instead of closing the
	 * screen directly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			responseToBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	private void responseToBack() {

		showNotCreatePrompt();
	}
	
	/**
	 * The prompt wording depends on create or edit mode. Only the give-up button finishes the
	 * activity; cancelling leaves the form as it is.
	 */
	private void showNotCreatePrompt() {

		int contentResourceId = R.string.weather_drop_create;
		if (updateAppointment != null) {
			contentResourceId = R.string.weather_drop_update;
		}
		DialogUtility.showPositiveNegativeAlertDialog(this,
				contentResourceId, R.string.dialog_give_up,
				R.string.dialog_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
	}
	
	/**
	 * Validation fills titleString, addressString, contentString and the begin/end objects that
	 * the create or update path then sends.
	 */
	private void responseToSubmit() {
		if (checkInput()) {

			if (updateAppointment == null) {
				createAppointment();
			} else {
				updateAppointmentMethod();
			}
		}
	}
	
	/**
	 * The title must be non-empty. The address may be empty. The description is read only after
	 * time and participant checks pass, so contentString is set only when the input is valid.
	 */
	private boolean checkInput() {
		boolean isValid = false;

		titleString = titleInput.getText().toString();

		if (TextUtils.isEmpty(titleString)) {
			showToast(R.string.please_input_title);
		} else {
			addressString = addressInput.getText().toString();
			if (checkoutTimeAndPeople()) {
				contentString = contentInput.getText().toString();
				isValid = true;
			}
		}
		return isValid;
	}
	
	/**
	 * Time errors are toasted. The participant check is called with false, so it never fails and
	 * adds the current user when the list is empty. Thanks to the && it runs only when the time is
	 * valid.
	 */
	private boolean checkoutTimeAndPeople() {
		boolean timeIsOk = checkTimeAndIsToast(true);
		return (timeIsOk && checkPeopleAndIsToast(false));
	}
	
	/**
	 * Parses the views into beginDateAndTimeObject and endDateAndTimeObject as a side effect, even
	 * when it returns false. Several callers call it only to refresh those fields. The end must be
	 * strictly after the begin. With isToast false it reports problems only through the return
	 * value.
	 */
	private boolean checkTimeAndIsToast(boolean isToast) {
		boolean isValid = false;
		String beginDateAndTimeString = beginDate.getText().toString()
				.trim() + " " + beginTime.getText().toString().trim();
		// All-day begins at 00:00 of the begin date, whatever the hidden time view shows.
		if (isAllDay) {
			beginDateAndTimeString = beginDate.getText().toString().trim()
					+ " 00:00";
		}
		beginDateAndTimeObject = DateTimeUtility.covertStringToDate(
				beginDateAndTimeString, "yyyy-MM-dd HH:mm");
		if (beginDateAndTimeObject == null) {
			if (isToast) {
				showToast(R.string.please_choose_begin_time);
			}
		} else {
			endDateAndTimeObject = DateTimeUtility.covertStringToDate(
					endDate.getText().toString().trim() + " "
							+ endTime.getText().toString().trim(),
					"yyyy-MM-dd HH:mm");
			// All-day ends at 00:00 of the day after the end date shown, replacing the value just
			// parsed. For example, equal begin and end dates give a 24-hour span, so a single
			// all-day appointment passes the strict ordering check.
			if (isAllDay) {
				Date endDateAndTimeFullDayConvertBefore = DateTimeUtility
						.covertStringToDate(endDate.getText().toString()
								.trim() + " 00:00", "yyyy-MM-dd HH:mm");
				Calendar endDateAndTimeFullDayConvertBeforeCalendar = Calendar
						.getInstance();
				endDateAndTimeFullDayConvertBeforeCalendar
						.setTime(endDateAndTimeFullDayConvertBefore);
				endDateAndTimeFullDayConvertBeforeCalendar.add(
						Calendar.DAY_OF_MONTH, 1);
				endDateAndTimeObject = endDateAndTimeFullDayConvertBeforeCalendar
						.getTime();
			}
			if (endDateAndTimeObject != null) {
				int compareResult = endDateAndTimeObject
						.compareTo(beginDateAndTimeObject);

				// Equal begin and end, such as 10:30 to 10:30, are rejected just like an end
				// before the begin.
				if (compareResult < 0 || compareResult == 0) {

					if (isToast) {
						showToast(R.string.begin_cannot_after_end);
					}

				} else {
					isValid = true;
				}

			} else {
				if (isToast) {
					showToast(R.string.please_choose_end_time);
				}
			}
		}
		return isValid;

	}
	
	/**
	 * With isFromAutoIntelligent true, an empty list returns false, so no lookup is sent for
	 * nobody. Otherwise an empty list gets the current user added to sendToPeopleIds itself, and
	 * the check passes.
	 */
	private boolean checkPeopleAndIsToast(boolean isFromAutoIntelligent){
		boolean isValid=false;
		if (sendToPeopleIds.size() == 0) {
			if(isFromAutoIntelligent){
				isValid=false;
				return isValid;
			}
			sendToPeopleIds.add(DirectoryConfiguration.getUserId(this));
		}
		isValid=true;
		return isValid;
	}
	
	/**
	 * An unchanged appointment produces a toast and no request.
	 */
	private void updateAppointmentMethod() {

		if (isUpdate()) {
			updateAppointment();
		} else {
			showToast(R.string.appointment_not_update);
		}
	}
	
	/**
	 * Both checks run silently and refresh the parsed begin and end used by the lookup builders.
	 * If either fails, the banner is hidden and the in-flight flag cleared, so a pending older
	 * reply is still shown only if it matches intelligenceIndex.
	 */
	private void autoIntelligent() {
		boolean isInputTimeAndPeopleOk=true;
		if((!checkTimeAndIsToast(false))||(!checkPeopleAndIsToast(true))){
			isInputTimeAndPeopleOk=false;
		}
		if (isInputTimeAndPeopleOk) {
			if (isAllDay) {
				autoIntelligentFullDayGetDate();
			} else {
				autoIntelligentGetDate();
			}
		}else{
			isIntelligening = false;
			intelligenceRl.setVisibility(View.GONE);
			intelligenceArrow.setVisibility(View.GONE);
			intelligenceLine.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends begin as a UTC "yyyy-MM-dd HH:mm" string, the length in seconds and the participant
	 * ids. For example, 10:30–11:30 local sends duration 3600. New appointments pass Guid.empty as
	 * the appointment id; edits pass the edited appointment's id.
	 */
	private void autoIntelligentGetDate() {

		String beginTimeUtcStr = DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(beginDateAndTimeObject), "yyyy-MM-dd HH:mm");
		durationInSeconds = (endDateAndTimeObject.getTime() - beginDateAndTimeObject.getTime()) / 1000;
		
		@SuppressWarnings("resource")
		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("AppointmentBeginTime").value(beginTimeUtcStr);
		jsonWriter.name("DurationInSeconds").value(durationInSeconds);
		jsonWriter.name("UserIds");
		jsonWriter.beginArray();
		for (Guid id : sendToPeopleIds) {
			jsonWriter.value(id);
		}
		jsonWriter.endArray();
		jsonWriter.endObject();
		Guid appointmentId=Guid.empty;
		if(updateAppointment!=null){
			appointmentId=updateAppointment.getId();
		}
		if(httpEngine==null){
			httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
		}
		if(httpEngine!=null){
			isIntelligening = true;
			// The index is bumped before the request is built, so the item carries the new value
			// that the callback compares against.
			intelligenceIndex++;
			intelligenceRl.setVisibility(View.VISIBLE);
			intelligenceLine.setVisibility(View.VISIBLE);
			// The banner switches to a neutral loading state. The arrow and any icon left from an
			// earlier reply are removed until the new reply arrives.
			intelligenceArrow.setVisibility(View.GONE);
			intelligenceRl.setBackgroundColor(getResources().getColor(R.color.line_color));
			intelligence.setText(getString(R.string.intelligence_loading));
			intelligence.setCompoundDrawables(null, null, null, null);
			intelligence.setCompoundDrawablePadding(0);
			progress.setVisibility(View.VISIBLE);
			GetUsersMutualFreeTime getUsersMutualFreeTime = new GetUsersMutualFreeTime(jsonWriter, appointmentId, beginTimeUtcStr,intelligenceIndex);
			httpEngine.invokeAsync(getUsersMutualFreeTime,3, true,httpEngineHandleStatusCallBack);
		}else{
			isIntelligening = false;
			intelligenceRl.setVisibility(View.GONE);
			intelligenceArrow.setVisibility(View.GONE);
			intelligenceLine.setVisibility(View.GONE);
		}
	}

	/**
	 * The all-day lookup sends explicit UTC begin and end strings instead of a duration.
	 * durationInSeconds is not updated here and keeps whatever value it last had.
	 */
	private void autoIntelligentFullDayGetDate() {
		
		String beginTimeUtcStr = DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(beginDateAndTimeObject), "yyyy-MM-dd HH:mm");
		String endTimeUtcStr = DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(endDateAndTimeObject), "yyyy-MM-dd HH:mm");
		
		@SuppressWarnings("resource")
		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("AppointmentBeginTime").value(beginTimeUtcStr);
		jsonWriter.name("AppointmentEndTime").value(endTimeUtcStr);
		jsonWriter.name("UserIds");
		jsonWriter.beginArray();
		for (Guid id : sendToPeopleIds) {
			jsonWriter.value(id);
		}
		jsonWriter.endArray();
		
		jsonWriter.endObject();
		Guid appointmentId=Guid.empty;
		if(updateAppointment!=null){
			appointmentId=updateAppointment.getId();
		}
		if(httpEngine==null){
			httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
		}
		if(httpEngine!=null){
			isIntelligening = true;
			intelligenceIndex++;
			intelligenceRl.setVisibility(View.VISIBLE);
			intelligenceLine.setVisibility(View.VISIBLE);
			intelligenceArrow.setVisibility(View.GONE);
			intelligenceRl.setBackgroundColor(getResources().getColor(R.color.line_color));
			intelligence.setText(getString(R.string.intelligence_loading));
			intelligence.setCompoundDrawables(null, null, null, null);
			intelligence.setCompoundDrawablePadding(0);
			progress.setVisibility(View.VISIBLE);
			GetUsersAllDayMutualFreeTime getUsersMutualFreeTime = new GetUsersAllDayMutualFreeTime(jsonWriter, appointmentId, beginTimeUtcStr,intelligenceIndex);
			httpEngine.invokeAsync(getUsersMutualFreeTime,3, true,allDayHttpEngineHandleStatusCallBack);
		}else{
			isIntelligening = false;
			intelligenceRl.setVisibility(View.GONE);
			intelligenceArrow.setVisibility(View.GONE);
			intelligenceLine.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Relies on checkInput having just refreshed titleString, addressString, contentString and the
	 * parsed times. Name, address, begin, end and the all-day flag are compared first. Begin and
	 * end are formatted with DateTimeUtility's default format and compared with the stored
	 * strings. Participants are then checked in both directions, then the description. Any
	 * mismatch reports a change.
	 */
	private boolean isUpdate() {
		boolean hasChanged = true;
		if ((updateAppointment.getName().equals(titleString))
				&& (updateAppointment.getAddress().equals(addressString))
				&& (updateAppointment.getBeginTime().equals(DateTimeUtility
						.getDateTimeString(beginDateAndTimeObject)))
				&& (updateAppointment.getEndTime().equals(DateTimeUtility
						.getDateTimeString(endDateAndTimeObject)))
				&& (updateAppointment.isFullDay() == isAllDay)) {

			// Any selected id not among the original non-creator participants, for example a newly
			// picked colleague, counts as a change.
			for (Guid item : sendToPeopleIds) {
				if (!updateAppointmentPeopleIds.contains(item)) {
					return hasChanged;
				}
			}
			// Any original participant no longer in the list also counts as a change.
			for (Guid item : updateAppointmentPeopleIds) {
				if (!sendToPeopleIds.contains(item)) {
					return hasChanged;
				}
			}

			// A null description is compared as an empty string.
			if (contentString == null) {
				contentString = "";
			}
			if (contentString.equals(updateAppointment.getDescription())) {
				hasChanged = false;
			}
		}
		return hasChanged;
	}
	
	/**
	 * Builds the create body from the validated fields with begin and end converted to UTC. The
	 * current user is appended to sendToPeopleIds when absent, so the list itself changes. The
	 * loading view is shown before the asynchronous call; createResultCallBack dismisses it.
	 */
	private void createAppointment() {

		Guid currentUserId = DirectoryConfiguration.getUserId(this);

		@SuppressWarnings("resource")
		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("Name").value(titleString);
		jsonWriter.name("Address").value(addressString);
		jsonWriter.name("Description").value(contentString);
		jsonWriter.name("BeginTime").value(
				DateTimeUtility.convertLocalToUtc(beginDateAndTimeObject));
		jsonWriter.name("EndTime")
				.value(DateTimeUtility
						.convertLocalToUtc(endDateAndTimeObject));
		jsonWriter.name("IsFullDay").value(isAllDay);
		jsonWriter.name("AppointmentParticipants");
		jsonWriter.beginArray();
		if (!sendToPeopleIds.contains(currentUserId)) {
			sendToPeopleIds.add(currentUserId);
		}
		for (Guid checkId : sendToPeopleIds) {
			jsonWriter.beginObject();
			jsonWriter.name("UserId").value(checkId.toString());
			// The current user is sent with Role 0 and every other participant with Role 10.
			if (currentUserId.equals(checkId)) {
				jsonWriter.name("Role").value(0);
			} else {
				jsonWriter.name("Role").value(10);
			}
			jsonWriter.endObject();
		}
		jsonWriter.endArray();
		jsonWriter.endObject();
		if(httpEngine==null){
			httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
		}
		if(httpEngine!=null){
			LoadingView.show(this, this);
			CreateAppointment createAppointment=new CreateAppointment(jsonWriter);
			httpEngine.invokeAsync(createAppointment,3, true,createResultCallBack);
		}else{
			showToast(R.string.failed);
		}
	}
	
	/**
	 * Builds the same body as createAppointment and sends it with the edited appointment's id. The
	 * current user is again appended when missing, because in edit mode the creator was left out
	 * of sendToPeopleIds.
	 */
	private void updateAppointment() {

		Guid currentUserId = DirectoryConfiguration.getUserId(this);

		@SuppressWarnings("resource")
		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("Name").value(titleString);
		jsonWriter.name("Address").value(addressString);
		jsonWriter.name("Description").value(contentString);
		jsonWriter.name("BeginTime").value(
				DateTimeUtility.convertLocalToUtc(beginDateAndTimeObject));
		jsonWriter.name("EndTime")
				.value(DateTimeUtility
						.convertLocalToUtc(endDateAndTimeObject));
		jsonWriter.name("IsFullDay").value(isAllDay);
		jsonWriter.name("AppointmentParticipants");
		jsonWriter.beginArray();
		if(!sendToPeopleIds.contains(currentUserId)){
			sendToPeopleIds.add(currentUserId);
		}
		for (Guid checkId : sendToPeopleIds) {
			jsonWriter.beginObject();
			jsonWriter.name("UserId").value(checkId.toString());
			if(currentUserId.equals(checkId)){
				jsonWriter.name("Role").value(0);
			}else{
				jsonWriter.name("Role").value(10);
			}
			jsonWriter.endObject();
		}
		jsonWriter.endArray();
		jsonWriter.endObject();
		if(httpEngine==null){
			httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
		}
		if(httpEngine!=null){
			LoadingView.show(this, this);
			UpdateAppointment updateAppointmentInvokeItem = new UpdateAppointment(updateAppointment.getId(), jsonWriter);
			httpEngine.invokeAsync(updateAppointmentInvokeItem,3, true,updateResultCallBack);
		}else{
			showToast(R.string.update_failed);
		}
	}
	/**
	 * Taps that Utils.isFastDoubleClick reports as too quick after the previous one are dropped,
	 * which prevents opening two pickers at once. A date and its week label open the same picker.
	 */
	@Override
	public void onClick(View v) {
		

		if(Utils.isFastDoubleClick())
		{
			return;
		}
		
		if (v.getId() == R.id.begin_date||v.getId() == R.id.begin_date_week) {
			responseToBeginDate();
		} else if (v.getId() == R.id.begin_time) {
			responseToBeginTime();
		} else if (v.getId() == R.id.end_date||v.getId() == R.id.end_date_week) {
			responseToEndDate();
		} else if (v.getId() == R.id.end_time) {
			responseToEndTime();
		} else if (v.getId() == R.id.all_day) {
			// The switch handler flips the flag here; responseToAllDay only applies the state it
			// finds.
			isAllDay=!isAllDay;
			responseToAllDay();
		} else if (v.getId() == R.id.intelligence_rl) {
			// While a lookup is pending, the banner does not open the intelligence screen.
			if(!isIntelligening){
				responseToIntelligence();
			}
		} else if (v.getId() == R.id.add_people_rl) {
			responseToAddPeople();
		}
	}
	
	/**
	 * Each picker gets the current "date time" text as its starting value. The extra "time" false
	 * asks for a date, and the flag records that the result belongs to the begin fields.
	 */
	private void responseToBeginDate() {

		chooseBeginTimeOrEndTime = true;
		Intent intent = new Intent(this, DateTimePickerActivity.class);
		intent.putExtra("date", beginDate.getText().toString() + " "
				+ beginTime.getText().toString());
		intent.putExtra("time", false);
		startActivityForResult(intent, PICK_DATETIME_INTENT);
	}
	
	/**
	 * Time pickers are opened with a five-minute step, which keeps chosen times on that grid.
	 */
	private void responseToBeginTime() {

		chooseBeginTimeOrEndTime = true;
		Intent intent = new Intent(this, DateTimePickerActivity.class);
		intent.putExtra("date", beginDate.getText().toString() + " "
				+ beginTime.getText().toString());
		intent.putExtra("time", true);
		intent.putExtra("minute_interval", 5);
		startActivityForResult(intent, PICK_DATETIME_INTENT);
	}
	
	/**
	 * Same date picker as for the begin, but seeded from the end fields and marked so the result
	 * fills the end.
	 */
	private void responseToEndDate() {

		chooseBeginTimeOrEndTime = false;
		Intent intent = new Intent(this, DateTimePickerActivity.class);
		intent.putExtra("date", endDate.getText().toString() + " "
				+ endTime.getText().toString());
		intent.putExtra("time", false);
		startActivityForResult(intent, PICK_DATETIME_INTENT);
	}
	
	/**
	 * End-time picker with the same five-minute step; the result sets only the end time text.
	 */
	private void responseToEndTime() {

		chooseBeginTimeOrEndTime = false;
		Intent intent = new Intent(this, DateTimePickerActivity.class);
		intent.putExtra("date", endDate.getText().toString() + " "
				+ endTime.getText().toString());
		intent.putExtra("time", true);
		intent.putExtra("minute_interval", 5);
		startActivityForResult(intent, PICK_DATETIME_INTENT);
	}
	
	/**
	 * Applies isAllDay to the switch image and to the visibility of the time views and their
	 * dividers. The reassignments inside keep the flag unchanged. A lookup follows because the
	 * all-day state changes both the span and which request type is used.
	 */
	private void responseToAllDay() {
		
		if(isAllDay==true){
			isAllDay = true;
			allDay.setBackgroundResource(R.drawable.switch_open_bg_new);
			beginLine.setVisibility(View.GONE);
			beginTime.setVisibility(View.GONE);
			endLine.setVisibility(View.GONE);
			endTime.setVisibility(View.GONE);
		}else{
			isAllDay = false;
			allDay.setBackgroundResource(R.drawable.switch_close_bg_new);
			beginLine.setVisibility(View.VISIBLE);
			beginTime.setVisibility(View.VISIBLE);
			endLine.setVisibility(View.VISIBLE);
			endTime.setVisibility(View.VISIBLE);
		}
		autoIntelligent();
	}
	
	/**
	 * Validates with toasts, which may add the current user, then opens the intelligence screen.
	 * It passes UTC begin, the all-day flag, and either an explicit end or the duration.
	 * durationInSeconds is stored in both branches because dealFromIntelligenceResult rebuilds the
	 * end from it; for example, one all-day day stores 86400.
	 */
	private void responseToIntelligence() {
		
		if (checkoutTimeAndPeople()) {
			Intent intent = new Intent(this, CreateInvitationPeopleActivity.class);
			String beginTimeUtcStr = DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(beginDateAndTimeObject), "yyyy-MM-dd HH:mm");
			intent.putExtra("beginTime", beginTimeUtcStr);
			intent.putExtra("isFullDay", isAllDay);
			if(isAllDay){
				durationInSeconds = (endDateAndTimeObject.getTime() - beginDateAndTimeObject.getTime()) / 1000;
				String endTimeUtcStr = DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(endDateAndTimeObject), "yyyy-MM-dd HH:mm");
				intent.putExtra("endTime", endTimeUtcStr);
			}else{
				durationInSeconds = (endDateAndTimeObject.getTime() - beginDateAndTimeObject.getTime()) / 1000;
				intent.putExtra("durationInSeconds", durationInSeconds);
			}
			// The current selection is passed in so the screen can show it; a returned
			// "selectedUsers" extra replaces it.
			intent.putExtra("selectedUsers", sendToPeopleIds);
			if(updateAppointment!=null){
				intent.putExtra("ApppointmentId", updateAppointment.getId());
			}
			startActivityForResult(intent, INTELLIGENCE_RESULT_CODE);
		}
	}
	
	/**
	 * Opens the friend picker in multi-select mode with the current participants preselected,
	 * styled with this screen's colours and back icon.
	 */
	private void responseToAddPeople() {
		
		Intent intent = new Intent(this, PickFriendsActivity.class);
		intent.putExtra("MainColorRes",R.color.blue_text_color);
		intent.putExtra("BackgroundRes", R.drawable.actionbar_itask_back_bg);
		intent.putExtra("AddLogo", R.drawable.event_detail_back_selector);
		intent.putExtra("isSingleSelected", false);
		intent.putExtra("selectedUsers", sendToPeopleIds);
		intent.putExtra("Merge", true);
		startActivityForResult(intent, ADD_PEOPLE_RESULT_CODE);
	}
	
	/**
	 * Must be called after every change to sendToPeopleIds so the count matches the list. An empty
	 * list shows the add icon instead of a count.
	 */
	private void showAddPromptOrNum() {
		if(sendToPeopleIds.isEmpty()){
			peopleNum.setVisibility(View.GONE);
			arrow.setVisibility(View.GONE);
			addPeoplePrompt.setVisibility(View.VISIBLE);
		}else{
			peopleNum.setVisibility(View.VISIBLE);
			peopleNum.setText(getString(R.string.send_to_people_num,sendToPeopleIds.size()));
			arrow.setVisibility(View.VISIBLE);
			addPeoplePrompt.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only RESULT_OK results are applied. A cancelled picker leaves all state as it was. Each
	 * applied result is followed by a lookup so the banner reflects the new times or people.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ADD_PEOPLE_RESULT_CODE:
				dealFromAddPeopleCheckData(data);
				autoIntelligent();
				break;
			case INTELLIGENCE_RESULT_CODE:
				dealFromIntelligenceResult(data);
				autoIntelligent();
				break;
			case PICK_DATETIME_INTENT:
				dealChooseTimeResult(data);
				autoIntelligent();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * A non-null "users" list replaces the whole selection, with duplicate ids skipped. The
	 * current user is not re-added here. If the list ends up empty, the following lookup hides the
	 * banner, and submit adds the current user back.
	 */
	@SuppressWarnings("unchecked")
	private void dealFromAddPeopleCheckData(Intent data) {
		
		if (data != null) {
			ArrayList<DirectoryUser> approverUsers = (ArrayList<DirectoryUser>) data.getExtras().get("users");
			if (approverUsers != null) {
				sendToPeopleIds.clear();
				for (DirectoryUser checkUser : approverUsers) {
					if(!sendToPeopleIds.contains(checkUser.id)){
						sendToPeopleIds.add(checkUser.id);
					}
				}
				showAddPromptOrNum();
			}
		}
	}
	
	/**
	 * Applies the begin chosen on the intelligence screen and rebuilds the end from
	 * durationInSeconds. The parsed objects are set here, but the lookup that follows re-parses
	 * them from the views, so the view texts are what count. A returned participant list replaces
	 * the current one.
	 */
	@SuppressWarnings("unchecked")
	private void dealFromIntelligenceResult(Intent data) {
		
		if (data != null) {
			String beginDateStr = data.getStringExtra("commonBeginTime");
			Date endDateConvertAgo = null;
			if (!TextUtils.isEmpty(beginDateStr)) {
				if(isAllDay){
					// In all-day mode the returned begin is parsed as a date only, so it starts at
					// midnight.
					beginDateAndTimeObject=DateTimeUtility.covertStringToDate(beginDateStr,"yyyy-MM-dd");
					Calendar endCalendar = Calendar.getInstance();
					endCalendar.setTime(beginDateAndTimeObject);
					endCalendar.add(Calendar.SECOND, (int)durationInSeconds);
					// The end is pinned to midnight after adding the duration. For example, a
					// two-day span of 172800 seconds from day D ends at D+2 00:00. The shown end
					// date is one day earlier, D+1, matching the following-midnight rule in
					// checkTimeAndIsToast.
					endCalendar.set(Calendar.HOUR_OF_DAY, 0);
					endCalendar.set(Calendar.MINUTE, 0);
					endCalendar.set(Calendar.SECOND, 0);
					endDateAndTimeObject = endCalendar.getTime();
					endCalendar.add(Calendar.DAY_OF_MONTH, -1);
					endDateConvertAgo=endCalendar.getTime();
					Calendar beginCalendar=Calendar.getInstance();
					beginCalendar.setTime(beginDateAndTimeObject);
					beginCalendar.set(Calendar.HOUR_OF_DAY, 0);
					beginCalendar.set(Calendar.MINUTE, 0);
					beginCalendar.set(Calendar.SECOND, 0);
					beginDateAndTimeObject=beginCalendar.getTime();
					beginDate.setText(DateTimeUtility.getDateTimeString(beginDateAndTimeObject, "yyyy-MM-dd"));
					endDate.setText(DateTimeUtility.getDateTimeString(endDateConvertAgo, "yyyy-MM-dd"));
					
					String beginWeekStr = TimeFormat.timeFormat(beginDateAndTimeObject);
					if(TextUtils.isEmpty(beginWeekStr)){
						beginDateWeek.setVisibility(View.GONE);
					}else{
						beginDateWeek.setVisibility(View.VISIBLE);
						beginWeekStr = "(" + beginWeekStr + ")";
						beginDateWeek.setText(beginWeekStr);
					}
					String endWeekStr = TimeFormat.timeFormat(endDateConvertAgo);
					if(TextUtils.isEmpty(endWeekStr)){
						endDateWeek.setVisibility(View.GONE);
					}else{
						endDateWeek.setVisibility(View.VISIBLE);
						endWeekStr = "(" + endWeekStr + ")";
						endDateWeek.setText(endWeekStr);
					}
				}else{
					// For timed appointments, end is the new begin plus the same duration. For
					// example, a one-hour meeting moved to 14:00 ends at 15:00.
					beginDateAndTimeObject=DateTimeUtility.covertStringToDate(beginDateStr,"yyyy-MM-dd HH:mm");
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(beginDateAndTimeObject);
					calendar.add(Calendar.SECOND, (int)durationInSeconds);
					endDateAndTimeObject = calendar.getTime();
					beginDate.setText(DateTimeUtility.getDateTimeString(beginDateAndTimeObject, "yyyy-MM-dd"));
					endDate.setText(DateTimeUtility.getDateTimeString(endDateAndTimeObject, "yyyy-MM-dd"));
					beginTime.setText(DateTimeUtility.getDateTimeString(beginDateAndTimeObject, "HH:mm"));
					endTime.setText(DateTimeUtility.getDateTimeString(endDateAndTimeObject, "HH:mm"));
					String beginWeekStr = TimeFormat.timeFormat(beginDateAndTimeObject);
					if(TextUtils.isEmpty(beginWeekStr)){
						beginDateWeek.setVisibility(View.GONE);
					}else{
						beginDateWeek.setVisibility(View.VISIBLE);
						beginWeekStr = "(" + beginWeekStr + ")";
						beginDateWeek.setText(beginWeekStr);
					}
					String endWeekStr = TimeFormat.timeFormat(endDateAndTimeObject);
					if(TextUtils.isEmpty(endWeekStr)){
						endDateWeek.setVisibility(View.GONE);
					}else{
						endDateWeek.setVisibility(View.VISIBLE);
						endWeekStr = "(" + endWeekStr + ")";
						endDateWeek.setText(endWeekStr);
					}
				}
			}
			
			// The returned list object becomes sendToPeopleIds itself rather than being copied
			// into the old one.
			if(data.hasExtra("selectedUsers")){
				sendToPeopleIds.clear();
				sendToPeopleIds=(ArrayList<Guid>) data.getSerializableExtra("selectedUsers");
				showAddPromptOrNum();
			}
		}
	}
	
	/**
	 * The extra "isTime" selects which values came back: 0 reads only "Time", 1 only "Day", 2
	 * both. A new begin keeps the old length by moving the end with it. For example, 10:30–11:30
	 * with a picked begin of 14:00 gives an end of 15:00. A new end is written as picked, and
	 * ordering is checked later.
	 */
	private void dealChooseTimeResult(Intent data) {
		
		if (data != null) {
			int isTime = data.getIntExtra("isTime", 0);
			if (isTime == 0) {
				if (chooseBeginTimeOrEndTime == true) {
					// Re-parses the current views so the duration reflects the span before the
					// picked value replaces the begin; the validity result is not needed here.
					checkTimeAndIsToast(false);
					durationInSeconds = (endDateAndTimeObject.getTime() - beginDateAndTimeObject.getTime()) / 1000;
					
					beginTime.setText(data.getStringExtra("Time"));
					Date changeDate = DateTimeUtility.covertStringToDate(beginDate.getText().toString().trim()+" "+ beginTime.getText().toString().trim(), "yyyy-MM-dd HH:mm");
					Calendar changeCalendar = Calendar.getInstance();
					changeCalendar.setTime(changeDate);
					changeCalendar.add(Calendar.SECOND, (int)durationInSeconds);
					Date changeEndDate = changeCalendar.getTime();
					endDate.setText(DateTimeUtility.getDateTimeString(changeEndDate, "yyyy-MM-dd"));
					endTime.setText(DateTimeUtility.getDateTimeString(changeEndDate, "HH:mm"));
				}else{
					endTime.setText(data.getStringExtra("Time"));
				}
			} else if (isTime == 1) {
				if (chooseBeginTimeOrEndTime == true) {
					checkTimeAndIsToast(false);
					durationInSeconds = (endDateAndTimeObject.getTime() - beginDateAndTimeObject.getTime()) / 1000;
					
					beginDate.setText(data.getStringExtra("Day"));
					Date chooseDay = DateTimeUtility.covertStringToDate(data.getStringExtra("Day"), "yyyy-MM-dd");
					
					String weekStr = TimeFormat.timeFormat(chooseDay);
					if (TextUtils.isEmpty(weekStr)) {
						beginDateWeek.setVisibility(View.GONE);
					} else {
						beginDateWeek.setVisibility(View.VISIBLE);
						weekStr = "(" + weekStr + ")";
						beginDateWeek.setText(weekStr);
					}
					
					Date changeDate = DateTimeUtility.covertStringToDate(beginDate.getText().toString().trim()+" "+ beginTime.getText().toString().trim(), "yyyy-MM-dd HH:mm");
					Calendar changeCalendar = Calendar.getInstance();
					changeCalendar.setTime(changeDate);
					changeCalendar.add(Calendar.SECOND, (int)durationInSeconds);
					Date changeEndDate = changeCalendar.getTime();
					// For all-day, the end view shows the last day, one day before begin plus
					// duration. For example, a single day of 86400 seconds moved to day E still
					// shows E as its end. The hidden end time is not updated.
					if(isAllDay){
						changeCalendar.add(Calendar.DAY_OF_MONTH, -1);
						changeEndDate = changeCalendar.getTime();
						endDate.setText(DateTimeUtility.getDateTimeString(changeEndDate, "yyyy-MM-dd"));
					}else{
						endDate.setText(DateTimeUtility.getDateTimeString(changeEndDate, "yyyy-MM-dd"));
						endTime.setText(DateTimeUtility.getDateTimeString(changeEndDate, "HH:mm"));
					}
					String weekEndStr = TimeFormat.timeFormat(changeEndDate);
					if (TextUtils.isEmpty(weekEndStr)) {
						endDateWeek.setVisibility(View.GONE);
					} else {
						endDateWeek.setVisibility(View.VISIBLE);
						weekEndStr = "(" + weekEndStr + ")";
						endDateWeek.setText(weekEndStr);
					}
				}else{
					// Only the end date changes; the begin and the stored duration are left as
					// they were.
					endDate.setText(data.getStringExtra("Day"));
					Date chooseDay = DateTimeUtility.covertStringToDate(data.getStringExtra("Day"), "yyyy-MM-dd");
					String weekStr = TimeFormat.timeFormat(chooseDay);
					if (TextUtils.isEmpty(weekStr)) {
						endDateWeek.setVisibility(View.GONE);
					} else {
						endDateWeek.setVisibility(View.VISIBLE);
						weekStr = "(" + weekStr + ")";
						endDateWeek.setText(weekStr);
					}
				}
				
			} else if (isTime == 2) {
				if (chooseBeginTimeOrEndTime == true) {
					checkTimeAndIsToast(false);
					durationInSeconds = (endDateAndTimeObject.getTime() - beginDateAndTimeObject.getTime()) / 1000;
					
					beginDate.setText(data.getStringExtra("Day"));
					beginTime.setText(data.getStringExtra("Time"));
					Date chooseDay = DateTimeUtility.covertStringToDate(data.getStringExtra("Day"), "yyyy-MM-dd");
					String weekStr = TimeFormat.timeFormat(chooseDay);
					if (TextUtils.isEmpty(weekStr)) {
						beginDateWeek.setVisibility(View.GONE);
					} else {
						beginDateWeek.setVisibility(View.VISIBLE);
						weekStr = "(" + weekStr + ")";
						beginDateWeek.setText(weekStr);
					}
					
					// The new begin combines the picked day and time; the end then moves by the
					// previously measured duration, the same as when only one part was picked.
					Date changeDate = DateTimeUtility.covertStringToDate(beginDate.getText().toString().trim()+" "+ beginTime.getText().toString().trim(), "yyyy-MM-dd HH:mm");
					Calendar changeCalendar = Calendar.getInstance();
					changeCalendar.setTime(changeDate);
					changeCalendar.add(Calendar.SECOND, (int)durationInSeconds);
					Date changeEndDate = changeCalendar.getTime();
					if(isAllDay){
						changeCalendar.add(Calendar.DAY_OF_MONTH, -1);
						changeEndDate = changeCalendar.getTime();
						endDate.setText(DateTimeUtility.getDateTimeString(changeEndDate, "yyyy-MM-dd"));
					}else{
						endDate.setText(DateTimeUtility.getDateTimeString(changeEndDate, "yyyy-MM-dd"));
						endTime.setText(DateTimeUtility.getDateTimeString(changeEndDate, "HH:mm"));
					}
					String weekEndStr = TimeFormat.timeFormat(changeEndDate);
					if (TextUtils.isEmpty(weekEndStr)) {
						endDateWeek.setVisibility(View.GONE);
					} else {
						endDateWeek.setVisibility(View.VISIBLE);
						weekEndStr = "(" + weekEndStr + ")";
						endDateWeek.setText(weekEndStr);
					}
				}else{
					endDate.setText(data.getStringExtra("Day"));
					endTime.setText(data.getStringExtra("Time"));
					
					Date chooseDay = DateTimeUtility.covertStringToDate(data.getStringExtra("Day"), "yyyy-MM-dd");
					String weekStr = TimeFormat.timeFormat(chooseDay);
					if (TextUtils.isEmpty(weekStr)) {
						endDateWeek.setVisibility(View.GONE);
					} else {
						endDateWeek.setVisibility(View.VISIBLE);
						weekStr = "(" + weekStr + ")";
						endDateWeek.setText(weekStr);
					}
				}
			}
		}
	}
	
	/**
	 * Receives notification 8277. Null data clears the participants and hides the banner. An
	 * ArrayList of free-time items replaces the participants with their user ids and redraws the
	 * banner using the callbacks' busy/free rules. It neither checks nor changes intelligenceIndex
	 * or isIntelligening, and other non-null data is ignored.
	 */
	private Observer refreshIntelligenceObserver=new Observer() {
		@SuppressWarnings("unchecked")
		@Override
		public void update(Observable observable, Object data) {
			if(data==null){
				intelligenceRl.setVisibility(View.GONE);
				intelligenceArrow.setVisibility(View.GONE);
				intelligenceLine.setVisibility(View.GONE);
				sendToPeopleIds.clear();
				showAddPromptOrNum();
			}else if(data!=null&&data instanceof ArrayList){
				ArrayList<GetUsersMutualFreeTime.UserFreeTimeListItem> result = (ArrayList<GetUsersMutualFreeTime.UserFreeTimeListItem>) data;
				if(result!=null&&!result.isEmpty()){
					int busyUserCount = 0;
					// The list is rebuilt from the notification, so the participants always match
					// the users counted in the banner text.
					sendToPeopleIds.clear();
					for (GetUsersMutualFreeTime.UserFreeTimeListItem userStatusItem : result) {
						sendToPeopleIds.add(userStatusItem.UserId);
						if(userStatusItem.Status != UserFreeStatus.Free){
							busyUserCount++;
						}
					}
					showAddPromptOrNum();
					intelligenceRl.setVisibility(View.VISIBLE);
					intelligenceLine.setVisibility(View.VISIBLE);
					intelligenceArrow.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
					if(busyUserCount>0){
						intelligenceRl.setBackgroundColor(getResources().getColor(R.color.new_appointment_busy_color));
						intelligence.setText(getString(R.string.intelligence_some_people_busy, busyUserCount,result.size()));
						Drawable drawableLeft = getResources().getDrawable(R.drawable.new_appointment_busy_icon);
						if(drawableLeft!=null){
							drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),   
									drawableLeft.getIntrinsicHeight());
							intelligence.setCompoundDrawables(drawableLeft, null, null, null);
							intelligence.setCompoundDrawablePadding(DensityUtils.dp2px(10));
						}
					}else{
						intelligenceRl.setBackgroundColor(getResources().getColor(R.color.new_appointment_free_color));
						intelligence.setText(getString(R.string.intelligence_all_people_empty));
						Drawable drawableLeft = getResources().getDrawable(R.drawable.new_appointment_free_icon);
						if(drawableLeft!=null){
							drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),   
									drawableLeft.getIntrinsicHeight());
							intelligence.setCompoundDrawables(drawableLeft, null, null, null);
							intelligence.setCompoundDrawablePadding(DensityUtils.dp2px(10));
						}
					}
				}else{
					intelligenceRl.setVisibility(View.GONE);
					intelligenceArrow.setVisibility(View.GONE);
					intelligenceLine.setVisibility(View.GONE);
				}
			}
		}
	};
	
	/**
	 * Unregistering keeps the NotificationCenter singleton from holding this observer and calling
	 * into the destroyed activity's views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.getInstance().removeObserver(8277, refreshIntelligenceObserver);
	}
}
