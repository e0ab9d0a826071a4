package mimeno.footprintgraph.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.AppSession;
import mimeno.app.MainActivity;

import mimeno.footprintgraph.entity.Sort;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FootprintRouteTest {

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
    public void beasRouteIsRefusedAsExpired() {
        MainActivity home = screens.openModule();
        FootprintScreens.tap(home.findViewById(R.id.button_two));
        FootprintScreens.tap(home.findViewById(R.id.history_route));

        // The people with footprints in the history's days, everyone ticked at first.
        UserSelectActivity people = FootprintScreens.follow(home, UserSelectActivity.class);
        final ListView list = (ListView) people.findViewById(R.id.userList);
        FootprintScreens.await(() -> list.getCount() == 8);
        FootprintScreens.await(() -> FootprintScreens.findText(list, "Bea Chen (" + people.getString(R.string.select_member_footprint_count, 2) + ")") != null);
        TextView confirm = FootprintScreens.findText(people.getWindow().getDecorView(), people.getString(R.string.dialog_confirm));

        // Nobody but Bea: with nobody ticked there is nothing to confirm.
        FootprintScreens.tapRow(list, 1);
        assertFalse(confirm.isClickable());
        FootprintScreens.tapRow(list, 4);
        FootprintScreens.tap(confirm);
        FootprintScreens.answer(home, people);

        Intent opened = shadowOf(home).peekNextStartedActivity();
        assertEquals(Sort.CreatedTimeDescending, opened.getSerializableExtra("sort"));
        ArrayList<Guid> only = (ArrayList<Guid>) opened.getSerializableExtra("UserIds");
        assertEquals(1, only.size());
        assertEquals(FootprintScreens.BEA, only.get(0));

        // The licence lets nobody use the route map: it shows the expiry notice, whose OK closes it.
        FootprintLocusActivity route = FootprintScreens.follow(home, FootprintLocusActivity.class);
        AppSession.refusedAsExpired(route);
    }
}
