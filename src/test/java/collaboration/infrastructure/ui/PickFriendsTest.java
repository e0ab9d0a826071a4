package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.adapter.SelectedIndexUserAdapter;
import collaboration.infrastructure.ui.view.PinnedHeaderPullToRefreshListView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickFriendsTest {

    private DirectoryStandIn standIn;

    @Before
    public void setUp() {
        standIn = new DirectoryStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void twoColleaguesTappedAreReturned() {
        Intent intent = new Intent(standIn.app, PickFriendsActivity.class);
        intent.putExtra("isSingleSelected", false);
        ArrayList<Guid> me = new ArrayList<Guid>();
        me.add(DirectoryStandIn.ME);
        intent.putExtra("withoutUsers", me);
        intent.putExtra("Merge", true);
        final PickFriendsActivity activity = Robolectric.buildActivity(PickFriendsActivity.class, intent).setup().get();
        final ListView list = ((PinnedHeaderPullToRefreshListView) activity.findViewById(R.id.pick_friends_list)).getRefreshableView();
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getCount() > list.getHeaderViewsCount();
            }
        });
        SelectedIndexUserAdapter adapter = (SelectedIndexUserAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Bea, Carl and Dana, each under its letter; Alex, who picks, is left out.
        assertEquals(-1, adapter.getUserPosition(DirectoryStandIn.ME));
        int header = list.getHeaderViewsCount();
        shadowOf(list).performItemClick(header + adapter.getUserPosition(DirectoryStandIn.BEA));
        shadowOf(list).performItemClick(header + adapter.getUserPosition(DirectoryStandIn.CARL));

        DirectoryStandIn.click(DirectoryStandIn.findText(activity, activity.getString(R.string.pick_friends_confirm_count, 2)));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<DirectoryUser> users = (ArrayList<DirectoryUser>) shadowOf(activity).getResultIntent().getSerializableExtra("users");
        assertEquals(2, users.size());
        assertEquals("Bea Chen", users.get(0).name);
        assertEquals("Carl Duarte", users.get(1).name);
    }
}
