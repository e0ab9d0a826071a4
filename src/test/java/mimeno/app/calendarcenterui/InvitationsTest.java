package mimeno.app.calendarcenterui;

import static org.junit.Assert.assertTrue;

import mimeno.app.AppSession;
import mimeno.common.SignedInStandIn;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.RecordedRequest;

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

    @Test
    public void theInvitationsAreRefusedAsExpired() throws Exception {
        // the invitations tapped on the main page
        AppointmentInvitationListActivity invitations = InvitationScreens.open(standIn);

        // the licence refuses them: the notice's OK closes the list, and no answer is sent
        AppSession.refusedAsExpired(invitations);
        for (RecordedRequest request : standIn.server.requests()) {
            assertTrue(request.path, !request.method.equals("POST") || !request.path.startsWith("/calendargrid/AppointmentInvitations/"));
        }
    }
}
