package mimeno.footprintgraph.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import mimeno.app.MainActivity;

import collaboration.infrastructure.invokeitems.NotificationEntity;
import collaboration.infrastructure.ui.NotificaitonEntitysSingleton;
import collaboration.infrastructure.ui.PickFriendsActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FootprintSharingTest {

    private static final Guid RIVERSIDE_PLAZA = Guid.parse("5f0c2a7e-000f-4a10-8b20-00000000f003");

    private final FootprintScreens screens = new FootprintScreens();

    @Before
    public void setUp() {
        screens.signIn();
    }

    @After
    public void tearDown() {
        NotificaitonEntitysSingleton.getInstance().getNotificationEntities().clear();
        screens.signOut();
    }

    @Test
    public void sharingWithCarlInsteadOfBea() throws Exception {
        MainActivity home = screens.openModule();
        FootprintScreens.tap(home.findViewById(R.id.footprint_more));
        final FootprintSharingActivity sharing = FootprintScreens.follow(home, FootprintSharingActivity.class);
        FootprintScreens.await(() -> sharing.getString(R.string.footprint_sharing_count, 1).equals(FootprintScreens.text(sharing, R.id.footprint_count)));

        // The picker opens with Bea ticked: Carl instead.
        FootprintScreens.tap(sharing.findViewById(R.id.footprint_item));
        PickFriendsActivity colleagues = FootprintScreens.follow(sharing, PickFriendsActivity.class);
        FootprintScreens.pickColleagues(colleagues, FootprintScreens.BEA, FootprintScreens.CARL);
        FootprintScreens.tap(FootprintScreens.findText(colleagues.getWindow().getDecorView(),
                colleagues.getString(R.string.pick_friends_confirm_count, 1)));
        FootprintScreens.answer(sharing, colleagues);

        final String delete = "/footprintgraph/FootprintShares/" + Guid.empty + "/Delete";
        FootprintScreens.await(() -> screens.requests("POST", delete).size() == 1);
        JSONArray created = new JSONObject(screens.requests("POST", "/footprintgraph/FootprintShares/Create").get(0).body)
                .getJSONArray("FootprintShares");
        assertEquals(1, created.length());
        assertEquals(FootprintScreens.CARL, Guid.parse(created.getJSONObject(0).getString("TargetUserId")));
        // Bea's share is taken back by its own id.
        JSONArray deleted = new JSONObject(screens.requests("POST", delete).get(0).body).getJSONArray("FootprintShareIds");
        assertEquals(1, deleted.length());
        assertEquals(Guid.parse("5f0c2a7e-000f-4a10-8b20-00000000f101"), Guid.parse(deleted.getString(0)));
        FootprintScreens.await(() -> sharing.getString(R.string.result_code_footprint_share_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sharing.getString(R.string.footprint_sharing_count, 1), FootprintScreens.text(sharing, R.id.footprint_count));
    }

    @Test
    public void footprintsThatAtMe() {
        // A new footprint mentions the user: the module's unread dot is on.
        NotificationEntity unread = new NotificationEntity();
        unread.setAppModuleId(FootprintGraphApplication.footprintGraphAppId);
        unread.setNumber(1);
        NotificaitonEntitysSingleton.getInstance().getNotificationEntities().put(FootprintGraphApplication.footprintGraphAppId, unread);
        MainActivity home = screens.openModule();
        final View dot = home.findViewById(R.id.iv_footprint_unread_flag);
        FootprintScreens.await(() -> dot.getVisibility() == View.VISIBLE);

        // Turning to the history marks them read, and the dot goes.
        FootprintScreens.tap(home.findViewById(R.id.button_two));
        final String markRead = FootprintScreens.userPath(FootprintScreens.ME, "/Ated/MarkRead");
        FootprintScreens.await(() -> screens.requests("POST", markRead).size() == 1);
        FootprintScreens.await(() -> dot.getVisibility() == View.GONE);

        FootprintScreens.tap(home.findViewById(R.id.history_at_me));
        final ListView list = ((PullToRefreshListView) home.findViewById(R.id.userated_list)).getRefreshableView();
        FootprintScreens.await(() -> list.getCount() - list.getHeaderViewsCount() == 1);
        assertEquals(View.GONE, home.findViewById(R.id.history_list).getVisibility());
        View riverside = FootprintScreens.row(list, "Riverside Plaza");
        FootprintScreens.await(() -> "Bea Chen".equals(FootprintScreens.text(riverside, R.id.name)));
        assertEquals(View.VISIBLE, riverside.findViewById(R.id.iv_photo_flag).getVisibility());
        assertEquals(1, screens.requests("GET", FootprintScreens.userPath(FootprintScreens.ME, "/Ated/Footprints")).size());

        // A tap on it opens its detail (which the licence refuses, as today's page shows).
        FootprintScreens.tapRow(list, list.getHeaderViewsCount());
        Intent opened = shadowOf(home).peekNextStartedActivity();
        assertEquals(FootprintDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(RIVERSIDE_PLAZA, opened.getSerializableExtra("FootprintId"));
    }
}
