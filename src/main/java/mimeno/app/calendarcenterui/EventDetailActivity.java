/*
 * Shows read-only details of one calendar event passed in the launching intent, as either a
 * CalendarEntity or an OutlookExchangeEntity. onCreate reads both extras, sets up the title bar,
 * then initWidget fills the title, dates, times, location and description. When both extras are
 * present, the CalendarEntity is shown; all-day events hide the time fields. If
 * AppProfileUtils.allowCreatingMoudle rejects the calendar app id, an expired dialog is shown over
 * the filled screen. onDestroy drops the text view references and swaps in the view_null layout.
 */
package mimeno.app.calendarcenterui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.calendarcenter.entity.CalendarEntity;
import mimeno.calendarcenter.entity.OutlookExchangeEntity;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.utilities.AppProfileUtils;

public class EventDetailActivity extends BaseActivity {

	/**
	 * Only one of the two entities is displayed, and calendarEntity is checked first.
	 */
	private CalendarEntity calendarEntity;
	private OutlookExchangeEntity outlookExchangeEntity;

	private TextView title;
	private TextView startDate;
	private TextView startTime;
	private TextView endDate;
	private TextView endTime;
	private TextView location;
	private TextView content;
	private ImageView iv_location;
	private LinearLayout timeCenterPlace;
	private TextView isAllDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.layout_envent_detail_activity);
		Intent intent = getIntent();
		// getParcelableExtra returns null when the extra is absent. If both are null, initWidget
		// leaves the layout's default content.
		calendarEntity = (CalendarEntity) intent
				.getParcelableExtra("CalendarEntity");
		outlookExchangeEntity = (OutlookExchangeEntity) intent
				.getParcelableExtra("OutlookExchange");
		initActionBar();
		// Must run after both extras are read, since it branches on them.
		initWidget();
		// Runs after the views are filled, so the dialog appears on top of the event details.
		if (!AppProfileUtils.allowCreatingMoudle(this, CalendarCenterApplication.canlendarAppId)) {
			DialogUtility.showExpiredDialog(this);
		}
	}

	private void initActionBar() {
		AbTitleBar mAbTitleBar = getTitleBar();
		mAbTitleBar.setTitleText(R.string.title_event_detail);
		mAbTitleBar.setLogo(R.drawable.event_detail_back_selector);

		mAbTitleBar.getLogoView().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
						finish();
					}
				});
	}

	private void initWidget() {
		title = (TextView) findViewById(R.id.tv_title);
		startDate = (TextView) findViewById(R.id.tv_startDate);
		startTime = (TextView) findViewById(R.id.tv_startTime);
		endDate = (TextView) findViewById(R.id.tv_endDate);
		endTime = (TextView) findViewById(R.id.tv_endTime);
		location = (TextView) findViewById(R.id.tv_location);
		iv_location = (ImageView) findViewById(R.id.iv_location);
		content = (TextView) findViewById(R.id.tv_content);
		timeCenterPlace = (LinearLayout) findViewById(R.id.time_center_place);
		isAllDay = (TextView) findViewById(R.id.all_day);

		// Title, location and description each fall back to a string resource when empty.
		if (calendarEntity != null) {
			String titleStr = calendarEntity.getTITLE();
			if (TextUtils.isEmpty(titleStr)) {
				titleStr = getString(R.string.local_calendar_no_title);
			}
			title.setText(titleStr);
			// Only the value 1 counts as all day. For example, 0 shows the start and end times and
			// the center time area.
			if (calendarEntity.getALL_DAY() == 1) {
				isAllDay.setVisibility(View.VISIBLE);
				startDate.setText(calendarEntity.getStartDateByFormat());
				endDate.setText(calendarEntity.getEndDateByFormat());
				timeCenterPlace.setVisibility(View.GONE);
				startTime.setVisibility(View.GONE);
				endTime.setVisibility(View.GONE);
			} else {
				isAllDay.setVisibility(View.GONE);
				timeCenterPlace.setVisibility(View.VISIBLE);
				startTime.setVisibility(View.VISIBLE);
				endTime.setVisibility(View.VISIBLE);
				startDate.setText(calendarEntity.getStartDateByFormat());
				endDate.setText(calendarEntity.getEndDateByFormat());
				startTime.setText(calendarEntity.getStartTimeByFormat());
				endTime.setText(calendarEntity.getEndTimeByFormat());
			}

			String str_location = calendarEntity.getEVENT_LOCATION();
			// The location icon is made visible in both branches. Only the text changes, to the
			// no_location placeholder when empty.
			if (TextUtils.isEmpty(str_location)) {
				iv_location.setVisibility(View.VISIBLE);
				location.setText(R.string.no_location);
			} else {
				iv_location.setVisibility(View.VISIBLE);
				location.setText(calendarEntity.getEVENT_LOCATION());
			}

			String str_content = calendarEntity.getDESCRIPTION();
			if (TextUtils.isEmpty(str_content)) {
				content.setText(R.string.no_content_1);
			} else {
				content.setText(calendarEntity.getDESCRIPTION());
			}
		} else if (outlookExchangeEntity != null) {
			String titleStr = outlookExchangeEntity.getTitle();
			if (TextUtils.isEmpty(titleStr)) {
				titleStr = getString(R.string.local_calendar_no_title);
			}
			title.setText(titleStr);
			if (outlookExchangeEntity.isFullDay()) {
				isAllDay.setVisibility(View.VISIBLE);
				startDate.setText(outlookExchangeEntity.getStartDateByFormat());
				endDate.setText(outlookExchangeEntity.getEndDateByFormat());
				timeCenterPlace.setVisibility(View.GONE);
				startTime.setVisibility(View.GONE);
				endTime.setVisibility(View.GONE);
			} else {
				isAllDay.setVisibility(View.GONE);
				timeCenterPlace.setVisibility(View.VISIBLE);
				startTime.setVisibility(View.VISIBLE);
				endTime.setVisibility(View.VISIBLE);
				startDate.setText(outlookExchangeEntity.getStartDateByFormat());
				endDate.setText(outlookExchangeEntity.getEndDateByFormat());
				startTime.setText(outlookExchangeEntity.getStartTimeByFormat());
				endTime.setText(outlookExchangeEntity.getEndTimeByFormat());
			}
			String str_location = outlookExchangeEntity.getLocation();
			if (TextUtils.isEmpty(str_location)) {
				iv_location.setVisibility(View.VISIBLE);
				location.setText(R.string.no_location);
			} else {
				iv_location.setVisibility(View.VISIBLE);
				location.setText(outlookExchangeEntity.getLocation());
			}

			String str_content = outlookExchangeEntity.getContent();
			if (TextUtils.isEmpty(str_content)) {
				content.setText(R.string.no_content_1);
			} else {
				content.setText(outlookExchangeEntity.getContent());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		title = null;
		startDate = null;
		startTime = null;
		endDate = null;
		endTime = null;
		location = null;
		content = null;
		setAbContentView(R.layout.view_null);
	}
}
