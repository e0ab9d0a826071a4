package mimeno.app.calendarcenterui;

import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.follow;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.common.SignedInStandIn;

import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class CheckpointAndEventTest {

    private final TimeZone zone = TimeZone.getDefault();
    private SignedInStandIn standIn;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        standIn = new SignedInStandIn();
    }

    @After
    public void tearDown() {
        LoginConfiguration.setAccountType(standIn.app, LoginConfiguration.NO_ACCOUNT_TYPE);
        standIn.stop();
        TimeZone.setDefault(zone);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aCheckpointsDetailIsTickedOff() throws Exception {
        Activity home = CalendarHome.openAtMay2030(standIn);
        CalendarHome.chooseDay(home, 20);
        CalendarHome.tapRow(home, "Visit the north site");
        final CheckpointDetailActivity detail = follow(home, CheckpointDetailActivity.class);
        await(() -> "Visit the north site".equals(text(detail, R.id.checkpoint_detail)));
        assertEquals("Prepare the site survey report", text(detail, R.id.task_title));
        assertEquals("2030-05-20", text(detail, R.id.end_date));
        assertEquals("09:00" + detail.getString(R.string.close), text(detail, R.id.end_time));

        // it was ticked off: a tap takes the tick away
        tap(detail.findViewById(R.id.status));
        RecordedRequest update = standIn.request("POST", "/taskforce/Tasks/5f0c2a7e00104a108b20000000000001/CheckPoints/UpdateStatus");
        JSONObject sent = new JSONObject(update.body);
        JSONArray checkPoints = sent.optJSONArray("CheckPoints");
        JSONObject checkPoint = checkPoints != null ? checkPoints.getJSONObject(0) : sent;
        assertEquals("5f0c2a7e00124a108b20000000000001", checkPoint.getString("Id"));
        assertEquals(0, checkPoint.getInt("Status"));
    }

    @Test
    public void anOutlookEventsDetailOnTheOffice365Calendar() throws Exception {
        // an Office 365 user, whose sign-in gives the Graph service and its token
        LoginConfiguration.setAccountType(standIn.app, 365);
        Activity home = CalendarHome.openAtMay2030(standIn);

        // the user's Outlook events of the six weeks shown, asked of Graph with its token
        String may = "startDateTime=2030-04-28T00%3A00%3A00Z&endDateTime=2030-06-09T00%3A00%3A00Z";
        await(() -> standIn.requests("GET", "/moss/v1.0/me/calendarView").size() == 2);
        RecordedRequest view = standIn.requests("GET", "/moss/v1.0/me/calendarView").get(1);
        assertEquals("Bearer o365-token", view.headers.get("Authorization"));
        assertTrue(view.query, view.query.startsWith(may));
        CalendarHome.chooseDay(home, 15);
        await(() -> !CalendarHome.rows(home).isEmpty());
        assertEquals(Collections.singletonList("13:00 - 14:30|Quarterly review with the board|Board room|Event"), CalendarHome.rows(home));

        CalendarHome.tapRow(home, "Quarterly review with the board");
        EventDetailActivity detail = follow(home, EventDetailActivity.class);
        assertEquals("Quarterly review with the board", text(detail, R.id.tv_title));
        assertEquals("13:00", text(detail, R.id.tv_startTime));
        assertEquals("14:30", text(detail, R.id.tv_endTime));
        assertEquals("Board room", text(detail, R.id.tv_location));
        assertEquals("Figures for the first quarter.", text(detail, R.id.tv_content));
    }
}
