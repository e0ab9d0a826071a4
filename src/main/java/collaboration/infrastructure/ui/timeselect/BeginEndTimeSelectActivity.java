package collaboration.infrastructure.ui.timeselect;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

/**
 * Picks a range of days. It opens on "BeginTime" and "EndTime" (epoch milliseconds, now when
 * absent), drawn in the colours of the module in "ColorType", and returns the range under the
 * same names: the begin day from its start and the end day to its end. A range that ends before
 * it begins is refused.
 */
public class BeginEndTimeSelectActivity extends BaseActivity {

    /**
     * The module whose colours the picker takes.
     */
    public enum ColorType {
        Default(0, R.color.ab_title_bar_background),
        DataCube(1, R.color.segment_datacube);

        private final int value;
        private final int colorResId;

        ColorType(int value, int colorResId) {
            this.value = value;
            this.colorResId = colorResId;
        }

        public static int toInt(ColorType type) {
            return type.value;
        }

        public static ColorType valueOf(int value) {
            for (ColorType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return Default;
        }
    }

    private final Calendar beginTime = Calendar.getInstance();
    private final Calendar endTime = Calendar.getInstance();
    private TextView beginText;
    private TextView endText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_begin_end_time_select);
        beginTime.setTimeInMillis(getIntent().getLongExtra("BeginTime", System.currentTimeMillis()));
        endTime.setTimeInMillis(getIntent().getLongExtra("EndTime", System.currentTimeMillis()));
        ColorType colorType = ColorType.valueOf(getIntent().getIntExtra("ColorType", 0));

        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.time_select_title);
        titleBar.setLogo(R.drawable.guide_web_back);
        titleBar.setTitleBarBackgroundColor(getResources().getColor(colorType.colorResId));
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        beginText = (TextView) findViewById(R.id.time_select_begin);
        endText = (TextView) findViewById(R.id.time_select_end);
        beginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDay(beginTime);
            }
        });
        endText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDay(endTime);
            }
        });
        findViewById(R.id.time_select_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        showRange();
    }

    private void pickDay(final Calendar day) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                day.set(year, month, dayOfMonth);
                showRange();
            }
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showRange() {
        beginText.setText(format(beginTime));
        endText.setText(format(endTime));
    }

    private static String format(Calendar day) {
        return String.format(Locale.US, "%04d/%02d/%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH));
    }

    private void confirm() {
        beginTime.set(Calendar.HOUR_OF_DAY, 0);
        beginTime.set(Calendar.MINUTE, 0);
        beginTime.set(Calendar.SECOND, 0);
        beginTime.set(Calendar.MILLISECOND, 0);
        endTime.set(Calendar.HOUR_OF_DAY, 23);
        endTime.set(Calendar.MINUTE, 59);
        endTime.set(Calendar.SECOND, 59);
        endTime.set(Calendar.MILLISECOND, 999);
        if (beginTime.after(endTime)) {
            Toast.makeText(this, R.string.time_select_begin_after_end, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent();
        result.putExtra("BeginTime", beginTime.getTimeInMillis());
        result.putExtra("EndTime", endTime.getTimeInMillis());
        setResult(RESULT_OK, result);
        finish();
    }
}
