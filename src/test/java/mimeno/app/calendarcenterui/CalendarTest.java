package mimeno.app.calendarcenterui;

import static mimeno.common.SignedInStandIn.ME;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.common.AppConstants;
import android.view.View;
import android.widget.GridView;

import mimeno.app.R;
import mimeno.common.SignedInStandIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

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
    public void theDaysShowTheirAppointmentsTasksAndCheckpoints() throws Exception {
        Activity home = CalendarHome.openAtMay2030(standIn);

        // the six weeks shown are asked for, from Sunday the 28th of April
        JSONObject query = new JSONObject(standIn.requests("POST", "/calendargrid/Users/" + ME + "/Todos").get(1).body)
                .getJSONObject("AppointmentQuery");
        assertEquals("2030-04-28 00:00:00.000", query.getString("BeginTime"));
        assertEquals("2030-06-09 00:00:00.000", query.getString("EndTime"));
        assertEquals(Arrays.asList(
                "09:00 - 10:00|Design review|Room 4|Appointment",
                "14:00 - 15:30|Budget planning|Room 2|Appointment"), CalendarHome.rows(home));

        CalendarHome.chooseDay(home, 20);
        assertEquals(Arrays.asList(
                "09:00|Visit the north site|Prepare the site survey report|Checkpoint",
                "10:00|Order spare parts||Task"), CalendarHome.rows(home));

        // a launch over two whole days shows on both
        CalendarHome.chooseDay(home, 17);
        assertEquals(Collections.singletonList("All day|Product launch|Main hall|Appointment"), CalendarHome.rows(home));
        CalendarHome.chooseDay(home, 18);
        assertEquals(0, CalendarHome.rows(home).size());
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_view).getVisibility());

        // the days with something on them are marked: the 14th (cell 16), not the 13th (cell 15)
        GridView grid = (GridView) home.findViewById(R.id.day_grid);
        assertEquals(View.VISIBLE, grid.getAdapter().getView(16, null, grid).findViewById(R.id.day_mark).getVisibility());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(15, null, grid).findViewById(R.id.day_mark).getVisibility());
        // while the page is shown, the task screens report their changes to it
        assertEquals(true, AppConstants.IS_CALENDAR_GRID);
    }
}
