package mimeno.app.calendarcenterui;

import static mimeno.common.SignedInStandIn.follow;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import mimeno.app.AppSession;
import mimeno.common.SignedInStandIn;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppointmentDetailTest {

    private static final String BUDGET = "/calendargrid/Appointments/5f0c2a7e00204a108b20000000000002";
    private final TimeZone zone = TimeZone.getDefault();
    private SignedInStandIn standIn;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        standIn = new SignedInStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void anAppointmentsDetailIsRefusedAsExpired() throws Exception {
        Activity home = CalendarHome.openAtMay2030(standIn);
        // the organiser taps the appointment of the 14th
        CalendarHome.tapRow(home, "Budget planning");
        AppointmentDetailActivity detail = follow(home, AppointmentDetailActivity.class);

        // the licence refuses the detail: its notice's OK closes it, nothing is edited or cancelled
        AppSession.refusedAsExpired(detail);
        assertTrue(standIn.requests("POST", BUDGET + "/Update").isEmpty());
        assertTrue(standIn.requests("POST", BUDGET + "/UpdateStatus/16").isEmpty());
    }
}
