package mimeno.app.calendarcenterui;

import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import mimeno.app.AppSession;
import mimeno.common.SignedInStandIn;

import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.Collections;
import java.util.TimeZone;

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

    @Test
    public void aCheckpointsDetailIsRefusedAsExpired() throws Exception {
        Activity home = CalendarHome.openAtMay2030(standIn);
        // the checkpoint of the 20th tapped
        CalendarHome.chooseDay(home, 20);
        CalendarHome.tapRow(home, "Visit the north site");
        CheckpointDetailActivity detail = follow(home, CheckpointDetailActivity.class);

        // the licence refuses the detail: its notice's OK closes it, and no tick is sent
        AppSession.refusedAsExpired(detail);
        assertTrue(standIn.requests("POST", "/taskforce/Tasks/5f0c2a7e00104a108b20000000000001/CheckPoints/UpdateStatus").isEmpty());
    }

    @Test
    public void anOutlookEventOnTheOffice365CalendarWhoseDetailIsRefusedAsExpired() throws Exception {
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

        // the event tapped: the licence refuses its detail, whose notice's OK closes it
        CalendarHome.tapRow(home, "Quarterly review with the board");
        EventDetailActivity detail = follow(home, EventDetailActivity.class);
        AppSession.refusedAsExpired(detail);
    }
}
