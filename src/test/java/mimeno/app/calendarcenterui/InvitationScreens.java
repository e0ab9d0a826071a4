package mimeno.app.calendarcenterui;

import static mimeno.common.SignedInStandIn.follow;
import static mimeno.common.SignedInStandIn.tap;

import android.app.Activity;

import mimeno.app.R;
import mimeno.common.SignedInStandIn;

/**
 * The invitation list in the tests: opened from the main page.
 */
class InvitationScreens {

    static AppointmentInvitationListActivity open(SignedInStandIn standIn) {
        Activity home = standIn.open(new CalendarCenterApplication());
        tap(home.findViewById(R.id.calendar_invitations));
        return follow(home, AppointmentInvitationListActivity.class);
    }
}
