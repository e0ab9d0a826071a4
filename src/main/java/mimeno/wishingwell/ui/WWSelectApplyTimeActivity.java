package mimeno.wishingwell.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.common.DensityUtils;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import mimeno.wishingwell.entity.TimeEntity;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Picks the times an application asks for, one slot a day: the day, the hour it starts and its
 * length in half hours, or the whole working day (8 hours from 9:00). Adding a slot for a day that
 * has one replaces it; tapping a slot in the list removes it. Done hands back the slots in time
 * order and the slots by day, which the screen gives again when it opens the picker next.
 */
public class WWSelectApplyTimeActivity extends BaseActivity {

    private static final int HOURS_PER_DAY = 8;
    private static final int FULL_DAY_START_HOUR = 9;
    private static final String KEY_FORMAT = "yyyy/MM/dd";

    private HashMap<String, TimeEntity> selectTimeMap = new HashMap<String, TimeEntity>();
    private final ArrayList<TimeEntity> slots = new ArrayList<TimeEntity>();
    private final Calendar start = Calendar.getInstance();

    private TextView dateView;
    private TextView startView;
    private NumberPicker hoursPicker;
    private CheckBox fullDayBox;
    private ListView slotList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.ww_select_apply_time_activity);
        HashMap<String, TimeEntity> given = (HashMap<String, TimeEntity>) getIntent().getSerializableExtra(
                WWConstDef.SELECT_TIME_MAP_BACK_TO_ADD_COMMON_ACTIVITY);
        if (given != null) {
            selectTimeMap.putAll(given);
        }
        start.set(Calendar.HOUR_OF_DAY, FULL_DAY_START_HOUR);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        initActionBar();
        initViews();
        showStart();
        showSlots();
    }

    private void initActionBar() {
        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.select_apply_time_title);
        titleBar.setLogo(R.drawable.menu_ww_back_selector);
        titleBar.setLogoLine(R.drawable.actionbar_line);
        titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_setting_bg));
        TextView finishButton = new TextView(this);
        finishButton.setTextColor(getResources().getColor(R.color.new_apply_comfirm_color));
        finishButton.setGravity(Gravity.CENTER_VERTICAL);
        finishButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        finishButton.setPadding(0, 0, DensityUtils.dp2px(18), 0);
        finishButton.setText(R.string.select_shenpi_people_finished);
        titleBar.addRightView(finishButton);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    Intent data = new Intent();
                    data.putExtra(WWConstDef.SELECT_TIME_BACK_TO_ADD_COMMON_ACTIVITY, slots);
                    data.putExtra(WWConstDef.SELECT_TIME_MAP_BACK_TO_ADD_COMMON_ACTIVITY, selectTimeMap);
                    setResult(WWConstDef.RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    private void initViews() {
        dateView = (TextView) findViewById(R.id.select_time_date);
        startView = (TextView) findViewById(R.id.select_time_start);
        hoursPicker = (NumberPicker) findViewById(R.id.select_time_hours);
        fullDayBox = (CheckBox) findViewById(R.id.select_time_full_day);
        slotList = (ListView) findViewById(R.id.select_time_list);

        // The picker's values are half hours: value 0 is half an hour, the last one a whole day.
        String[] lengths = new String[HOURS_PER_DAY * 2];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = formatHours((i + 1) / 2.0);
        }
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(lengths.length - 1);
        hoursPicker.setDisplayedValues(lengths);
        hoursPicker.setWrapSelectorWheel(false);
        hoursPicker.setValue(1);

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(WWSelectApplyTimeActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                        start.set(year, month, dayOfMonth);
                        showStart();
                    }
                }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerDialog(WWSelectApplyTimeActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                        start.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        start.set(Calendar.MINUTE, minute);
                        showStart();
                    }
                }, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), true).show();
            }
        });
        fullDayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                startView.setEnabled(!isChecked);
                hoursPicker.setEnabled(!isChecked);
            }
        });
        findViewById(R.id.select_time_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addSlot();
            }
        });
        slotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectTimeMap.remove(slots.get(position).getKey());
                showSlots();
            }
        });
    }

    /**
     * The slot of the chosen day: from the chosen hour for the chosen length, or 9:00 to 17:00 for
     * the whole day. It takes the place of that day's earlier slot.
     */
    private void addSlot() {
        boolean fullDay = fullDayBox.isChecked();
        Calendar begin = (Calendar) start.clone();
        double hours;
        if (fullDay) {
            begin.set(Calendar.HOUR_OF_DAY, FULL_DAY_START_HOUR);
            begin.set(Calendar.MINUTE, 0);
            hours = HOURS_PER_DAY;
        } else {
            hours = (hoursPicker.getValue() + 1) / 2.0;
        }
        Calendar end = (Calendar) begin.clone();
        end.add(Calendar.MINUTE, (int) (hours * 60));

        TimeEntity entity = new TimeEntity();
        entity.setKey(new SimpleDateFormat(KEY_FORMAT, Locale.US).format(begin.getTime()));
        entity.setCal(begin);
        entity.setStartTime(begin.getTime());
        entity.setEndTime(end.getTime());
        entity.setHours(hours);
        entity.setFullDayBySwitch(fullDay);
        entity.setIsFullDay(fullDay || hours >= HOURS_PER_DAY);
        selectTimeMap.put(entity.getKey(), entity);
        showSlots();
    }

    private void showStart() {
        dateView.setText(new SimpleDateFormat(KEY_FORMAT, Locale.US).format(start.getTime()));
        startView.setText(new SimpleDateFormat("HH:mm", Locale.US).format(start.getTime()));
    }

    private void showSlots() {
        slots.clear();
        slots.addAll(selectTimeMap.values());
        Collections.sort(slots, new Comparator<TimeEntity>() {
            @Override
            public int compare(TimeEntity lhs, TimeEntity rhs) {
                return lhs.getStartTime().compareTo(rhs.getStartTime());
            }
        });
        ArrayList<String> texts = new ArrayList<String>();
        for (TimeEntity slot : slots) {
            String time = slot.isFullDayBySwitch() ? getString(R.string.select_apply_time_full_day)
                    : new SimpleDateFormat("HH:mm", Locale.US).format(slot.getStartTime());
            texts.add(getString(R.string.select_apply_time_slot, slot.getKey(), time, formatHours(slot.getHours())));
        }
        slotList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
    }

    private static String formatHours(double hours) {
        return hours == Math.floor(hours) ? String.valueOf((int) hours) : String.valueOf(hours);
    }
}
