package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.SearchView;
import android.widget.ListView;

import collaboration.infrastructure.ui.adapter.UserAdapter;
import collaboration.infrastructure.ui.searchhistory.DirectorySearchHistoryHelper;
import collaboration.infrastructure.ui.view.LoadingView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchColleagueTest {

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
    public void aNameFindsTheColleagueAndKeepsTheKeyInHistory() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchView searchView = (SearchView) activity.findViewById(R.id.search_view);
        searchView.setQuery("Bea", true);

        final ListView list = (ListView) activity.findViewById(R.id.task_list);
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() instanceof UserAdapter;
            }
        });
        UserAdapter adapter = (UserAdapter) list.getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Bea Chen", adapter.getItem(0).name);
        assertEquals("keyword=Bea", standIn.request("GET", "Users/" + DirectoryStandIn.id(DirectoryStandIn.ME) + "/SearchUsers").query);
        assertEquals("Bea", DirectorySearchHistoryHelper.getInstance(activity).loadTopTenKey().get(0));
    }

    @Test
    public void aSearchThatFindsNobodySaysSo() {
        standIn.signInAs(DirectoryStandIn.BEA);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchView searchView = (SearchView) activity.findViewById(R.id.search_view);
        searchView.setQuery("Zed", true);

        final ListView list = (ListView) activity.findViewById(R.id.task_list);
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() instanceof UserAdapter;
            }
        });
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.no_user_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyArrivingAfterTheScreenIsLeftIsDropped() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchView searchView = (SearchView) controller.get().findViewById(R.id.search_view);
        searchView.setQuery("Bea", true);
        controller.pause().stop().destroy();

        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LoadingView.getMyDialog() == null;
            }
        });
    }
}
