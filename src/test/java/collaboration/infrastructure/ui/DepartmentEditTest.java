package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.adapter.EditDepartmentAdapter;
import collaboration.infrastructure.ui.adapter.EditDepartmentSortAdapter;
import collaboration.infrastructure.ui.view.PinnedHeaderPullToRefreshListView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DepartmentEditTest {

    private static final String ROOT = DirectoryStandIn.id(Guid.empty);
    private static final Guid ARCHIVE = Guid.parse("5f0c2a7e-0002-4a10-8b20-00000000b003");

    private DirectoryStandIn standIn;

    @Before
    public void setUp() {
        standIn = new DirectoryStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static void waitForFinish(final Activity activity) {
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    @Test
    public void aNewDepartmentIsAddedUnderItsParent() {
        Intent intent = new Intent(standIn.app, EditAddDepartmentActivity.class);
        intent.putExtra("organizationParentId", Guid.empty.toString());
        intent.putExtra("organizationPosition", 3);
        EditAddDepartmentActivity activity = Robolectric.buildActivity(EditAddDepartmentActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editText_departmentName)).setText("Support");
        DirectoryStandIn.click(DirectoryStandIn.findText(activity, activity.getString(R.string.editText_department_name_sure)));

        String body = standIn.request("POST", "Corporations/" + DirectoryStandIn.id(DirectoryStandIn.CORPORATION) + "/Organizations/Add").body;
        assertTrue(body, body.contains("\"Name\":\"Support\""));
        assertTrue(body, body.contains("\"Position\":3"));
        waitForFinish(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aRenamedDepartmentReturnsItsNewName() {
        Intent intent = new Intent(standIn.app, EditNameDepartmentActivity.class);
        intent.putExtra("organizationName", "Engineering");
        intent.putExtra("sortOrganizationPosition", 0);
        intent.putExtra("organizationId", DirectoryStandIn.ENGINEERING.toString());
        intent.putExtra("organizationParentId", Guid.empty.toString());
        EditNameDepartmentActivity activity = Robolectric.buildActivity(EditNameDepartmentActivity.class, intent).setup().get();
        EditText name = (EditText) activity.findViewById(R.id.editText_departmentName);
        assertEquals("Engineering", name.getText().toString());
        name.setText("Platform");
        DirectoryStandIn.click(DirectoryStandIn.findText(activity, activity.getString(R.string.editText_department_name_sure)));

        String body = standIn.request("POST", "Organizations/" + DirectoryStandIn.id(DirectoryStandIn.ENGINEERING) + "/Update").body;
        assertTrue(body, body.contains("\"Name\":\"Platform\""));
        waitForFinish(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Platform", shadowOf(activity).getResultIntent().getStringExtra("newName"));
    }

    @Test
    public void aDepartmentDraggedDownIsSavedInItsNewPlace() {
        Intent intent = new Intent(standIn.app, EditDepartmentSortActivity.class);
        intent.putExtra("organizationId", Guid.empty.toString());
        EditDepartmentSortActivity activity = Robolectric.buildActivity(EditDepartmentSortActivity.class, intent).setup().get();
        final DragSortListView list = (DragSortListView) activity.findViewById(R.id.sortListView_editDepartmentSort);
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getInputAdapter().getCount() == 6;
            }
        });
        // Rows: header, Engineering, Sales, Archive, header, Alex. Engineering is dropped on Archive.
        ((EditDepartmentSortAdapter) list.getInputAdapter()).drop(1, 3);
        DirectoryStandIn.click(DirectoryStandIn.findText(activity, activity.getString(R.string.editText_department_name_sure)));

        String body = standIn.request("POST", "Organizations/" + ROOT + "/ReOrder").body;
        assertTrue(body, body.indexOf("00000000b002") < body.indexOf("00000000b003"));
        assertTrue(body, body.indexOf("00000000b003") < body.indexOf("00000000b001"));
        waitForFinish(activity);
    }

    /** The row of the department editor, once the top level shows: header, Engineering, Sales, Archive, header, Alex. */
    private static View editorRow(EditDepartmentActivity activity, int position) {
        final ListView list = ((PinnedHeaderPullToRefreshListView) activity.findViewById(R.id.listView_departmentName)).getRefreshableView();
        final EditDepartmentAdapter adapter = (EditDepartmentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() == 6;
            }
        });
        return adapter.getView(position, null, list);
    }

    @Test
    public void anEmptyDepartmentIsDeletedFromTheEditor() {
        final EditDepartmentActivity activity = Robolectric.buildActivity(EditDepartmentActivity.class).setup().get();
        // Archive has nobody, so it goes at once.
        View archiveRow = editorRow(activity, 3);
        DirectoryStandIn.click(archiveRow.findViewById(R.id.button_delete));

        assertEquals("newOrganizationId=" + ROOT,
                standIn.request("POST", "Organizations/" + DirectoryStandIn.id(ARCHIVE) + "/Delete").query);
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void peoplePickedAreAddedToTheDepartmentShown() {
        final EditDepartmentActivity activity = Robolectric.buildActivity(EditDepartmentActivity.class).setup().get();
        // once the root shows its departments and Alex
        editorRow(activity, 5);
        DirectoryStandIn.click(activity.findViewById(R.id.textView_add_user));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PickFriendsActivity.class.getName(), picker.getComponent().getClassName());
        DirectoryUser bea = new DirectoryUser();
        bea.id = DirectoryStandIn.BEA;
        ArrayList<DirectoryUser> picked = new ArrayList<DirectoryUser>();
        picked.add(bea);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("users", picked));

        String body = standIn.request("POST", "Organizations/" + ROOT + "/Users/Add").body;
        // after Alex, the root's one user
        assertTrue(body, body.contains("{\"Id\":\"" + DirectoryStandIn.id(DirectoryStandIn.BEA) + "\",\"OrderInOrganization\":2}"));
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.loading_view_add_user_finish).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aPersonIsMovedToTheDepartmentChosenDrawnChecked() {
        EditDepartmentActivity editor = Robolectric.buildActivity(EditDepartmentActivity.class).setup().get();
        // Alex's row, below the root's departments
        DirectoryStandIn.click(editorRow(editor, 5).findViewById(R.id.button_move));
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        final EditSelectDepartmentActivity select = Robolectric.buildActivity(EditSelectDepartmentActivity.class, intent).setup().get();
        final ListView departments = (ListView) select.findViewById(R.id.listView_selectDepartment);
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return departments.getChildCount() == 3;
            }
        });
        // Engineering, Sales, Archive: Sales is chosen
        departments.performItemClick(departments.getChildAt(1), 1, 1);
        ImageView sales = (ImageView) departments.getAdapter().getView(1, null, departments).findViewById(R.id.selected_mark);
        assertEquals(R.drawable.icon_department_select_checked, shadowOf(sales.getDrawable()).getCreatedFromResId());
        DirectoryStandIn.click(select.getTitleBar().getRightLayout().getChildAt(0));

        String body = standIn.request("POST", "Users/" + DirectoryStandIn.id(DirectoryStandIn.ME) + "/UpdateOrganization").body;
        assertTrue(body, body.contains("\"OrganizationId\":\"5f0c2a7e00024a108b2000000000b002\""));
        waitForFinish(select);
        assertEquals(select.getString(R.string.loading_view_move_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    }

    @Test
    public void withoutAParentTheTopLevelIsOffered() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSelectDepartmentActivity.class);
        EditSelectDepartmentActivity select = Robolectric.buildActivity(EditSelectDepartmentActivity.class, intent).setup().get();
        final ListView departments = (ListView) select.findViewById(R.id.listView_selectDepartment);
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return departments.getChildCount() == 3;
            }
        });
    }
}
