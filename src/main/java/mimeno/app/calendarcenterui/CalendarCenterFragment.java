package mimeno.app.calendarcenterui;

import android.app.Activity;
import android.common.AppConstants;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.calendarcenter.entity.CalendarCenterType;
import mimeno.calendarcenter.entity.CalendarEntity;
import mimeno.calendarcenter.entity.TodoEntity;
import mimeno.calendarcenter.entity.TodosEntity;
import mimeno.calendarcenter.httpinvokeitems.GetUsersTodos;
import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.taskforce.ui.TaskLogActivity;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.time.MonthWeekNumTrans;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * The calendar's main page: a month of days, each marked when something falls on it, and below it
 * the chosen day's appointments, tasks and checkpoints (the user's to-dos from the calendar
 * service) together with the events of the phone's own calendar. A tap opens the item's detail.
 */
public class CalendarCenterFragment extends BOFragment implements AdapterView.OnItemClickListener {

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	/**
	 * Every kind of to-do, and the times of the nearest to-do before and after the range.
	 */
	private static final int TODO_TYPE_ALL = 0;
	private static final String ORIENTATION_PREVIOUS_AND_NEXT = "0|1";

	protected Activity _hostActivity;
	private View rootView;
	private TextView monthTitle;
	private GridView dayGrid;
	private ListView todoList;
	private TextView emptyView;
	private TextView previousTodo;
	private TextView nextTodo;
	private DayAdapter dayAdapter;
	private TodoAdapter todoAdapter;

	/** The first day of the month shown. */
	private Calendar shownMonth;
	/** Midnight of the chosen day. */
	private Date selectedDay;
	/** The first and the last-but-one midnights of the six weeks the grid shows. */
	private Date rangeBegin;
	private Date rangeEnd;

