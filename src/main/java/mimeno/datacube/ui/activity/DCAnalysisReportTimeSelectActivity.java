/*
 * Lets the user pick a begin day and an end day for an analysis range and returns both as
 * millisecond values. init reads the incoming range from the 'BeginTime' and 'EndTime' extras into
 * beginTime and endTime and keeps copies in oldBeginTime and oldEndTime. Each side's row opens a
 * date picker, and onActivityResult snaps the picked day to its start or end and redraws through
 * initData. checkChange, run on every redraw, greys out the title-bar confirm until the range
 * differs from the incoming one and begins before it ends. Either confirm control returns the
 * range with RESULT_OK; back closes without setting a result.
 */
package mimeno.datacube.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCConstantUtils;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.Calendar;

public class DCAnalysisReportTimeSelectActivity extends BaseActivity {

    private TextView tvBeginTimeYear;
    private TextView tvBeginTimeData;

    private TextView tvEndTimeYear;
    private TextView tvEndTimeData;

    /**
     * Current selection; begin is moved to 00:00:00 and end to 23:59:59 whenever a day is picked.
     */
    private Calendar beginTime, endTime;

    /**
     * Snapshot of the incoming range, compared with the selection in checkChange.
     */
    private Calendar oldBeginTime, oldEndTime;
    
