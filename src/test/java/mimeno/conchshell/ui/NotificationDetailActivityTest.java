package mimeno.conchshell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.widget.ExpandableListView;
import android.widget.TextView;

import collaboration.infrastructure.ui.InsideWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A notice's detail: its text with the links in it, and who has read it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationDetailActivityTest extends ConchShellScreens {

    @Test
    public void aNoticeShowsItsTextLinksAndReaders() throws Exception {
        Intent open = new Intent(context, NotificationDetailActivity.class).putExtra("BreezeId", FIRE_DRILL);
        final NotificationDetailActivity detail = Robolectric.buildActivity(NotificationDetailActivity.class, open)
                .setup().get();
        final TextView content = (TextView) detail.findViewById(R.id.content);
        waitUntil(() -> content.getText().length() > 0);

        assertEquals("Fire drill on Friday", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        Spanned text = (Spanned) content.getText();
        NotificationURLSpan[] links = text.getSpans(0, text.length(), NotificationURLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(content);
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(InsideWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.root() + "conchshell/Pages/FloorPlan", web.getStringExtra("Url"));

        detail.findViewById(R.id.read_rl).performClick();
        Intent readers = shadowOf(detail).getNextStartedActivity();
        assertEquals(NotificationReadUserListActivity.class.getName(), readers.getComponent().getClassName());
        NotificationReadUserListActivity readerList = Robolectric.buildActivity(NotificationReadUserListActivity.class,
                readers).setup().get();
        final ExpandableListView users = (ExpandableListView) readerList.findViewById(R.id.read_list);
        waitUntil(() -> users.getExpandableListAdapter() != null);

        // Bea and Carl have read it, Alex (before opening it) had not
        assertEquals(2, users.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(1, users.getExpandableListAdapter().getChildrenCount(1));
        assertTrue(users.isGroupExpanded(0) && users.isGroupExpanded(1));
    }
}
