package mimeno.footprintgraph.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import mimeno.app.AppSession;
import mimeno.app.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FootprintCheckInTest {

    private static final String CREATE = "/footprintgraph/Footprints/Create";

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
    public void checkingInIsRefusedAsExpired() {
        // Today's page, with the day's two check-ins: the user taps Check in, for the third.
        MainActivity home = screens.openModule();
        FootprintScreens.await(() -> home.getString(R.string.today_footprint_count, 2).equals(FootprintScreens.text(home, R.id.today_count)));
        FootprintScreens.tap(home.findViewById(R.id.today_check_in));
        assertEquals(3, shadowOf(home).peekNextStartedActivity().getIntExtra("FootprintNum", 0));

        // The licence lets nobody create footprints: the check-in screen shows the expiry notice,
        // whose OK closes it, and no footprint is sent.
        CreateFootprintActivity checkIn = FootprintScreens.follow(home, CreateFootprintActivity.class);
        AppSession.refusedAsExpired(checkIn);
        assertEquals(0, screens.requests("POST", CREATE).size());
    }
}
