package mimeno.footprintgraph.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.MainActivity;

import mimeno.footprintgraph.entity.Sort;

import com.amap.api.maps2d.MapView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.RecordedRequest;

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
    public void beasRouteOnTheMap() throws Exception {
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

        final FootprintLocusActivity route = FootprintScreens.follow(home, FootprintLocusActivity.class);
        final String union = FootprintScreens.userPath(FootprintScreens.ME, "/UnionFootprints");
        FootprintScreens.await(() -> screens.requests("POST", union).size() == 1);
        RecordedRequest asked = screens.requests("POST", union).get(0);
        assertEquals(FootprintScreens.BEA, Guid.parse(new JSONObject(asked.body).getJSONArray("UserIds").getString(0)));

        // Bea alone below the map, ringed in her route's colour, and her two places on it.
        final GridView grid = (GridView) route.findViewById(R.id.user_list);
        FootprintScreens.await(() -> grid.getChildCount() == 1 && grid.getChildAt(0).findViewById(R.id.avatar_color).getVisibility() == View.VISIBLE);
        FootprintScreens.await(() -> "Bea Chen".equals(FootprintScreens.text(grid.getChildAt(0), R.id.user_name)));
        MapView map = (MapView) route.findViewById(R.id.locus_map);
        FootprintScreens.drawn(route);
        assertEquals(2, map.getMap().getMapScreenMarkers().size());

        // A tap on Bea takes her route off.
        FootprintScreens.tapRow(grid, 0);
        FootprintScreens.drawn(route);
        assertEquals(0, map.getMap().getMapScreenMarkers().size());
        assertTrue(grid.getChildAt(0).findViewById(R.id.avatar_color).getVisibility() != View.VISIBLE);
    }
}
