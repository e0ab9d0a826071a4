/*
 * A pop-up picker that lets the user choose either a 24-hour time or a date shown with its weekday
 * label, and returns the choice as formatted strings. onCreate first sizes and dims the window,
 * then initData reads the start date and mode flags from the intent into the
 * year/month/day/hourOfDay/minute fields. initView restyles the platform pickers through
 * reflection, shows one mode, and seeds the pickers from those fields. From then on, the picker
 * listeners and the shortcut buttons keep the fields current. onSureClick packs them into the
 * result intent.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateTimePickerActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Intent extra keys for callers that start this picker; initData reads them with its own
	 * defaults.
	 */
	public static final String IsTime = "time";
	public static final String DateString = "date";
	public static final String MinuteInterval = "minute_interval";
	public static final String IsShowDaysAfter = "is_show_days_after";
	public static final String ButtonNormalColor = "button_normal_color";
	public static final String ButtonPressedColor = "button_pressed_color";
	public static final String TimePickerLineColor = "time_picker_line_color";

	/**
	 * Hours the noon and afternoon shortcuts jump to. 18 is also the cutoff in onWeekClick: after
	 * it, the current day no longer counts as this week's target.
	 */
	private static final int theNoonOfTheDay = 12;
	private static final int theEndOfTheDay = 18;

	private Context mContext;
	private boolean isTime;
	private boolean isShowDaysAfter;
	/**
	 * Minutes per step of the minute spinner. initData replaces this initializer and defaults to 1
	 * when the extra is absent; the value must be positive because it divides 60.
	 */
	private int minuteInterval = 5;
	private Calendar calendar;
	/**
	 * The current selection, kept in step by the picker listeners and read by onSureClick; month
	 * is zero-based as in Calendar.
	 */
	private int year, month, day, hourOfDay, minute;
	private String[] weekDays;
	private NumberPicker weekPicker;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private int btnNormalColorId, btnPressedColorId, tpLineColorId;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window is made full-size with a half dim before the layout is set.
		showAsPopup();
		setContentView(R.layout.pick_datetime_view);
		mContext = this;
		// Order matters: initData fills the fields that initView pushes into the pickers, and
		// click listeners are attached only once the views are set up.
		initData();
		initView();
		setListener();
	}

	private void initData() {
		isTime = getIntent().getBooleanExtra(IsTime, false);
		String dateString = getIntent().getStringExtra(DateString);
		minuteInterval = getIntent().getIntExtra(MinuteInterval, 1);
		isShowDaysAfter = getIntent().getBooleanExtra(IsShowDaysAfter, false);
		// A missing or empty date starts from now; otherwise the text must match yyyy-MM-dd HH:mm.
		if (TextUtils.isEmpty(dateString)) {
			calendar = Calendar.getInstance();
		} else {
			Date date = DateTimeUtility.covertStringToDate(dateString,
					"yyyy-MM-dd HH:mm");
			calendar = DateTimeUtility.convertDateToCalendar(date);
		}

		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		// Indexed by DAY_OF_WEEK - 1, so Sunday (1) maps to entry 0.
		weekDays = getResources().getStringArray(R.array.week_day);
	}

	private void initView() {
		View dayLayout = findViewById(R.id.day_group);
		View timeLayout = findViewById(R.id.time_group);
		weekPicker = (NumberPicker) findViewById(R.id.date_week);
		weekPicker
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		datePicker = (DatePicker) findViewById(R.id.date_pick);
		timePicker = (TimePicker) findViewById(R.id.time_pick);
		// Restyling runs before initTimePicker so the minute spinner already counts in interval
		// indices when the current minute is set.
		changedDatePickField();
		setDatePickerColor(tpLineColorId);
		setNumberPickerLineColor(weekPicker, tpLineColorId);
		// Time mode shows only the time picker; date mode shows the date picker plus the one-value
		// weekday label.
		if (isTime == true) {
			dayLayout.setVisibility(View.GONE);
			timeLayout.setVisibility(View.VISIBLE);
			timePicker.setVisibility(View.VISIBLE);
			datePicker.setVisibility(View.GONE);
			weekPicker.setVisibility(View.GONE);
		} else {
			dayLayout.setVisibility(View.VISIBLE);
			timeLayout.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);
			datePicker.setVisibility(View.VISIBLE);
			weekPicker.setVisibility(View.VISIBLE);
		}

		Button btnTomorrow = (Button) findViewById(R.id.tomorrow);
		Button btnWeek = (Button) findViewById(R.id.this_week);
		Button btnMonth = (Button) findViewById(R.id.this_month);
		// Relabels the shortcuts as days-after buttons, matching the isShowDaysAfter branches in
		// onWeekClick and onMonthClick.
		if (isShowDaysAfter) {
			btnTomorrow.setText(getString(R.string.one_days_after));
			btnWeek.setText(getString(R.string.three_days_after));
			btnMonth.setText(getString(R.string.seven_days_after));
		}
		initTimePicker();
		initDatePicker();
		initWeekPicker();
	}

	/**
	 * Builds one rounded normal/pressed StateListDrawable from the two colour resource ids and
	 * shares that single instance across all seven buttons.
	 */
	private void setButtonBackground() {
		GradientDrawable BtnNormalBg = new GradientDrawable();
		BtnNormalBg.setColor(ContextCompat.getColor(mContext, btnNormalColorId));
		BtnNormalBg.setCornerRadii(new float[] { 20, 20, 20, 20, 20, 20, 20,
				20 });
		GradientDrawable BtnPressedBg = new GradientDrawable();
		BtnPressedBg.setColor(ContextCompat.getColor(mContext,
				btnPressedColorId));
		BtnPressedBg.setCornerRadii(new float[] { 20, 20, 20, 20, 20, 20, 20,
				20 });
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { -android.R.attr.state_pressed },
				BtnNormalBg);
		drawable.addState(new int[] { android.R.attr.state_pressed },
				BtnPressedBg);
		findViewById(R.id.make_sure).setBackgroundDrawable(drawable);
		findViewById(R.id.today).setBackgroundDrawable(drawable);
		findViewById(R.id.tomorrow).setBackgroundDrawable(drawable);
		findViewById(R.id.this_week).setBackgroundDrawable(drawable);
		findViewById(R.id.this_month).setBackgroundDrawable(drawable);
		findViewById(R.id.time_noon).setBackgroundDrawable(drawable);
		findViewById(R.id.time_afternoon).setBackgroundDrawable(drawable);
	}

	private void setListener() {
		findViewById(R.id.make_sure).setOnClickListener(this);
		findViewById(R.id.today).setOnClickListener(this);
		findViewById(R.id.tomorrow).setOnClickListener(this);
		findViewById(R.id.this_week).setOnClickListener(this);
		findViewById(R.id.this_month).setOnClickListener(this);
		findViewById(R.id.time_noon).setOnClickListener(this);
		findViewById(R.id.time_afternoon).setOnClickListener(this);
	}

	private void initTimePicker() {
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hourOfDay);
		// Rounds down to the interval; with interval 5, minute 23 becomes 20.
		minute = minute / minuteInterval * minuteInterval;
		// The minute spinner holds indices, not minutes: 20 / 5 = index 4, labelled "20".
		timePicker.setCurrentMinute(minute / minuteInterval);
		timePicker
				.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hour,
							int minuteIndex) {
						hourOfDay = hour;
						// Maps the index back to minutes, for example index 4 * 5 = 20.
						minute = minuteInterval * minuteIndex;
					}
				});
	}

	private void initDatePicker() {
		// Each date change also refreshes the weekday label through setWeekDate.
		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				DateTimePickerActivity.this.year = year;
				DateTimePickerActivity.this.month = monthOfYear;
				DateTimePickerActivity.this.day = dayOfMonth;
				setWeekDate();
			}
		});
	}

	private void initWeekPicker() {
		weekPicker.setMinValue(0);
		// Used only as a label: the range is 0..0 and its single displayed value carries the
		// weekday text.
		weekPicker.setMaxValue(0);
		weekPicker.setDisplayedValues(null);
		// day of week
		int week = calendar.get(Calendar.DAY_OF_WEEK);
		weekPicker.setDisplayedValues(new String[] { weekDays[week - 1] });
	}

	/**
	 * Relies on the platform spinner layout: each date spinner sits two levels down in the
	 * DatePicker. The color argument is a colour resource id, not a colour value.
	 */
	private void setDatePickerColor(int color) {
		LinearLayout dpContainer = (LinearLayout) datePicker.getChildAt(0);
		LinearLayout dpSpinner = (LinearLayout) dpContainer.getChildAt(0);
		for (int i = 0; i < dpSpinner.getChildCount(); i++) {
			NumberPicker numPicker = (NumberPicker) dpSpinner.getChildAt(i);
			numPicker
					.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			setNumberPickerLineColor(numPicker, color);
		}

		LinearLayout tpContainer = (LinearLayout) timePicker.getChildAt(0);
		LinearLayout tpSpinner = new LinearLayout(this);
		// NumberPicker extends LinearLayout, so it is excluded; the last other LinearLayout child
		// becomes the spinner row. If none is found, the empty placeholder leaves the next loop
		// with nothing to do.
		for (int i = 0; i < tpContainer.getChildCount(); i++) {
			if (tpContainer.getChildAt(i) instanceof LinearLayout) {
				if (!(tpContainer.getChildAt(i) instanceof NumberPicker)) {
					tpSpinner = (LinearLayout) tpContainer.getChildAt(i);
				}
			}
		}
		// The first NumberPicker found is taken as the hour; every later one is switched to
		// interval indices.
		boolean isMinuteSpinner = false;
		for (int i = 0; i < tpSpinner.getChildCount(); i++) {
			if (tpSpinner.getChildAt(i) instanceof NumberPicker) {
				NumberPicker numPicker = (NumberPicker) tpSpinner.getChildAt(i);
				numPicker
						.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				setNumberPickerLineColor(numPicker, color);
				if (isMinuteSpinner == true) {
					setMinutePickerInterval(numPicker);
				} else {
					isMinuteSpinner = true;
				}
			}
		}
	}

	/**
	 * With interval 5 the range is 0..11 and the labels are 00, 05, … 55, so the index times the
	 * interval gives the minute.
	 */
	private void setMinutePickerInterval(NumberPicker minutePicker) {
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(60 / minuteInterval - 1);
		List<String> displayedValues = new ArrayList<String>();
		for (int j = 0; j < 60; j += minuteInterval) {
			displayedValues.add(String.format("%02d", j));
		}
		minutePicker.setDisplayedValues(displayedValues
				.toArray(new String[] {}));
	}

	/**
	 * Swaps NumberPicker's private mSelectionDivider for a solid ColorDrawable and stops at the
	 * first match. Reflection failures are printed and leave the divider unchanged.
	 */
	private void setNumberPickerLineColor(NumberPicker np, int color) {
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					pf.set(np,
							new ColorDrawable(ContextCompat.getColor(mContext,
									color)));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	private void changedDatePickField() {
		// On API 11 and later, hides the calendar view via reflection so only the spinners show;
		// any failure is only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Method m = datePicker.getClass().getMethod(
						"setCalendarViewShown", boolean.class);
				m.invoke(datePicker, false);
			} catch (Exception e) {
				Logger.error("DateTimePickerActivity",
						"Can not user DatePicker.setCalendarViewShown", e);
			}
		}
	}

	private void setWeekDate() {
		try {
			// Rebuilds the date with minutes zeroed just to find its weekday, and replaces the
			// calendar field. Month index 2 is written as "3".
			String curDate = year + "-" + (month + 1) + "-" + day + " "
					+ hourOfDay + ":00";
			Date date = DateTimeUtility.covertStringToDate(curDate,
					"yyyy-MM-dd HH:mm");
			calendar = DateTimeUtility.convertDateToCalendar(date);
			int week = calendar.get(Calendar.DAY_OF_WEEK);
			weekPicker.setDisplayedValues(new String[] { weekDays[week - 1] });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showAsPopup() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.alpha = 1.0f;
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.make_sure) {
			onSureClick();
		} else if (viewId == R.id.today) {
			onTodayClick();
		} else if (viewId == R.id.tomorrow) {
			onTomorrowClick();
		} else if (viewId == R.id.this_week) {
			onWeekClick();
		} else if (viewId == R.id.this_month) {
			onMonthClick();
		} else if (viewId == R.id.time_noon) {
			onNoonClick();
		} else if (viewId == R.id.time_afternoon) {
			onAfternoonClick();
		}
	}

	private void onSureClick() {
		Intent intent = new Intent();
		String hourOfDayString;
		// Zero-pads both parts; hour 9 and minute 5 give "09:05".
		if (hourOfDay < 10) {
			hourOfDayString = "0" + hourOfDay;
		} else {
			hourOfDayString = "" + hourOfDay;
		}
		String minuteString;
		if (minute < 10) {
			minuteString = "0" + minute;
		} else {
			minuteString = "" + minute;
		}
		intent.putExtra("Time", hourOfDayString + ":" + minuteString);
		String monthString;
		// Calendar months are zero-based, so month index 0 with day 5 yields "-01-05".
		if (month + 1 < 10) {
			monthString = "0" + (month + 1);
		} else {
			monthString = "" + (month + 1);
		}
		String dayString;
		if (day < 10) {
			dayString = "0" + day;
		} else {
			dayString = "" + day;
		}
		intent.putExtra("Day", year + "-" + monthString + "-" + dayString);
		// Both Time and Day are returned whatever the mode, with this constant 2 alongside.
		intent.putExtra("isTime", 2);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void onTodayClick() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// When the date actually changes, updateDate goes through the listener from
		// initDatePicker, which updates the fields and the weekday label.
		datePicker.updateDate(year, month, day);
	}

	private void onTomorrowClick() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		datePicker.updateDate(year, month, day);
	}

	private void onWeekClick() {
		if (isShowDaysAfter) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, 3);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			datePicker.updateDate(year, month, day);
		} else {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			// With Sunday as 1, this lands on the Friday of the current week: on Wednesday (4) the
			// 10th, 10 + 7 - 4 - 1 = 12.
			int day = calendar.get(Calendar.DAY_OF_MONTH) + 7
					- calendar.get(Calendar.DAY_OF_WEEK) - 1;

			int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
			int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
			// On a Friday (6) at 18:00 or later, or on a Saturday where the result (day - 1) is
			// already past, the target moves to next Friday: Saturday the 13th gives 13 + 14 - 7 -
			// 1 = 19.
			if ((nowDay == day && nowHour >= theEndOfTheDay) || (nowDay > day)) {
				day = calendar.get(Calendar.DAY_OF_MONTH) + 14
						- calendar.get(Calendar.DAY_OF_WEEK) - 1;
			}

			// When the target runs past the current month's length, a date string is built from it
			// and month and day are read back from the parsed calendar.
			int daysOfMonth = DateTimeUtility.getDaysOfCurrentMonth();
			if (day > daysOfMonth) {
				if (month + 1 >= 12) {
					year += 1;
				}
				String curDate = year + "-" + (month + 1) + "-" + day + " "
						+ theEndOfTheDay + ":00";
				Date date = DateTimeUtility.covertStringToDate(curDate,
						"yyyy-MM-dd HH:mm");
				calendar = DateTimeUtility.convertDateToCalendar(date);
				month = calendar.get(Calendar.MONTH);
				day = calendar.get(Calendar.DAY_OF_MONTH);
			}
			datePicker.updateDate(year, month, day);
		}
	}

	private void onMonthClick() {
		if (isShowDaysAfter) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, 7);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			datePicker.updateDate(year, month, day);
		} else {
			Calendar calendar = Calendar.getInstance();
			// Moves to the last day of the current month, for example 30 or 31.
			calendar.set(Calendar.DAY_OF_MONTH,
					calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			datePicker.updateDate(year, month, day);
		}
	}

	private void onNoonClick() {
		// Minute index 0 means minute 0 at any interval; the time listener then updates hourOfDay
		// and minute.
		timePicker.setCurrentHour(theNoonOfTheDay);
		timePicker.setCurrentMinute(0);
	}

	private void onAfternoonClick() {
		timePicker.setCurrentHour(theEndOfTheDay);
		timePicker.setCurrentMinute(0);
	}

	@Override
	public void onDestroy() {
		// Drops the picker references and swaps in an empty layout before the superclass teardown.
		datePicker = null;
		timePicker = null;
		weekPicker = null;
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
}
