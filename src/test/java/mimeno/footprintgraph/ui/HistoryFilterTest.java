package mimeno.footprintgraph.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.common.Guid;

import mimeno.footprintgraph.entity.Sort;
import mimeno.footprintgraph.invokeitems.GetFootprintUsers;
import mimeno.footprintgraph.invokeitems.GetUserVisibleFootprints;
import mimeno.footprintgraph.ui.adapter.FootprintUserListAdapter;
import mimeno.footprintgraph.ui.adapter.HistoryUserFilterAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The history's person filters: the one person the list is narrowed to, and the people whose
 * routes are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryFilterTest {

    private static final Guid ME = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a001");
    private static final Guid BEA = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a002");
    private static final Guid CARL = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a003");
    private static final Guid DANA = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a004");

    @Test
    public void onePersonIsAskedForInTheBody() throws Exception {
        Date begin = new Date(0);
        Date end = new Date(86400000L);
        GetUserVisibleFootprints everybody = new GetUserVisibleFootprints(ME, Guid.empty, begin, end, 20, 20, true);
        assertEquals("GET", everybody.getMethod());
        assertEquals("", everybody.getRequestBody());
        assertTrue(everybody.getRelativeUrl(), everybody.getRelativeUrl().startsWith("/Users/" + ME + "/VisibleFootprints?"));
        assertTrue(everybody.getRelativeUrl(), everybody.getRelativeUrl().endsWith("&start=20&count=20&includingCounts=true"));

        GetUserVisibleFootprints bea = new GetUserVisibleFootprints(ME, BEA, begin, end, 0, 20, true);
        assertEquals("POST", bea.getMethod());
        assertEquals(everybody.getRelativeUrl().replace("start=20", "start=0"), bea.getRelativeUrl());
        assertEquals(BEA, Guid.parse(new JSONObject(bea.getRequestBody()).getJSONArray("UserIds").getString(0)));

        // The drop-down always starts with everybody.
        HistoryUserFilterAdapter people = new HistoryUserFilterAdapter(RuntimeEnvironment.getApplication());
        people.setData(null);
        assertEquals(1, people.getCount());
        people.setData(new ArrayList<Guid>(Arrays.asList(ME, BEA)));
        assertEquals(Arrays.asList(Guid.empty, ME, BEA), Arrays.asList(people.getItem(0), people.getItem(1), people.getItem(2)));
    }

    private static GetFootprintUsers.FootprintUser user(GetFootprintUsers owner, Guid id, int count) {
        GetFootprintUsers.FootprintUser user = owner.new FootprintUser();
        user.userId = id;
        user.footprintCount = count;
        return user;
    }

    /** A tap on the row, as the route's people screen handles it. */
    private static void tap(FootprintUserListAdapter adapter, int position) {
        FootprintUserListAdapter.FootprintUserShowItem item = (FootprintUserListAdapter.FootprintUserShowItem) adapter.getItem(position);
        item.isSelected = !item.isSelected;
        adapter.setSelect(item);
    }

    @Test
    public void routePeopleTickedOneByOneOrAllAtOnce() {
        GetFootprintUsers owner = new GetFootprintUsers(ME, new Date(0), new Date(), 0, 999, true, true, Sort.CreatorUserNameAsending);
        ArrayList<GetFootprintUsers.FootprintUser> withFootprints = new ArrayList<GetFootprintUsers.FootprintUser>(
                Arrays.asList(user(owner, ME, 2), user(owner, BEA, 2), user(owner, CARL, 1)));
        ArrayList<GetFootprintUsers.FootprintUser> without = new ArrayList<GetFootprintUsers.FootprintUser>(
                Arrays.asList(user(owner, DANA, 0)));
        FootprintUserListAdapter adapter = new FootprintUserListAdapter(RuntimeEnvironment.getApplication());
        adapter.setDate(withFootprints, without, 5, new ArrayList<Guid>(Arrays.asList(ME, BEA, CARL)));
        // A gap, "everyone", a gap, three people, the header of those without footprints, Dana.
        assertEquals(8, adapter.getCount());
        assertEquals(Arrays.asList(ME, BEA, CARL), adapter.getSelectUserList());

        tap(adapter, 3);
        assertEquals(Arrays.asList(BEA, CARL), adapter.getSelectUserList());
        assertFalse(((FootprintUserListAdapter.FootprintUserShowItem) adapter.getItem(1)).isSelected);
        assertFalse(adapter.isSelectAll());

        tap(adapter, 3);
        assertTrue(((FootprintUserListAdapter.FootprintUserShowItem) adapter.getItem(1)).isSelected);
        assertTrue(adapter.isSelectAll());

        // "Everyone" off clears all; people without footprints cannot be ticked.
        tap(adapter, 1);
        tap(adapter, 7);
        assertEquals(0, adapter.getSelectUserList().size());
        tap(adapter, 1);
        assertEquals(Arrays.asList(ME, BEA, CARL), adapter.getSelectUserList());
    }
}
