package mimeno.app.calendarcenterui;

import static mimeno.common.SignedInStandIn.await;
import static mimeno.common.SignedInStandIn.follow;
import static mimeno.common.SignedInStandIn.tap;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.common.SignedInStandIn;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The invitation lists in the tests: opened from the main page, a tab's rows found by title.
 */
class InvitationScreens {

    static AppointmentInvitationListActivity open(SignedInStandIn standIn) {
        Activity home = standIn.open(new CalendarCenterApplication());
        tap(home.findViewById(R.id.calendar_invitations));
        final AppointmentInvitationListActivity invitations = follow(home, AppointmentInvitationListActivity.class);
        await(() -> adapter(invitations, R.id.not_deal_item) != null && adapter(invitations, R.id.not_deal_item).getCount() > 0);
        return invitations;
    }

    static ListView list(FragmentActivity invitations, int tab) {
        android.support.v4.app.Fragment fragment = invitations.getSupportFragmentManager().findFragmentByTag("" + tab);
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        return ((PullToRefreshListView) fragment.getView().findViewById(R.id.invitaion_list)).getRefreshableView();
    }

    static ListAdapter adapter(FragmentActivity invitations, int tab) {
        ListView list = list(invitations, tab);
        if (list == null || list.getAdapter() == null) {
            return null;
        }
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The tab's row of the appointment with the title, built as the list builds it; null if none. */
    static View row(FragmentActivity invitations, int tab, String title) {
        ListAdapter adapter = adapter(invitations, tab);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list(invitations, tab));
            if (title.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                return row;
            }
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
