package mimeno.app.calendarcenterui;

import static mimeno.common.SignedInStandIn.BEA;
import static mimeno.common.SignedInStandIn.CARL;
import static mimeno.common.SignedInStandIn.ME;
import static mimeno.common.SignedInStandIn.answer;
import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.findText;
import static mimeno.common.SignedInStandIn.follow;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.common.SignedInStandIn;

import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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

    /** The new appointment screen, opened from the main page on the 14th of May 2030. */
    private NewAppointmentActivity openNew() {
        Activity home = CalendarHome.openAtMay2030(standIn);
        tap(home.findViewById(R.id.calendar_new_appointment));
        final NewAppointmentActivity screen = follow(home, NewAppointmentActivity.class);
        assertEquals("2030-05-14", text(screen, R.id.begin_date));
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static DirectoryUser user(android.common.Guid id) {
        DirectoryUser user = new DirectoryUser();
        user.id = id;
        return user;
    }

    @Test
    public void anAppointmentWithInviteesAtTheTimeTheyAreAllFree() throws Exception {
        final NewAppointmentActivity screen = openNew();
        // the user alone at first: the stand-in finds one of three busy
        await(() -> screen.getString(R.string.intelligence_some_people_busy, 1, 3).equals(text(screen, R.id.intelligence)));

        tap(screen.findViewById(R.id.add_people_rl));
        ArrayList<DirectoryUser> picked = new ArrayList<DirectoryUser>();
        picked.add(user(BEA));
        picked.add(user(CARL));
        answer(screen, Activity.RESULT_OK, new Intent().putExtra("users", picked));
        assertEquals(screen.getString(R.string.send_to_people_num, 2), text(screen, R.id.people_num));
        await(() -> standIn.requests("POST", "/calendargrid/Appointments/MutualFreeTime").size() == 2
                && screen.findViewById(R.id.intelligence_arrow).isShown());

        // the invitees' free times: everyone's next free time is taken
        tap(screen.findViewById(R.id.intelligence_rl));
        Intent asked = shadowOf(screen).peekNextStartedActivityForResult().intent;
        final CreateInvitationPeopleActivity freeTimes = Robolectric.buildActivity(CreateInvitationPeopleActivity.class, asked).setup().get();
        await(() -> freeTimes.findViewById(R.id.common_free_time).isShown());
        tap(freeTimes.findViewById(R.id.accept));
        answer(screen, shadowOf(freeTimes).getResultCode(), shadowOf(freeTimes).getResultIntent());
        assertEquals("11:00", text(screen, R.id.begin_time));
        assertEquals("11:30", text(screen, R.id.end_time));

        ((EditText) screen.findViewById(R.id.title)).setText("Supplier call");
        tap(findText(screen, screen.getString(R.string.new_appointment)));

        JSONObject body = new JSONObject(standIn.request("POST", CREATE).body);
        assertEquals("Supplier call", body.getString("Name"));
        assertEquals("2030-05-14 11:00:00.000", body.getString("BeginTime"));
        assertEquals("2030-05-14 11:30:00.000", body.getString("EndTime"));
        assertEquals(false, body.getBoolean("IsFullDay"));
        // the invitees with the organiser (role 0) among them
        JSONArray participants = body.getJSONArray("AppointmentParticipants");
        Map<String, Integer> roles = new HashMap<String, Integer>();
        for (int i = 0; i < participants.length(); i++) {
            roles.put(participants.getJSONObject(i).getString("UserId"), participants.getJSONObject(i).getInt("Role"));
        }
        Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put(ME.toString(), 0);
        expected.put(BEA.toString(), 10);
        expected.put(CARL.toString(), 10);
        assertEquals(expected, roles);
        await(screen::isFinishing);
    }

    @Test
    public void anAppointmentWithNoTitleOrNoEndIsRefused() throws Exception {
        NewAppointmentActivity screen = openNew();
        String create = screen.getString(R.string.new_appointment);

        tap(findText(screen, create));
        assertEquals(screen.getString(R.string.please_input_title), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.title)).setText("Supplier call");
        // the end time picked comes back empty
        tap(screen.findViewById(R.id.end_time));
        answer(screen, Activity.RESULT_OK, new Intent().putExtra("isTime", 0).putExtra("Time", ""));
        tap(findText(screen, create));
        assertEquals(screen.getString(R.string.please_choose_end_time), ShadowToast.getTextOfLatestToast());

        assertTrue(standIn.requests("POST", CREATE).isEmpty());
        assertTrue(!screen.isFinishing());
    }
}
