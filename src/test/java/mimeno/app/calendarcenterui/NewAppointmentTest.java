package mimeno.app.calendarcenterui;

import static mimeno.common.SignedInStandIn.follow;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import mimeno.app.AppSession;
import mimeno.app.R;
import mimeno.common.SignedInStandIn;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewAppointmentTest {

    private static final String CREATE = "/calendargrid/Appointments/Create";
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
    public void aNewAppointmentIsRefusedAsExpired() throws Exception {
        // the new appointment button tapped on the main page, on the 14th of May 2030
        Activity home = CalendarHome.openAtMay2030(standIn);
        tap(home.findViewById(R.id.calendar_new_appointment));
        NewAppointmentActivity screen = follow(home, NewAppointmentActivity.class);

        // the licence refuses it: the notice's OK closes the screen, and nothing is created
        AppSession.refusedAsExpired(screen);
        assertTrue(standIn.requests("POST", CREATE).isEmpty());
    }
}
