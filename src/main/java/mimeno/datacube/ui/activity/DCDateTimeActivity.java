/*
 * Popup picker for either a date or a time, which edits a single Calendar and returns it to the
 * caller as epoch milliseconds. initData seeds the calendar from the "Date" extra and picks the
 * mode from the "Time" extra. initView then shows either the date picker with a one-slot weekday
 * label or the time picker, styles the pickers and wires the listeners. Picker callbacks write
 * into calendar, while the shortcut buttons only move the pickers and leave those callbacks to
 * update calendar. Confirming puts calendar's time into the result intent under "Date".
 */
package mimeno.datacube.ui.activity;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.log.Logger;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import mimeno.datacube.ui.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class DCDateTimeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAsPopup();
        setContentView(R.layout.dc_activity_date_time);
        // initData runs first because initView reads calendar and weekDays.
        initData();
        initView();
    }

    private void initData() {
        isTime = getIntent().getBooleanExtra("Time", false);
        long date_time = getIntent().getLongExtra("Date", 0);

        // A missing or zero "Date" extra starts from today at 18:00 with minutes set to 0; any
        // other value is read as epoch milliseconds.
        if (date_time == 0) {
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, theEndOfTheDay);
            calendar.set(Calendar.MINUTE, 0);
        } else {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date_time);
        }

        // Read by DAY_OF_WEEK - 1, so the array is used as Sunday-first with seven entries.
        weekDays = getResources().getStringArray(R.array.week_day);
    }

    private boolean isTime;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private NumberPicker dateWeek;
    private Calendar calendar;
    private String[] weekDays;
    /**
     * Hour set by the noon button.
     */
    private static final int theNoonOfTheDay = 12;
    /**
     * Hour set by the afternoon button; it is also the default hour and the cut-off used by the
     * week shortcut.
     */
    private static final int theEndOfTheDay = 18;
    /**
     * Pattern used to parse the strings built in getCalendar and setWeekDate. It is static and not
     * final, so changing it affects both.
     */
    public static String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    private void initView() {
        View dayLayout = findViewById(R.id.dayLayout);
        View timeLayout = findViewById(R.id.timeLayout);

        dateWeek = (NumberPicker) findViewById(R.id.date_week);
        setNumberPickerLineColor(dateWeek, R.color.dc_receive_header_bg);
        // Blocking descendant focus keeps the picker's inner text field from taking focus.
        dateWeek.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        datePicker = (DatePicker) findViewById(R.id.date_pick);
        timePicker = (TimePicker) findViewById(R.id.time_pick);

        // initDateWeek needs weekDays and calendar. The date picker gets its starting date later,
        // in setListener through responseToDatePick.
        initDateWeek();
        changedDatePickField();
        initTimePicker();

        // Time mode hides the date picker and the weekday label, and date mode hides the time
        // picker. Both pickers still feed the same calendar.
        if (isTime) {
            dayLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.VISIBLE);
            datePicker.setVisibility(View.GONE);
            dateWeek.setVisibility(View.GONE);
        } else {
            dayLayout.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(View.GONE);
            timePicker.setVisibility(View.GONE);
            datePicker.setVisibility(View.VISIBLE);
            dateWeek.setVisibility(View.VISIBLE);
        }

        // Listeners are attached after initTimePicker has set the starting hour and minute, so
        // that first setting does not reach the time-changed callback.
        setListener();
        setDatePickerColor();
    }

    private void setDatePickerColor() {
        // Relies on the date picker's first child being a container whose first child is a row
        // made only of NumberPickers. Each of them gets focus blocking and the divider color.
        LinearLayout dpContainer = (LinearLayout) datePicker.getChildAt(0);
        LinearLayout dpSpinner = (LinearLayout) dpContainer.getChildAt(0);
        for (int i = 0; i < dpSpinner.getChildCount(); i++) {
            NumberPicker numPicker = (NumberPicker) dpSpinner.getChildAt(i);
            numPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            setNumberPickerLineColor(numPicker, R.color.dc_receive_header_bg);
        }

        LinearLayout tpContainer = (LinearLayout) timePicker.getChildAt(0);
        // Starts as an empty layout, so the loop below does nothing if no suitable child is found.
        // If several children match, the last one is used.
        LinearLayout tpSpinner = new LinearLayout(this);
        for (int i = 0; i < tpContainer.getChildCount(); i++) {
            // NumberPicker is itself a LinearLayout, so it is excluded in order to find the row
            // that holds the hour and minute pickers.
            if (tpContainer.getChildAt(i) instanceof LinearLayout && !(tpContainer.getChildAt(i) instanceof NumberPicker)) {
                tpSpinner = (LinearLayout) tpContainer.getChildAt(i);
            }
        }

        for (int i = 0; i < tpSpinner.getChildCount(); i++) {
            if (tpSpinner.getChildAt(i) instanceof NumberPicker) {
                NumberPicker numPicker = (NumberPicker) tpSpinner.getChildAt(i);
                numPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                setNumberPickerLineColor(numPicker, R.color.dc_receive_header_bg);
            }
        }
    }

    private void setNumberPickerLineColor(NumberPicker np, int colorId) {
        // Sets NumberPicker's declared field named mSelectionDivider by reflection to a solid
        // color drawable. If no such field exists nothing changes, and errors are only printed.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(colorId));
                    pf.set(np, colorDrawable);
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

    private void initTimePicker() {
        // 24-hour mode keeps the picker's hours in the same 0 to 23 range as HOUR_OF_DAY in
        // calendar.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    private void changedDatePickField() {
        // On API 11 and later, setCalendarViewShown(false) is called by reflection so that only
        // the spinners show. Any failure is logged and the picker keeps its default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method m = datePicker.getClass().getMethod("setCalendarViewShown", boolean.class);
                m.invoke(datePicker, false);
            } catch (Exception e) {
                Logger.error("DateTimePickerActivity", "Can not user DatePicker.setCalendarViewShown", e);
            }
        }

    }

    private void initDateWeek() {
        // A fixed 0..0 range turns the picker into a single-slot label. The displayed values are
        // cleared before the new one-element array is set.
        dateWeek.setMinValue(0);
        dateWeek.setMaxValue(0);
        dateWeek.setDisplayedValues(null);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        // For a Wednesday, DAY_OF_WEEK is 4, so weekDays[3] is shown.
        dateWeek.setDisplayedValues(new String[]{weekDays[week - 1]});
    }

    private void responseToDatePick() {
        // init sets the starting date from calendar and also registers the callback. That callback
        // copies each new date into calendar and refreshes the weekday label.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                setWeekDate();
            }
        });
    }

    private void responseToTimePicker() {
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Only hour and minute change; the date fields and the weekday label stay as they
                // are.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
            }
        });
    }

    private void setListener() {
        responseToDatePick();
        responseToTimePicker();
        responseToFinish();
        responseToSelectToday();
        responseToSelectTomorrow();
        responseToSelectWeek();
        responseToSelectNoon();
        responseToSelectAfternoon();
    }

    private void responseToSelectAfternoon() {
        findViewById(R.id.afternoon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves only the time picker to 18:00; calendar follows through the time-changed
                // listener.
                int hourOfDay = theEndOfTheDay;
                timePicker.setCurrentHour(hourOfDay);
                timePicker.setCurrentMinute(0);
            }
        });
    }

    private void responseToSelectNoon() {
        findViewById(R.id.noon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the afternoon button, but sets 12:00.
                int hourOfDay = theNoonOfTheDay;
                timePicker.setCurrentHour(hourOfDay);
                timePicker.setCurrentMinute(0);
            }
        });
    }

    private void responseToSelectWeek() {
        findViewById(R.id.week).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Works from the current moment, not from the date already shown in the picker.
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                // The target is this week's Friday: day + 6 - DAY_OF_WEEK, with Sunday as 1. On
                // Wednesday the 10th (DAY_OF_WEEK 4) that gives 10 + 6 - 4 = 12.
                int day = calendar.get(Calendar.DAY_OF_MONTH) + 7 - calendar.get(Calendar.DAY_OF_WEEK) - 1;
                int hourOfDay = theEndOfTheDay;

                int revertHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                int revertDay = calendar.get(Calendar.DAY_OF_MONTH);

                // On a Friday at 18:00 or later, or on a Saturday, the target moves a week on,
                // since && binds tighter than ||. On Saturday the 13th, 13 + 6 - 7 = 12 is already
                // past, so 13 + 13 - 7 = 19 is used.
                if (revertDay == day && revertHourOfDay >= theEndOfTheDay || revertDay > day) {
                    day = calendar.get(Calendar.DAY_OF_MONTH) + 14 - calendar.get(Calendar.DAY_OF_WEEK) - 1;
                }

                // When the day overflows the month, it is normalised by parsing it back through a
                // date string; the year passed to updateDate is taken from the result too.
                int maxDay = DateTimeUtility.getDaysOfCurrentMonth();
                if (day > maxDay) {
                    calendar = getCalendar(year, month, day, hourOfDay);
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                }

                // Only the date changes. calendar and the weekday label follow through the
                // date-changed listener, and the chosen time is kept.
                datePicker.updateDate(year, month, day);
            }
        });
    }

    private void responseToSelectTomorrow() {
        findViewById(R.id.tomorrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                // On the last day of a month this gives one past the end, for example 31 in a
                // 30-day month, which is normalised below.
                int day = calendar.get(Calendar.DAY_OF_MONTH) + 1;
                int hourOfDay = theEndOfTheDay;

                int maxDay = DateTimeUtility.getDaysOfCurrentMonth();
                if (day > maxDay) {

                    calendar = getCalendar(year, month, day, hourOfDay);
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                }

                datePicker.updateDate(year, month, day);
            }
        });
    }

    private Calendar getCalendar(int year, int month, int day, int hourOfDay) {
        StringBuilder dateStr = new StringBuilder(16);
        // Builds "yyyy-M-d H:00" to match DATE_FORMAT. A day that overflows the month rolls over
        // into the next one, from December into January of the next year.
        dateStr.append(year).append("-").append(month + 1).append("-").append(day).append(" ").append(hourOfDay).append(":00");
        Date date = DateTimeUtility.covertStringToDate(dateStr.toString(), DATE_FORMAT);
        return DateTimeUtility.convertDateToCalendar(date);
    }

    private void responseToSelectToday() {
        findViewById(R.id.today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets only the date to today; the chosen time stays.
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                datePicker.updateDate(year, month, day);
            }
        });
    }

    private void responseToFinish() {
        findViewById(R.id.make_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // In date-only mode the time part still comes from calendar: 18:00 by default, or
                // the time from the incoming extra.
                intent.putExtra("Date", calendar.getTimeInMillis());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void setWeekDate() {
        // Runs only from the date-changed callback, so time changes never touch the label. On an
        // exception the stack trace is printed and the label keeps its last value.
        try {
            // Round-trips through the formatted string, which keeps hours and minutes, and
            // replaces calendar.
            String dateStr = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
            Date date = DateTimeUtility.covertStringToDate(dateStr, DATE_FORMAT);
            calendar = DateTimeUtility.convertDateToCalendar(date);
            int week = calendar.get(Calendar.DAY_OF_WEEK);
            dateWeek.setDisplayedValues(new String[]{weekDays[week - 1]});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showAsPopup() {
        // Dims the caller behind to half strength and fills the screen, so the activity shows as a
        // popup.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
    }

    @Override
    public void onDestroy() {
        // Drops the picker references and swaps to an empty layout before the base teardown runs.
        datePicker = null;
        timePicker = null;
        dateWeek = null;
        setContentView(R.layout.view_null);
        super.onDestroy();
    }
}
