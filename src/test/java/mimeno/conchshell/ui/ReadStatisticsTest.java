package mimeno.conchshell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.common.Guid;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * How many have read a notice: the detail's count, which counts the reader in when a colleague's
 * unread notice is opened, and the readers list's two groups, both always shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadStatisticsTest extends ConchShellScreens {

    private TextView readCount(Guid breezeId) throws Exception {
        Intent open = new Intent(context, NotificationDetailActivity.class).putExtra("BreezeId", breezeId);
        NotificationDetailActivity detail = Robolectric.buildActivity(NotificationDetailActivity.class, open).setup().get();
        final TextView count = (TextView) detail.findViewById(R.id.people_num);
        waitUntil(() -> count.getText().length() > 0);
        return count;
    }

    @Test
    public void openingAColleaguesUnreadNoticeCountsTheReaderIn() throws Exception {
        // Bea's notice: two of three had read it, now Alex too
        assertEquals(context.getString(R.string.read_num, 3, 3), readCount(FIRE_DRILL).getText().toString());
        assertNotNull(request("POST", "/conchshell/Users/" + n(ME) + "/Breezes/" + n(FIRE_DRILL) + "/MarkRead"));

        // Alex's own notice, read already: the count stays as the server gave it
        assertEquals(context.getString(R.string.read_num, 1, 3), readCount(TEAM_LUNCH).getText().toString());
        assertNull(request("POST", "/conchshell/Users/" + n(ME) + "/Breezes/" + n(TEAM_LUNCH) + "/MarkRead"));
    }

    @Test
    public void readersAreSplitIntoReadAndNotReadWithBothGroupsShown() throws Exception {
        Intent open = new Intent(context, NotificationReadUserListActivity.class).putExtra("BreezeId", TEAM_LUNCH);
        NotificationReadUserListActivity screen = Robolectric.buildActivity(NotificationReadUserListActivity.class, open)
                .setup().get();
        final ExpandableListView users = (ExpandableListView) screen.findViewById(R.id.read_list);
        waitUntil(() -> users.getExpandableListAdapter() != null);

        ExpandableListAdapter adapter = users.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals(context.getString(R.string.has_read_users, 1), groupTitle(adapter, users, 0));
        assertEquals(context.getString(R.string.not_read_users, 2), groupTitle(adapter, users, 1));
        // in the order the server gave them
        assertEquals(BEA, ((mimeno.conchshell.entity.BreezeReadUser) adapter.getChild(1, 0)).getUserId());
        assertEquals(CARL, ((mimeno.conchshell.entity.BreezeReadUser) adapter.getChild(1, 1)).getUserId());

        // a prompt only Alex got, not read yet: the read group is there, empty
        Intent prompt = new Intent(context, NotificationReadUserListActivity.class).putExtra("BreezeId", WELCOME);
        NotificationReadUserListActivity promptScreen = Robolectric.buildActivity(NotificationReadUserListActivity.class,
                prompt).setup().get();
        final ExpandableListView promptUsers = (ExpandableListView) promptScreen.findViewById(R.id.read_list);
        waitUntil(() -> promptUsers.getExpandableListAdapter() != null);
        assertEquals(0, promptUsers.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(1, promptUsers.getExpandableListAdapter().getChildrenCount(1));
    }

    private static String groupTitle(ExpandableListAdapter adapter, ExpandableListView list, int group) {
        return ((TextView) adapter.getGroupView(group, true, null, list).findViewById(R.id.group_title)).getText()
                .toString();
    }
}
