package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.content.Intent;
import android.widget.ListView;

import collaboration.infrastructure.ui.adapter.GroupAdapter;
import collaboration.infrastructure.ui.adapter.UserAdapter;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseOrganizationTest {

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
    public void aDepartmentOpensOnItsPeople() {
        Intent root = new Intent(standIn.app, SubOrganizationActivity.class);
        root.putExtra("organizationId", Guid.empty);
        root.putExtra("organizationName", "Northwind");
        SubOrganizationActivity rootActivity = Robolectric.buildActivity(SubOrganizationActivity.class, root).setup().get();
        final ListView groups = (ListView) rootActivity.findViewById(R.id.group_list);
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return groups.getAdapter().getCount() == 3;
            }
        });
        GroupAdapter.OrganizationAndStatistics engineering = (GroupAdapter.OrganizationAndStatistics) groups.getAdapter().getItem(0);
        assertEquals("Engineering", engineering.directoryOrganization.name);

        shadowOf(groups).performItemClick(0);
        Intent opened = shadowOf(rootActivity).getNextStartedActivity();
        assertEquals(DirectoryStandIn.ENGINEERING, opened.getSerializableExtra("organizationId"));
        assertTrue(opened.getBooleanExtra("UserOnly", false));

        SubOrganizationActivity department = Robolectric.buildActivity(SubOrganizationActivity.class, opened).setup().get();
        final ListView users = (ListView) department.findViewById(R.id.user_list);
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return users.getAdapter() != null && users.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Carl Duarte", ((UserAdapter) users.getAdapter()).getItem(0).name);
        assertEquals("Dana Ek", ((UserAdapter) users.getAdapter()).getItem(1).name);
    }
}
