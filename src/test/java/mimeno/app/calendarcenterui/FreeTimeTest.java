package mimeno.app.calendarcenterui;

import static mimeno.common.SignedInStandIn.BEA;
import static mimeno.common.SignedInStandIn.CARL;
import static mimeno.common.SignedInStandIn.ME;
import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.calendarcenter.httpinvokeitems.GetUsersMutualFreeTime;
import mimeno.common.SignedInStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.RecordedRequest;

/**
 * The invitees' free times for a new appointment, as the service finds them for everyone at once.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeTimeTest {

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

    private CreateInvitationPeopleActivity open(boolean fullDay) {
        Intent intent = new Intent(standIn.app, CreateInvitationPeopleActivity.class);
        intent.putExtra("beginTime", "2030-05-14 09:00");
        intent.putExtra("isFullDay", fullDay);
        if (fullDay) {
            intent.putExtra("endTime", "2030-05-15 00:00");
        } else {
            intent.putExtra("durationInSeconds", 3600L);
        }
        intent.putExtra("selectedUsers", new ArrayList<Guid>(Arrays.asList(ME, BEA, CARL)));
        final CreateInvitationPeopleActivity screen = Robolectric.buildActivity(CreateInvitationPeopleActivity.class, intent).setup().get();
        await(() -> list(screen).getAdapter() != null && list(screen).getChildCount() == 3);
        return screen;
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.list);
    }

    private static String status(Activity screen, int row) {
        return ((TextView) list(screen).getChildAt(row).findViewById(R.id.free_status)).getText().toString();
    }

    private static Guid userOf(Activity screen, int row) {
        return ((GetUsersMutualFreeTime.UserFreeTimeListItem) list(screen).getAdapter().getItem(row)).UserId;
    }

    private static List<String> userIds(RecordedRequest request) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < new JSONObject(request.body).getJSONArray("UserIds").length(); i++) {
            ids.add(new JSONObject(request.body).getJSONArray("UserIds").getString(i));
        }
        return ids;
    }

    @Test
    public void theBusyComeFirstAndEveryonesNextFreeTimeIsOffered() throws Exception {
        CreateInvitationPeopleActivity screen = open(false);

        RecordedRequest asked = standIn.request("POST", "/calendargrid/Appointments/MutualFreeTime");
        JSONObject body = new JSONObject(asked.body);
        assertEquals("2030-05-14 09:00", body.getString("AppointmentBeginTime"));
        assertEquals(3600, body.getLong("DurationInSeconds"));
        assertEquals(3, userIds(asked).size());
        // Bea is busy at that time: she comes first, and the time all three are free is offered
        assertEquals(BEA, userOf(screen, 0));
        assertEquals(screen.getString(R.string.invitation_people_busy), status(screen, 0));
        assertEquals(screen.getString(R.string.invitation_people_free), status(screen, 1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.common_free_time).getVisibility());
        String commonTime = ((TextView) screen.findViewById(R.id.common_time)).getText().toString();
        assertTrue(commonTime, commonTime.startsWith("2030-05-14") && commonTime.endsWith(" 11:00"));

        tap(screen.findViewById(R.id.accept));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("2030-05-14 11:00:00.000", shadowOf(screen).getResultIntent().getStringExtra("commonBeginTime"));
        // no one was taken off, so the invitees are not handed back
        assertFalse(shadowOf(screen).getResultIntent().hasExtra("selectedUsers"));
    }

    @Test
    public void anInviteeTakenOffIsLeftOutOfTheNextQuestion() throws Exception {
        CreateInvitationPeopleActivity screen = open(false);
        int carl = userOf(screen, 1).equals(CARL) ? 1 : 2;

        tap(list(screen).getChildAt(carl).findViewById(R.id.remove));

        await(() -> standIn.requests("POST", "/calendargrid/Appointments/MutualFreeTime").size() == 2);
        List<String> asked = userIds(standIn.requests("POST", "/calendargrid/Appointments/MutualFreeTime").get(1));
        assertEquals(Arrays.asList(BEA.toString(), ME.toString()), asked);
    }

    @Test
    public void onWholeDaysSomeoneOutOfOfficeIsNotFree() throws Exception {
        CreateInvitationPeopleActivity screen = open(true);

        JSONObject body = new JSONObject(standIn.request("POST", "/calendargrid/Appointments/AllDayMutualFreeTime").body);
        assertEquals("2030-05-15 00:00", body.getString("AppointmentEndTime"));
        assertFalse(body.has("DurationInSeconds"));
        assertEquals(screen.getString(R.string.invitation_people_out_of_office), status(screen, 1));
        assertEquals(screen.getString(R.string.invitation_people_free_all_day), status(screen, 0));
        // a whole day is offered by its date alone
        assertEquals(View.VISIBLE, screen.findViewById(R.id.common_free_time).getVisibility());
        String commonTime = ((TextView) screen.findViewById(R.id.common_time)).getText().toString();
        assertTrue(commonTime, commonTime.startsWith("2030-05-15") && !commonTime.contains(":"));

        tap(screen.findViewById(R.id.accept));
        assertEquals("2030-05-15", shadowOf(screen).getResultIntent().getStringExtra("commonBeginTime"));
    }
}
