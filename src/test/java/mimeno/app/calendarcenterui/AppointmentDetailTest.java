package mimeno.app.calendarcenterui;

import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.findText;
import static mimeno.common.SignedInStandIn.follow;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.common.SignedInStandIn;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theOrganiserEditsAndThenCancelsAnAppointment() throws Exception {
        Activity home = CalendarHome.openAtMay2030(standIn);
        CalendarHome.tapRow(home, "Budget planning");
        final AppointmentDetailActivity detail = follow(home, AppointmentDetailActivity.class);
        await(() -> "Budget planning".equals(text(detail, R.id.title)));
        assertEquals("Room 2", text(detail, R.id.address));
        assertEquals("14:00", text(detail, R.id.begin_time));
        assertEquals("15:30", text(detail, R.id.end_time));
        assertEquals(detail.getString(R.string.participants_count, 2), text(detail, R.id.participants_count_prompt));
        assertTrue(detail.findViewById(R.id.cancel_appointment).isShown());

        // edit, from the menu at the top right
        tap(detail.getTitleBar().getRightLayout().getChildAt(0));
        tap(org.robolectric.Shadows.shadowOf(standIn.app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_item_edit));
        final NewAppointmentActivity edit = follow(detail, NewAppointmentActivity.class);
        assertEquals("Budget planning", ((EditText) edit.findViewById(R.id.title)).getText().toString());
        assertEquals(edit.getString(R.string.send_to_people_num, 2), text(edit, R.id.people_num));
        ((EditText) edit.findViewById(R.id.title)).setText("Budget planning, second round");
        tap(findText(edit, edit.getString(R.string.update_appointment)));
        JSONObject body = new JSONObject(standIn.request("POST", BUDGET + "/Update").body);
        assertEquals("Budget planning, second round", body.getString("Name"));
        assertEquals("2030-05-14 14:00:00.000", body.getString("BeginTime"));
        await(edit::isFinishing);
        // the detail shows the appointment as the service changed it
        await(() -> "Budget planning, second round".equals(text(detail, R.id.title)));

        // cancel, once confirmed
        tap(detail.findViewById(R.id.cancel_appointment));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        standIn.request("POST", BUDGET + "/UpdateStatus/16");
        final Button cancel = (Button) detail.findViewById(R.id.cancel_appointment);
        await(() -> detail.getString(R.string.appointment_canceled).contentEquals(cancel.getText()));
        assertFalse(cancel.isEnabled());
    }
}