	private List<TodoEntity> serviceTodos = new ArrayList<TodoEntity>();
	private List<TodoEntity> otherEvents = new ArrayList<TodoEntity>();
	/** The nearest to-dos before and after the six weeks, as the service gives them. */
	private Date previousTodoDay;
	private Date nextTodoDay;
	/** The last request sent; answers to older ones are dropped. */
	private GetUsersTodos lastTodosRequest;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this._hostActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.calendar_center_fragment, container, false);
		// The task screens tell this page about changed tasks and checkpoints while it is alive.
		AppConstants.IS_CALENDAR_GRID = true;
		initActionBarView();
		initView();
		selectedDay = startOfDay(new Date());
		showMonth(selectedDay, 4);
		addObservers();
		return rootView;
	}

	@Override
	public void initActionBarView() {
		AbTitleBar titleBar = ((BaseActivity) _hostActivity).getTitleBar();
		titleBar.setVisibility(View.VISIBLE);
		titleBar.clearTitleView();
		titleBar.clearRightView();
		try {
			ModuleMainFragmentTitleParams params = CalendarCenterApplication.getApplicationInstance(_hostActivity);
			titleBar.setTitleText(params.title);
			titleBar.setBackgroundDrawable(getResources().getDrawable(params.actionBarBackgroundResourceId));
			if (params.actionBarIconResourceId != 0) {
				titleBar.setLogo(params.actionBarResourceId);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		TextView invitations = titleBarButton(R.string.calendar_invitations);
		invitations.setId(R.id.calendar_invitations);
		invitations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					startActivity(new Intent(_hostActivity, AppointmentInvitationListActivity.class));
				}
			}
		});
		titleBar.addRightView(invitations);
		TextView newAppointment = titleBarButton(R.string.calendar_new_appointment);
		newAppointment.setId(R.id.calendar_new_appointment);
		newAppointment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					Intent intent = new Intent(_hostActivity, NewAppointmentActivity.class);
					intent.putExtra("nowCheckDate", selectedDay);
					startActivity(intent);
				}
			}
		});
		titleBar.addRightView(newAppointment);
	}

	private TextView titleBarButton(int textResId) {
		TextView button = new TextView(_hostActivity);
		button.setText(textResId);
		button.setTextColor(getResources().getColor(R.color.white));
		button.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.calendar_title_button_padding), 0);
		return button;
	}

	private void initView() {
		monthTitle = (TextView) rootView.findViewById(R.id.month_title);
		dayGrid = (GridView) rootView.findViewById(R.id.day_grid);
		todoList = (ListView) rootView.findViewById(R.id.todo_list);
		emptyView = (TextView) rootView.findViewById(R.id.empty_view);
		previousTodo = (TextView) rootView.findViewById(R.id.previous_todo);
		nextTodo = (TextView) rootView.findViewById(R.id.next_todo);
		previousTodo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedDay = previousTodoDay;
				showMonth(selectedDay, 3);
			}
		});
		nextTodo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedDay = nextTodoDay;
				showMonth(selectedDay, 3);
			}
		});

		LinearLayout weekNames = (LinearLayout) rootView.findViewById(R.id.week_names);
		for (int week = Calendar.SUNDAY; week <= Calendar.SATURDAY; week++) {
			TextView name = (TextView) LayoutInflater.from(_hostActivity).inflate(R.layout.calendar_center_week_name, weekNames, false);
			name.setText(MonthWeekNumTrans.getWeek(week, true, false));
			weekNames.addView(name);
		}

		dayAdapter = new DayAdapter();
		dayGrid.setAdapter(dayAdapter);
		dayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Date day = dayAdapter.getItem(position);
				selectedDay = day;
				if (day.before(shownMonth.getTime()) || isAfterShownMonth(day)) {
					// a day of the month before or after: that month is shown, with the day chosen
					showMonth(day, 3);
				} else {
					showSelectedDay();
				}
			}
		});
		todoAdapter = new TodoAdapter();
		todoList.setAdapter(todoAdapter);
		todoList.setOnItemClickListener(this);

		rootView.findViewById(R.id.previous_month).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(-1);
			}
		});
		rootView.findViewById(R.id.next_month).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(1);
			}
		});
		rootView.findViewById(R.id.today).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedDay = startOfDay(new Date());
				showMonth(selectedDay, 3);
			}
		});
	}

	private boolean isAfterShownMonth(Date day) {
		Calendar next = (Calendar) shownMonth.clone();
		next.add(Calendar.MONTH, 1);
		return day.getTime() >= next.getTimeInMillis();
	}

	/**
	 * The month before or after; its first day is chosen, or today in today's month.
	 */
	private void moveMonth(int months) {
		Calendar month = (Calendar) shownMonth.clone();
		month.add(Calendar.MONTH, months);
		Date today = startOfDay(new Date());
		selectedDay = startOfMonth(today).equals(month.getTime()) ? today : month.getTime();
		showMonth(selectedDay, 3);
	}

	/**
	 * Shows the month of the day, then loads what falls in its six weeks.
	 */
	private void showMonth(Date day, int invokeType) {
		shownMonth = Calendar.getInstance();
		shownMonth.setTime(startOfMonth(day));
		monthTitle.setText(DateTimeUtility.getDateTimeString(shownMonth.getTime(), getString(R.string.calendar_month_format)));

		Calendar first = (Calendar) shownMonth.clone();
		first.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - first.get(Calendar.DAY_OF_WEEK));
		List<Date> days = new ArrayList<Date>();
		for (int i = 0; i < 42; i++) {
			days.add(first.getTime());
			first.add(Calendar.DAY_OF_MONTH, 1);
		}
		rangeBegin = days.get(0);
		rangeEnd = first.getTime();
		dayAdapter.setDays(days);
		serviceTodos = new ArrayList<TodoEntity>();
		otherEvents = new ArrayList<TodoEntity>();
		previousTodoDay = null;
		nextTodoDay = null;
		showSelectedDay();
		loadTodos(invokeType);
		loadOtherEvents(rangeBegin, rangeEnd);
	}

	/**
	 * Asks the calendar service for the user's to-dos of the six weeks shown, in UTC.
	 */
	private void loadTodos(int invokeType) {
		HttpEngine httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
		if (httpEngine == null) {
			return;
		}
		final GetUsersTodos item = new GetUsersTodos(DirectoryConfiguration.getUserId(_hostActivity),
				DateTimeUtility.convertLocalToUtc(rangeBegin), DateTimeUtility.convertLocalToUtc(rangeEnd),
				TODO_TYPE_ALL, ORIENTATION_PREVIOUS_AND_NEXT);
		lastTodosRequest = item;
		httpEngine.invokeAsync(item, invokeType, true, new HttpEngineHandleStatusCallBack(_hostActivity,
				HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
			@Override
			public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
				if (httpInvokeItem != lastTodosRequest || !isAdded()) {
					return;
				}
				TodosEntity todos = item.getOutput();
				if (todos != null && todos.code == 0 && todos.todoEntityList != null) {
					serviceTodos = todos.todoEntityList;
					previousTodoDay = todoDay(todos.previousToDoTime);
					nextTodoDay = todoDay(todos.nextToDoTime);
					showSelectedDay();
				}
			}
		});
	}

	/**
	 * The day of a to-do time the service gives (UTC), null for none.
	 */
	private static Date todoDay(String utcTime) {
		Date time = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(utcTime));
		return time == null ? null : startOfDay(time);
	}

	/**
	 * The events of the phone's calendars in the range, each occurrence of a repeated event apart.
	 * Without the calendar permission or provider there are none.
	 */
	protected void loadOtherEvents(Date begin, Date end) {
		List<TodoEntity> events = new ArrayList<TodoEntity>();
		String[] projection = {CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.ORGANIZER,
				CalendarContract.Instances.TITLE, CalendarContract.Instances.EVENT_LOCATION,
				CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.BEGIN,
				CalendarContract.Instances.END, CalendarContract.Instances.DURATION,
				CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.RRULE,
				CalendarContract.Instances.RDATE, CalendarContract.Instances.EXRULE,
				CalendarContract.Instances.EXDATE, CalendarContract.Instances.EVENT_TIMEZONE,
				CalendarContract.Instances.STATUS};
		Cursor cursor = null;
		try {
			cursor = CalendarContract.Instances.query(_hostActivity.getContentResolver(), projection,
					begin.getTime(), end.getTime());
			while (cursor != null && cursor.moveToNext()) {
				int allDay = cursor.getInt(8);
				long beginMillis = cursor.getLong(5);
				long endMillis = cursor.getLong(6);
				if (allDay == 1) {
					// a whole day's times are UTC midnights: they stand for the local ones
					beginMillis -= TimeZone.getDefault().getOffset(beginMillis);
					endMillis -= TimeZone.getDefault().getOffset(endMillis);
				}
				CalendarEntity calendar = new CalendarEntity(CalendarCenterType.LOCAL_CALENDAR, new Date(beginMillis),
						cursor.getLong(0), CalendarContract.ACCOUNT_TYPE_LOCAL, cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4), String.valueOf(beginMillis), String.valueOf(endMillis),
						cursor.getString(7), allDay, cursor.getString(9), cursor.getString(10), cursor.getString(11),
						cursor.getString(12), cursor.getString(13), false, cursor.getInt(14));
				events.add(new TodoEntity(Guid.empty, calendar.getTITLE(), calendar.getEVENT_LOCATION(), null,
						new Date(beginMillis), new Date(endMillis), null, CalendarCenterType.LOCAL_CALENDAR, calendar, null));
			}
		} catch (RuntimeException e) {
			// no calendar provider, or the permission was not given
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		showOtherEvents(begin, events);
	}

	/**
	 * Puts events from outside the calendar service beside its to-dos, if they are of the range
	 * still shown.
	 */
	protected void showOtherEvents(Date begin, List<TodoEntity> events) {
		if (begin.equals(rangeBegin) && isAdded()) {
			otherEvents = events;
			showSelectedDay();
		}
	}

	private void showSelectedDay() {
		dayAdapter.notifyDataSetChanged();
		List<TodoEntity> dayItems = itemsOfDay(selectedDay);
		todoAdapter.setItems(dayItems);
		emptyView.setVisibility(dayItems.isEmpty() ? View.VISIBLE : View.GONE);
		// the nearest to-dos outside the six weeks, to go to them
		boolean showPrevious = previousTodoDay != null && previousTodoDay.before(rangeBegin);
		previousTodo.setVisibility(showPrevious ? View.VISIBLE : View.GONE);
		if (showPrevious) {
			previousTodo.setText(getString(R.string.calendar_previous_todo, DateTimeUtility.getDateTimeString(previousTodoDay, getString(R.string.yyyyMMdd))));
		}
		boolean showNext = nextTodoDay != null && !nextTodoDay.before(rangeEnd);
		nextTodo.setVisibility(showNext ? View.VISIBLE : View.GONE);
		if (showNext) {
			nextTodo.setText(getString(R.string.calendar_next_todo, DateTimeUtility.getDateTimeString(nextTodoDay, getString(R.string.yyyyMMdd))));
		}
	}

	/**
	 * What falls on the day, each cut to the day: a thing with a span shows on every day it
	 * overlaps, one with a single moment (a due time) on that moment's day. Whole-day things come
	 * first, then the rest by their time.
	 */
	List<TodoEntity> itemsOfDay(Date day) {
		long dayBegin = day.getTime();
		long dayEnd = nextDay(day).getTime();
		List<TodoEntity> items = new ArrayList<TodoEntity>();
		List<TodoEntity> all = new ArrayList<TodoEntity>(serviceTodos);
		all.addAll(otherEvents);
		for (TodoEntity todo : all) {
			Date begin = todo.beginTime != null ? todo.beginTime : todo.endTime;
			Date end = todo.endTime != null ? todo.endTime : todo.beginTime;
			if (begin == null) {
				continue;
			}
			boolean onDay = begin.getTime() >= end.getTime()
					? begin.getTime() >= dayBegin && begin.getTime() < dayEnd
					: begin.getTime() < dayEnd && end.getTime() > dayBegin;
			if (onDay) {
				TodoEntity item = todo.cloneInstance();
				if (begin.getTime() < end.getTime()) {
					item.beginTime = new Date(Math.max(begin.getTime(), dayBegin));
					item.endTime = new Date(Math.min(end.getTime(), dayEnd));
				}
				items.add(item);
			}
		}
		Collections.sort(items, new Comparator<TodoEntity>() {
			@Override
			public int compare(TodoEntity lhs, TodoEntity rhs) {
				boolean lhsWholeDay = isWholeDay(lhs);
				if (lhsWholeDay != isWholeDay(rhs)) {
					return lhsWholeDay ? -1 : 1;
				}
				return timeOf(lhs).compareTo(timeOf(rhs));
			}
		});
		return items;
	}

	private static Date timeOf(TodoEntity todo) {
		return todo.beginTime != null ? todo.beginTime : todo.endTime;
	}

	/**
	 * A thing marked as a whole day's, or one that fills its day from midnight to midnight.
	 */
	private static boolean isWholeDay(TodoEntity todo) {
		if (todo.metaData_TaskForce != null && todo.metaData_TaskForce.isFullDay) {
			return true;
		}
		if (todo.beginTime == null || todo.endTime == null) {
			return false;
		}
		return todo.endTime.getTime() - todo.beginTime.getTime() >= DAY_MILLIS - 60 * 60 * 1000
				&& startOfDay(todo.beginTime).equals(todo.beginTime);
	}

	private String timeText(TodoEntity todo) {
		if (isWholeDay(todo)) {
			return getString(R.string.calendar_all_day);
		}
		if (todo.beginTime == null || todo.endTime == null || todo.beginTime.equals(todo.endTime)) {
			// a single moment, such as a due time
			String time = todo.getStartTimeByFormat();
			return time != null ? time : todo.getEndTimeByFormat();
		}
		return todo.getStartTimeByFormat() + " - " + todo.getEndTimeByFormat();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		TodoEntity todo = todoAdapter.getItem(position);
		Intent intent = null;
		switch (todo.calendarCenterType) {
			case CalendarCenterType.APPOINTMENT:
				intent = new Intent(_hostActivity, AppointmentDetailActivity.class);
				intent.putExtra("appointmentId", idAfter(todo.url, "Appointments"));
				break;
			case CalendarCenterType.ITASK:
				intent = new Intent(_hostActivity, TaskLogActivity.class);
				intent.putExtra("taskId", idAfter(todo.url, "Tasks"));
				Guid me = DirectoryConfiguration.getUserId(_hostActivity);
				if (todo.metaData_TaskForce != null) {
					intent.putExtra("isOwner", me.equals(todo.metaData_TaskForce.taskOwnerUserId));
					intent.putExtra("isAssignee", me.equals(todo.metaData_TaskForce.taskAssigneeUserId));
				}
				break;
			case CalendarCenterType.ICHECKPOINT:
				intent = new Intent(_hostActivity, CheckpointDetailActivity.class);
				intent.putExtra("TaskId", idAfter(todo.url, "Tasks"));
				intent.putExtra("CheckpointId", idAfter(todo.url, "CheckPoints"));
				break;
			case CalendarCenterType.LOCAL_CALENDAR:
				intent = new Intent(_hostActivity, EventDetailActivity.class);
				intent.putExtra("CalendarEntity", todo.calendar);
				break;
			case CalendarCenterType.OUTLOOK_EXCHANGE:
				intent = new Intent(_hostActivity, EventDetailActivity.class);
				intent.putExtra("OutlookExchange", todo.outlookExchangeEntity);
				break;
			default:
				break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * The id that follows the segment in a to-do's address, such as the task's in
	 * "Tasks/{task}/CheckPoints/{checkpoint}"; Guid.empty when it has none.
	 */
	static Guid idAfter(String url, String segment) {
		if (!TextUtils.isEmpty(url)) {
			String[] parts = url.split("[/?&]");
			for (int i = 0; i < parts.length - 1; i++) {
				if (parts[i].equalsIgnoreCase(segment)) {
					try {
						return JsonUtility.optGuid(parts[i + 1]);
					} catch (RuntimeException e) {
						return Guid.empty;
					}
				}
			}
		}
		return Guid.empty;
	}

	@Override
	public void refreshFragmentData() {
		super.refreshFragmentData();
		if (rootView != null) {
			loadTodos(3);
			loadOtherEvents(rangeBegin, rangeEnd);
		}
	}

	/**
	 * Appointments created, changed, cancelled or answered, tasks and checkpoints changed on
	 * their screens: the month is loaded again.
	 */
	private Observer reloadObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			refreshFragmentData();
		}
	};

	/**
	 * The task screens post a changed task (or a deleted task's id) under 8277, where the
	 * appointment screens post busy states too.
	 */
	private Observer taskChangedObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if (!(data instanceof List)) {
				refreshFragmentData();
			}
		}
	};

	private static final int[] RELOAD_NOTIFICATIONS = {8245, 8248, 8249, 8250, 8251, 8252, 8253};

	private void addObservers() {
		for (int notification : RELOAD_NOTIFICATIONS) {
			NotificationCenter.getInstance().addObserver(notification, reloadObserver);
		}
		NotificationCenter.getInstance().addObserver(8277, taskChangedObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppConstants.IS_CALENDAR_GRID = false;
		for (int notification : RELOAD_NOTIFICATIONS) {
			NotificationCenter.getInstance().removeObserver(notification, reloadObserver);
		}
		NotificationCenter.getInstance().removeObserver(8277, taskChangedObserver);
	}

	static Date startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	private static Date startOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startOfDay(date));
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}

	private static Date nextDay(Date day) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(day);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}

	/**
	 * The six weeks' days: the chosen one stands out, today's number is coloured, the days of the
	 * months around are dimmed, and a mark shows under a day with something on it.
	 */
	private class DayAdapter extends BaseAdapter {
		private List<Date> days = new ArrayList<Date>();

		void setDays(List<Date> days) {
			this.days = days;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return days.size();
		}

		@Override
		public Date getItem(int position) {
			return days.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(_hostActivity).inflate(R.layout.calendar_center_day_item, parent, false);
			}
			Date day = days.get(position);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(day);
			TextView number = (TextView) view.findViewById(R.id.day_number);
			number.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			int color = R.color.calendar_day_text;
			if (calendar.get(Calendar.MONTH) != shownMonth.get(Calendar.MONTH)) {
				color = R.color.calendar_other_month_day_text;
			} else if (day.equals(startOfDay(new Date()))) {
				color = R.color.calendar_today_text;
			}
			number.setTextColor(getResources().getColor(color));
			view.setBackgroundResource(day.equals(selectedDay) ? R.drawable.calendar_day_selected_bg : 0);
			view.findViewById(R.id.day_mark).setVisibility(itemsOfDay(day).isEmpty() ? View.INVISIBLE : View.VISIBLE);
			return view;
		}
	}

	/**
	 * The chosen day's things, each with its time, title, second line and a mark of its kind.
	 */
	private class TodoAdapter extends BaseAdapter {
		private List<TodoEntity> items = new ArrayList<TodoEntity>();

		void setItems(List<TodoEntity> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public TodoEntity getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(_hostActivity).inflate(R.layout.calendar_center_todo_item, parent, false);
			}
			TodoEntity todo = items.get(position);
			((TextView) view.findViewById(R.id.todo_time)).setText(timeText(todo));
			String title = todo.title;
			if (TextUtils.isEmpty(title)) {
				title = getString(R.string.local_calendar_no_title);
			}
			((TextView) view.findViewById(R.id.todo_title)).setText(title);
			TextView subTitle = (TextView) view.findViewById(R.id.todo_subtitle);
			subTitle.setText(todo.subTitle);
			subTitle.setVisibility(TextUtils.isEmpty(todo.subTitle) ? View.GONE : View.VISIBLE);
			TextView kind = (TextView) view.findViewById(R.id.todo_kind);
			switch (todo.calendarCenterType) {
				case CalendarCenterType.APPOINTMENT:
					kind.setText(R.string.calendar_kind_appointment);
					kind.setBackgroundResource(R.color.calendar_appointment_color);
					break;
				case CalendarCenterType.ITASK:
					kind.setText(R.string.calendar_kind_task);
					kind.setBackgroundResource(R.color.calendar_task_color);
					break;
				case CalendarCenterType.ICHECKPOINT:
					kind.setText(R.string.calendar_kind_checkpoint);
					kind.setBackgroundResource(R.color.calendar_checkpoint_color);
					break;
				default:
					kind.setText(R.string.calendar_kind_event);
					kind.setBackgroundResource(R.color.calendar_event_color);
					break;
			}
			return view;
		}
	}
}
