package mimeno.footprintgraph.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.common.Guid;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import mimeno.app.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class FootprintHistoryTest {

    private static final String VISIBLE = FootprintScreens.userPath(FootprintScreens.ME, "/VisibleFootprints");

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
    public void earlierFootprintsOfEveryoneThenOfOnePerson() throws Exception {
        MainActivity home = screens.openModule();
        FootprintScreens.tap(home.findViewById(R.id.button_two));
        final ListView list = ((PullToRefreshListView) home.findViewById(R.id.history_list)).getRefreshableView();
        FootprintScreens.await(() -> list.getCount() - list.getHeaderViewsCount() == 5);
        // Without a person chosen the list is asked for everybody's.
        assertEquals("", screens.requests("GET", VISIBLE).get(0).body);

        View riverside = FootprintScreens.row(list, "Riverside Plaza");
        FootprintScreens.await(() -> "Bea Chen".equals(FootprintScreens.text(riverside, R.id.history_item_name)));
        // Bea @-ed colleagues there.
        assertEquals(View.VISIBLE, riverside.findViewById(R.id.at_me).getVisibility());
        View eastgate = FootprintScreens.row(list, "Eastgate Station");
        FootprintScreens.await(() -> "Carl Duarte".equals(FootprintScreens.text(eastgate, R.id.history_item_name)));
        assertEquals(View.GONE, eastgate.findViewById(R.id.at_me).getVisibility());

        // The people who left footprints in these days, after "everyone".
        FootprintScreens.tap(home.findViewById(R.id.history_user));
        final ListView people = (ListView) home.findViewById(R.id.history_user_list);
        assertEquals(4, people.getCount());
        FootprintScreens.await(() -> FootprintScreens.findText(people, "Bea Chen") != null);
        assertNotNull(FootprintScreens.findText(people, home.getString(R.string.history_user_filter_default)));

        FootprintScreens.tapRow(people, 2);
        FootprintScreens.await(() -> list.getCount() - list.getHeaderViewsCount() == 2);
        assertEquals(View.GONE, home.findViewById(R.id.history_user_panel).getVisibility());
        FootprintScreens.await(() -> "Bea Chen".equals(FootprintScreens.text(home, R.id.history_user)));
        ArrayList<RecordedRequest> narrowed = screens.requests("POST", VISIBLE);
        assertEquals(1, narrowed.size());
        assertEquals(FootprintScreens.BEA, Guid.parse(new JSONObject(narrowed.get(0).body).getJSONArray("UserIds").getString(0)));
        FootprintScreens.row(list, "Old Town Market");

        // Back to everybody.
        FootprintScreens.tap(home.findViewById(R.id.history_user));
        FootprintScreens.tapRow(people, 0);
        FootprintScreens.await(() -> list.getCount() - list.getHeaderViewsCount() == 5);
        assertEquals(home.getString(R.string.history_user_filter_default), FootprintScreens.text(home, R.id.history_user));
    }
}
