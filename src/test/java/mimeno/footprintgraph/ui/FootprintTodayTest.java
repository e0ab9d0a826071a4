package mimeno.footprintgraph.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import mimeno.app.AppSession;
import mimeno.app.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FootprintTodayTest {

    private static final Guid HARBOR_CAFE = Guid.parse("5f0c2a7e-000f-4a10-8b20-00000000f001");

    private final FootprintScreens screens = new FootprintScreens();

    @Before
    public void setUp() {
        screens.signIn();
    }

    @After
    public void tearDown() {
        screens.signOut();
    }

    @Test
    public void todaysFootprintsAndTheDetailRefusedAsExpired() {
        MainActivity home = screens.openModule();
        final ListView list = ((PullToRefreshListView) home.findViewById(R.id.today_list)).getRefreshableView();
        FootprintScreens.await(() -> list.getCount() - list.getHeaderViewsCount() == 2);
        assertEquals(home.getString(R.string.today_footprint_count, 2), FootprintScreens.text(home, R.id.today_count));
        assertEquals(1, screens.requests("GET", FootprintScreens.userPath(FootprintScreens.ME, "/Footprints")).size());

        // Newest first: the office, then the cafe with its note and photo.
        View cafe = FootprintScreens.row(list, "Harbor Cafe");
        assertEquals("Coffee with the Northwind buyers", FootprintScreens.text(cafe, R.id.description));
        assertEquals(View.VISIBLE, cafe.findViewById(R.id.footprint_images).getVisibility());
        View office = FootprintScreens.row(list, "Northwind Office");
        assertEquals(View.GONE, office.findViewById(R.id.description).getVisibility());

        FootprintScreens.tapRow(list, list.getHeaderViewsCount() + 1);
        Intent opened = shadowOf(home).peekNextStartedActivity();
        assertEquals(HARBOR_CAFE, opened.getSerializableExtra("FootprintId"));
        // The cafe was the day's first check-in.
        assertEquals(1, opened.getIntExtra("FootprintNum", 0));

        // The licence lets nobody use a footprint's detail: it shows the expiry notice, whose OK
        // closes it.
        FootprintDetailActivity detail = FootprintScreens.follow(home, FootprintDetailActivity.class);
        AppSession.refusedAsExpired(detail);
    }

    @Test
    public void aClosedDetailNoLongerReloadsOnAReadNotification() throws Exception {
        MainActivity home = screens.openModule();
        final ListView list = ((PullToRefreshListView) home.findViewById(R.id.today_list)).getRefreshableView();
        FootprintScreens.await(() -> list.getCount() - list.getHeaderViewsCount() == 2);
        FootprintScreens.tapRow(list, list.getHeaderViewsCount() + 1);
        ActivityController<FootprintDetailActivity> detail = Robolectric.buildActivity(FootprintDetailActivity.class,
                shadowOf(home).peekNextStartedActivity()).setup();
        // The map here never loads by itself: its callback comes as the loaded map would send it.
        detail.get().onMapLoaded();
        final String path = "/footprintgraph/Footprints/" + HARBOR_CAFE;
        FootprintScreens.await(() -> screens.requests("GET", path).size() == 1);

        detail.pause().stop().destroy();
        NotificationCenter.getInstance().postNotification(9, null);
        FootprintScreens.idle();
        Thread.sleep(1000);
        FootprintScreens.idle();
        assertEquals(1, screens.requests("GET", path).size());
    }
}
