package mimeno.app.calendarcenterui;

import static mimeno.app.calendarcenterui.InvitationScreens.adapter;
import static mimeno.app.calendarcenterui.InvitationScreens.row;
import static mimeno.app.calendarcenterui.InvitationScreens.text;
import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.follow;
import static mimeno.common.SignedInStandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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

@RunWith(RobolectricTestRunner.class)
public class InvitationsTest {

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

    /** A tab chosen (a radio button tells no click listener of it). */
    private static void choose(View tab) {
        ((RadioButton) tab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void invitationsToAnswerAndAnsweredAnAcceptanceAndWhoAccepted() throws Exception {
        final AppointmentInvitationListActivity invitations = InvitationScreens.open(standIn);
        int toAnswer = R.id.not_deal_item;
        int answered = R.id.dealed_item;

        View review = row(invitations, toAnswer, "Design review");
        assertEquals(View.VISIBLE, review.findViewById(R.id.deal_radio_rl).getVisibility());
        assertEquals("Room 4", text(review, R.id.address));
        View siteVisit = row(invitations, toAnswer, "Site visit");
        assertEquals(invitations.getString(R.string.invitation_canceled), text(siteVisit, R.id.prompt));

        choose(invitations.findViewById(answered));
        await(() -> adapter(invitations, answered) != null && adapter(invitations, answered).getCount() == 2);
        assertEquals(invitations.getString(R.string.deal_accept_title), text(row(invitations, answered, "Product launch"), R.id.prompt));
        assertEquals(invitations.getString(R.string.deal_reject_title), text(row(invitations, answered, "Team lunch"), R.id.prompt));

        // accepted from the list: it leaves the invitations to answer for the answered ones
        choose(invitations.findViewById(toAnswer));
        tap(row(invitations, toAnswer, "Design review").findViewById(R.id.accept));
        JSONObject body = new JSONObject(standIn.request("POST", "/calendargrid/AppointmentInvitations/5f0c2a7e00214a108b20000000000001/Update").body);
        assertEquals(16, body.getInt("ResponseStatus"));
        await(() -> row(invitations, toAnswer, "Design review") == null);
        choose(invitations.findViewById(answered));
        assertEquals(3, adapter(invitations, answered).getCount());
        assertEquals(invitations.getString(R.string.deal_accept_title), text(row(invitations, answered, "Design review"), R.id.prompt));

        // its detail, and who else accepted
        ListView answeredList = InvitationScreens.list(invitations, answered);
        // the list counts its pull-down header as row 0
        shadowOf(answeredList).performItemClick(1);
        final AppointmentDetailActivity detail = follow(invitations, AppointmentDetailActivity.class);
        await(() -> "Design review".contentEquals(((TextView) detail.findViewById(R.id.title)).getText()));
        LinearLayout accepted = (LinearLayout) detail.findViewById(R.id.accept_grid);
        tap(accepted.getChildAt(accepted.getChildCount() - 1));
        final AppointmentResponseListActivity responses = follow(detail, AppointmentResponseListActivity.class);
        assertEquals(invitations.getString(R.string.deal_accept_title), responses.getTitleBar().getTitleTextButton().getText().toString());
        final ListView people = (ListView) responses.findViewById(R.id.response_list);
        assertEquals(1, people.getAdapter().getCount());
        await(() -> "Carl Duarte".contentEquals(((TextView) people.getAdapter().getView(0, null, people).findViewById(R.id.user_name)).getText()));
    }
}
