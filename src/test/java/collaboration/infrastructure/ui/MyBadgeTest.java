package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyBadgeTest {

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
    public void oneBadgeAwardedTwiceIsListedWithTheCount() {
        Intent intent = new Intent(standIn.app, MyBadgeActivity.class);
        intent.putExtra("UserId", DirectoryStandIn.ME);
        MyBadgeActivity activity = Robolectric.buildActivity(MyBadgeActivity.class, intent).setup().get();
        final ListView badges = (ListView) activity.findViewById(R.id.lv_badge);
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badges.getAdapter() != null && badges.getAdapter().getCount() == 2;
            }
        });
        final TextView count = (TextView) activity.findViewById(R.id.tv_badges_count);
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2".contentEquals(count.getText());
            }
        });
        View row = badges.getAdapter().getView(1, null, badges);
        assertEquals("Team player", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(activity.getString(R.string.my_badge), activity.getTitleBar().getTitleTextButton().getText().toString());

        // The badge opens with the record of each award.
        badges.performItemClick(row, 1, 0);
        MyBadgeDetailActivity detail = Robolectric.buildActivity(MyBadgeDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        final ListView records = (ListView) detail.findViewById(R.id.lv_badge_detail);
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return records.getAdapter() != null && records.getAdapter().getCount() == 3;
            }
        });
        View record = records.getAdapter().getView(1, null, records);
        assertEquals("Closed the site survey ahead of time", ((TextView) record.findViewById(R.id.tv_title)).getText().toString());
    }
}
