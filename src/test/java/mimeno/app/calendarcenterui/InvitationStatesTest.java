package mimeno.app.calendarcenterui;

import static mimeno.app.calendarcenterui.InvitationScreens.row;
import static mimeno.app.calendarcenterui.InvitationScreens.text;
import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.follow;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.common.SignedInStandIn;

import android.common.Guid;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the invitee's answers do: the participants grouped by their answers, the answer given
 * shown chosen and not sent again, a cancellation acknowledged, a cancelled appointment's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationStatesTest {

    private static final String INVITATIONS = "/calendargrid/AppointmentInvitations/";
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

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theParticipantsAreGroupedByTheirAnswersAndAnAnswerIsSentOnce() throws Exception {
        Intent intent = new Intent(standIn.app, AppointmentDetailActivity.class)
                .putExtra("appointmentId", Guid.parse("5f0c2a7e00204a108b20000000000001"));
        final AppointmentDetailActivity detail = Robolectric.buildActivity(AppointmentDetailActivity.class, intent).setup().get();
        await(() -> "Design review".equals(shown(detail, R.id.title)));
        // Bea organises: the three others are counted, each under their answer
        assertEquals(detail.getString(R.string.participants_count, 3), shown(detail, R.id.participants_count_prompt));
        assertEquals(detail.getString(R.string.participants_accept_count, 1), shown(detail, R.id.accept_prompt));
        assertEquals(detail.getString(R.string.participants_reject_count, 1), shown(detail, R.id.reject_prompt));
        assertEquals(detail.getString(R.string.participants_waiting_count, 0), shown(detail, R.id.waiting_prompt));
        assertEquals(detail.getString(R.string.participants_unknow_count, 1), shown(detail, R.id.unknow_prompt));
        Button accept = (Button) detail.findViewById(R.id.accept);
        int unchosen = accept.getCurrentTextColor();

        tap(accept);
        String update = INVITATIONS + "5f0c2a7e00214a108b20000000000001/Update";
        assertEquals(16, new JSONObject(standIn.request("POST", update).body).getInt("ResponseStatus"));
        await(() -> detail.getString(R.string.participants_accept_count, 2).equals(shown(detail, R.id.accept_prompt)));
        assertEquals(detail.getString(R.string.participants_unknow_count, 0), shown(detail, R.id.unknow_prompt));
        assertEquals(detail.getResources().getColor(R.color.white), accept.getCurrentTextColor());

        // the answer already given is not sent again; another one moves the invitee
        tap(accept);
        tap(detail.findViewById(R.id.reject));
        await(() -> standIn.requests("POST", update).size() == 2);
        assertEquals(32, new JSONObject(standIn.requests("POST", update).get(1).body).getInt("ResponseStatus"));
        await(() -> detail.getString(R.string.participants_reject_count, 2).equals(shown(detail, R.id.reject_prompt)));
        assertEquals(detail.getString(R.string.participants_accept_count, 1), shown(detail, R.id.accept_prompt));
        assertEquals(unchosen, accept.getCurrentTextColor());
    }

    @Test
    public void aCancellationIsAcknowledgedAndTheCancelledAppointmentShowsSo() throws Exception {
        final AppointmentInvitationListActivity invitations = InvitationScreens.open(standIn);
        int toAnswer = R.id.not_deal_item;
        assertEquals(invitations.getString(R.string.invitation_canceled), text(row(invitations, toAnswer, "Site visit"), R.id.prompt));

        // its detail says it was cancelled (the service answers -2)
        ListView list = InvitationScreens.list(invitations, toAnswer);
        shadowOf(list).performItemClick(2);
        final AppointmentDetailActivity detail = follow(invitations, AppointmentDetailActivity.class);
        await(() -> detail.getString(R.string.invitation_canceled).equals(shown(detail, R.id.empty_view)));

        tap(row(invitations, toAnswer, "Site visit").findViewById(R.id.iknow));
        assertEquals(80, new JSONObject(standIn.request("POST", INVITATIONS + "5f0c2a7e00214a108b20000000000004/Update").body)
                .getInt("ResponseStatus"));
        await(() -> row(invitations, toAnswer, "Site visit") == null);
    }
}