    /**
     * Title-bar confirm control, kept as a field because checkChange enables and disables it.
     */
    private TextView rightTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.dc_activity_analysis_report_time_select);
        // Order matters: initActionBar creates rightTextView and attaches its click listener,
        // which makes it clickable, before initData runs checkChange, which may switch clicking
        // off again. init must also come before initData, which reads the calendars.
        initActionBar();
        initView();
        init();
        initData();
    }

    private void init() {
        beginTime = Calendar.getInstance();
        endTime = Calendar.getInstance();
        oldBeginTime = Calendar.getInstance();
        oldEndTime = Calendar.getInstance();
        // A missing extra falls back to the current time, so with no extras both sides start at
        // now, match the snapshot, and leave confirm disabled.
        long beginTimeMillis = getIntent().getLongExtra("BeginTime", System.currentTimeMillis());
        long endTimeMillis = getIntent().getLongExtra("EndTime", System.currentTimeMillis());
        beginTime.setTimeInMillis(beginTimeMillis);
        endTime.setTimeInMillis(endTimeMillis);
        oldBeginTime.setTimeInMillis(beginTimeMillis);
        oldEndTime.setTimeInMillis(endTimeMillis);
    }

    private void initActionBar() {
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setLogo(R.drawable.dc_time_back_icon_selector);
        abTitleBar.setTitleText(R.string.dc_view_report_select_time);
        abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
                R.drawable.actionbar_datacube_backbg));
        View rightView = LayoutInflater.from(this).inflate(
                R.layout.actionbar_right_view_layout, null);
        rightTextView = (TextView) rightView.findViewById(R.id.tvRight);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(R.string.dc_base_report_ok);
        abTitleBar.clearRightView();
        abTitleBar.addRightView(rightView);

        responseToBack(abTitleBar);
        responseToFinish(rightTextView);
    }

    private void initView() {
        tvBeginTimeYear = (TextView) findViewById(R.id.tvBeginTimeYear);
        tvBeginTimeData = (TextView) findViewById(R.id.tvBeginTimeData);
        tvEndTimeYear = (TextView) findViewById(R.id.tvEndTimeYear);
        tvEndTimeData = (TextView) findViewById(R.id.tvEndTimeData);

        responseToFinish();

        responseToSetBeginTime();
        responseToSetEndTime();
    }

    private void initData() {
        // MONTH is zero-based, hence the +1; with getHH the fourth day of the third month shows as
        // '03/04' below its year.
        tvBeginTimeYear.setText(beginTime.get(Calendar.YEAR) + "");
        tvBeginTimeData.setText(getHH((beginTime.get(Calendar.MONTH) + 1)) + "/"
                + getHH((beginTime.get(Calendar.DAY_OF_MONTH))));

        tvEndTimeYear.setText(endTime.get(Calendar.YEAR) + "");
        tvEndTimeData.setText(getHH((endTime.get(Calendar.MONTH) + 1)) + "/"
                + getHH((endTime.get(Calendar.DAY_OF_MONTH))));
        checkChange();
    }
    
    // The confirm action is only active when the range changed and begins before it ends
    private void checkChange(){
        // Compares year and day of year only, so a change of time within the same day counts as
        // unchanged.
        if(beginTime.get(Calendar.YEAR) == oldBeginTime.get(Calendar.YEAR) && beginTime.get(Calendar.DAY_OF_YEAR) == oldBeginTime.get(Calendar.DAY_OF_YEAR) &&
                endTime.get(Calendar.YEAR) == oldEndTime.get(Calendar.YEAR) && endTime.get(Calendar.DAY_OF_YEAR) == oldEndTime.get(Calendar.DAY_OF_YEAR) ){
            rightTextView.setTextColor(getResources().getColor(R.color.dc_gray_bc));
            rightTextView.setClickable(false);
        }else{
            // before is strict, so equal instants keep confirm disabled; picking the same day for
            // both sides still passes, as begin 00:00:00 is before end 23:59:59.
            if(beginTime.before(endTime)){
                rightTextView.setTextColor(getResources().getColor(R.color.dc_base_color));
                rightTextView.setClickable(true);
            }else{
                rightTextView.setTextColor(getResources().getColor(R.color.dc_gray_bc));
                rightTextView.setClickable(false);
            }
        }
    }
    
    public static String getHH(int h) {
        // Pads to two digits: 7 becomes '07', 12 stays '12'.
        return h < 10 ? "0" + h : "" + h;
    }

    private void responseToBack(AbTitleBar abTitleBar) {
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    finish();
                    // Closes with the same exit animation as the back key and the confirm
                    // controls; no result is set.
                    overridePendingTransition(R.anim.dc_not_move, R.anim.dc_top_out);
                }
            }
        });
    }
    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.dc_not_move, R.anim.dc_top_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

    private void responseToFinish(TextView rightTextView) {
        rightTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    // after is strict, so an equal begin and end are accepted here.
                    if (beginTime.after(endTime)) {
                        DCUIHelper.showToast(R.string.time_select_permit, mtoast);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("BeginTime", beginTime.getTimeInMillis());
                        intent.putExtra("EndTime", endTime.getTimeInMillis());
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.dc_not_move, R.anim.dc_top_out);
                    }
                }
            }
        });
    }

    private void responseToFinish() {
        // Second confirm control in the layout, with the same check and result as the title-bar
        // one; checkChange does not gate it, so it can return an unchanged range.
        findViewById(R.id.btFinish).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    if (beginTime.after(endTime)) {
                        DCUIHelper.showToast(R.string.time_select_permit, mtoast);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("BeginTime", beginTime.getTimeInMillis());
                        intent.putExtra("EndTime", endTime.getTimeInMillis());
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.dc_not_move, R.anim.dc_top_out);
                    }
                }
            }
        });
    }

    private void responseToSetBeginTime() {
        findViewById(R.id.llBeginTime).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    long timeMillis = beginTime.getTimeInMillis();
                    // Passes the current begin millis as the picker's start value;
                    // onActivityResult handles the reply under SELECT_BEGIN_DATE.
                    DCUIHelper.selectDateTime(mContext, false, DCConstantUtils.RequestCode.SELECT_BEGIN_DATE,
                            timeMillis);
                }
            }
        });
    }
    
    

    private void responseToSetEndTime() {
        findViewById(R.id.llEndTime).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    long timeMillis = endTime.getTimeInMillis();
                    DCUIHelper.selectDateTime(mContext, false, DCConstantUtils.RequestCode.SELECT_END_DATE,
                            timeMillis);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Results without data or with other request codes are ignored; a missing 'Date' extra
            // falls back to the current time.
            if (requestCode == DCConstantUtils.RequestCode.SELECT_BEGIN_DATE && data != null) {
                long date = data.getLongExtra("Date", System.currentTimeMillis());
                beginTime.setTimeInMillis(date);
                // Keeps the picked day and moves it to 00:00:00 so the range covers that whole
                // day.
                beginTime.set(beginTime.get(Calendar.YEAR), beginTime.get(Calendar.MONTH), beginTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                // initData redraws both labels and reruns checkChange.
                initData();

            } else if (requestCode == DCConstantUtils.RequestCode.SELECT_END_DATE && data != null) {
                long date = data.getLongExtra("Date", System.currentTimeMillis());
                endTime.setTimeInMillis(date);
                // End moves to 23:59:59 of the picked day, so a begin and end on the same day span
                // all of it.
                endTime.set(endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
                initData();
            }
        }
    }
}
