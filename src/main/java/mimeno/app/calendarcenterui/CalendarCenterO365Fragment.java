package mimeno.app.calendarcenterui;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.text.TextUtils;

import mimeno.calendarcenter.entity.CalendarCenterType;
import mimeno.calendarcenter.entity.OutlookExchangeEntity;
import mimeno.calendarcenter.entity.TodoEntity;

import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The calendar's main page for an Office 365 sign-in through Graph: beside the calendar
 * service's to-dos it shows the user's Outlook (Exchange) events from the Graph service, in place
 * of the phone's own calendar.
 */
public class CalendarCenterO365Fragment extends CalendarCenterFragment {

	@Override
	protected void loadOtherEvents(final Date begin, Date end) {
		String graphRoot = DirectoryConfiguration.getDefaultMossService(_hostActivity);
		HttpEngine graphEngine = new HttpEngine(graphRoot, DirectoryConfiguration.getO365AccessToken(_hostActivity), Initialize.auth);
		graphEngine.invokeAsync(new GetCalendarView(begin, end), 3, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				showOtherEvents(begin, ((GetCalendarView) item).getOutput());
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				showOtherEvents(begin, new ArrayList<TodoEntity>());
			}
		});
	}

	/**
	 * The user's Outlook events between two moments, each occurrence of a repeated one apart
	 * (Graph's calendar view, times in UTC).
	 */
	static class GetCalendarView extends HttpInvokeItem {

		GetCalendarView(Date begin, Date end) {
			String format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
			setRelativeUrl(UrlUtility.format("me/calendarView?startDateTime={0}&endDateTime={1}&$top=500",
					DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(begin), format),
					DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(end), format)));
			setMethod("GET");
			setIsO365(true);
		}

		@SuppressWarnings("unchecked")
		List<TodoEntity> getOutput() {
			return (List<TodoEntity>) getResultObject();
		}

		/**
		 * A whole day's event keeps its midnights as they are; other times are UTC, made local.
		 */
		@Override
		protected Object deserializeResult(String result) throws Exception {
			List<TodoEntity> events = new ArrayList<TodoEntity>();
			JSONArray value = new JSONObject(result).optJSONArray("value");
			for (int i = 0; value != null && i < value.length(); i++) {
				JSONObject event = value.getJSONObject(i);
				boolean isFullDay = event.optBoolean("isAllDay");
				Date beginTime = timeOf(event.optJSONObject("start"), isFullDay);
				Date endTime = timeOf(event.optJSONObject("end"), isFullDay);
				JSONObject location = event.optJSONObject("location");
				JSONObject body = event.optJSONObject("body");
				String content = event.optString("bodyPreview");
				if (TextUtils.isEmpty(content) && body != null) {
					content = body.optString("content");
				}
				OutlookExchangeEntity outlook = new OutlookExchangeEntity(event.optString("id"), endTime, beginTime,
						content, location == null ? "" : location.optString("displayName"),
						event.optString("subject"), isFullDay);
				outlook.setCalendarCenterType(CalendarCenterType.OUTLOOK_EXCHANGE);
				outlook.setSortDate(beginTime);
				events.add(new TodoEntity(Guid.empty, outlook.getTitle(), outlook.getLocation(), event.optString("webLink"),
						beginTime, endTime, null, CalendarCenterType.OUTLOOK_EXCHANGE, null, outlook));
			}
			return events;
		}

		private static Date timeOf(JSONObject time, boolean isFullDay) {
			if (time == null) {
				return null;
			}
			Date date = DateTimeUtility.covertStringToDate(time.optString("dateTime"));
			return isFullDay ? date : DateTimeUtility.convertUtcToLocal(date);
		}
	}
}
