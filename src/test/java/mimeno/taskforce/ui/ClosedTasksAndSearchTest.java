package mimeno.taskforce.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import mimeno.taskforce.ui.adapter.ClosedTaskSearchResultAdapter;
import mimeno.taskforce.ui.adapter.TaskAdapter;
import mimeno.taskforce.ui.search.ClosedTaskSearchResultActivity;
import mimeno.taskforce.ui.search.TaskNativeSearchResultActivity;
import mimeno.taskforce.ui.search.TaskSearchHistoryActivity;
import mimeno.taskforce.ui.search.TaskSearchResultActivity;
import mimeno.taskforce.ui.searchhistory.TaskSearchHistoryHelper;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.handmark.pulltorefresh.library.GetDataType;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import collaboration.infrastructure.directory.models.DirectoryUser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The closed tasks of a role with their figures, and a keyword search kept in the search history
 * and answered page by page.
 */
@RunWith(RobolectricTestRunner.class)
public class ClosedTasksAndSearchTest {
    private TaskScreenTestSupport support;

    @Before
    public void setUp() {
        support = new TaskScreenTestSupport();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    @Test
    public void closedTasksOfARoleShowWithTheirFigures() throws Exception {
        Intent intent = new Intent().putExtra("roleStatus", TaskParticipantRole.OWNER.value());
        CompletedTaskListActivity activity = Robolectric.buildActivity(CompletedTaskListActivity.class, intent).setup().get();
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.expandable_list)).getRefreshableView();
        final TaskAdapter adapter = (TaskAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        TaskScreenTestSupport.await("the closed tasks", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == 2;
            }
        });
        assertEquals("Quarterly inventory", adapter.getItem(0).task.subject);
        assertEquals("Move the archive", adapter.getItem(1).task.subject);
        TextView figures = null;
        for (int i = 0; i < list.getHeaderViewsCount() && figures == null; i++) {
            figures = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_completed_task_result);
        }
        assertEquals("2 tasks, 1 late, 1 early, average score 4.3", figures.getText().toString());
        assertTrue(support.lastBody("POST", "/ParticipatedTasks/Search").contains("OwnerUserIds"));
    }

    @Test
    public void aSubmittedKeywordIsKeptAndItsResultsShow() throws Exception {
        TaskSearchHistoryActivity history = Robolectric.buildActivity(TaskSearchHistoryActivity.class).setup().get();
        TaskScreenTestSupport.pause();
        ((SearchView) history.findViewById(R.id.sv)).setQuery("inventory", true);
        Intent opened = shadowOf(history).getNextStartedActivity();
        assertEquals(TaskSearchResultActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("inventory", opened.getStringExtra("KeyWord"));
        assertEquals("inventory", TaskSearchHistoryHelper.getInstance(history).loadTopTenKey().get(0));

        TaskSearchResultActivity results = Robolectric.buildActivity(TaskSearchResultActivity.class, opened).setup().get();
        final ListView list = (ListView) results.findViewById(R.id.lv_result);
        final ClosedTaskSearchResultAdapter adapter = (ClosedTaskSearchResultAdapter) list.getAdapter();
        TaskScreenTestSupport.await("the search results", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() >= 2;
            }
        });
        // sorted by close time, earliest first
        assertEquals("Move the archive", adapter.getItem(0).task.subject);
        assertEquals("Quarterly inventory", adapter.getItem(1).task.subject);
        // fewer results than a page: the last row says no more come
        assertEquals(ClosedTaskSearchResultAdapter.ResultCode.NO_RESULT_CODE, adapter.getResultCode());
        assertEquals(results.getString(R.string.task_search_result_no_more),
                ((TextView) adapter.getView(adapter.getCount() - 1, null, list)).getText().toString());
        boolean sentKeyword = false;
        for (stubserver.RecordedRequest request : support.server.requests()) {
            sentKeyword |= request.path.endsWith("/ParticipatedTasks/Closed") && request.query.contains("keywords=inventory");
        }
        assertTrue(sentKeyword);
    }

    @Test
    public void aLoadMoreThatFindsNothingMoreEndsTheListBelowItsRows() throws Exception {
        // a first page of exactly 40 closed tasks, then nothing more
        String closed = "/taskforce/Users/" + TaskScreenTestSupport.ME + "/ParticipatedTasks/Closed";
        JSONObject page = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/GET" + closed + ".json")), StandardCharsets.UTF_8));
        JSONObject template = page.getJSONArray("UserTasks").getJSONObject(0);
        JSONArray tasks = new JSONArray();
        for (int i = 0; i < 40; i++) {
            JSONObject userTask = new JSONObject(template.toString());
            String id = String.format("5f0c2a7e-0010-4a10-8b20-%012d", 100 + i);
            userTask.put("TaskId", id);
            userTask.getJSONObject("Task").put("Id", id);
            tasks.put(userTask);
        }
        page.put("UserTasks", tasks).put("UserTaskCount", 40).put("UserTaskHasMore", false);
        support.server.answer("GET", closed, page.toString());
        Intent intent = new Intent().putExtra("KeyWord", "inventory").putExtra("TaskParticipantRole", TaskParticipantRole.OWNER);
        final ClosedTaskSearchResultActivity results = Robolectric.buildActivity(ClosedTaskSearchResultActivity.class, intent).setup().get();
        final ClosedTaskSearchResultAdapter adapter = (ClosedTaskSearchResultAdapter) ((ListView) results.findViewById(R.id.lv_result)).getAdapter();
        TaskScreenTestSupport.await("the first page", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == 40;
            }
        });

        support.server.answer("GET", closed, "{\"Code\":0,\"Description\":\"\",\"UserTasks\":[],\"UserTaskCount\":0,\"UserTaskHasMore\":false}");
        results.getTasks(GetDataType.LOAD_MORE, 3);
        TaskScreenTestSupport.await("the empty page", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() > 40 || results.findViewById(R.id.iv_no_result).getVisibility() == View.VISIBLE;
            }
        });
        // the rows stay, the last row says no more come, and the no-result image stays hidden
        assertEquals(ClosedTaskSearchResultAdapter.ResultCode.NO_RESULT_CODE, adapter.getResultCode());
        assertEquals(41, adapter.getCount());
        assertNotEquals(View.VISIBLE, results.findViewById(R.id.iv_no_result).getVisibility());
    }

    @Test
    public void aTransferTheServerRefusesLeavesTheTaskWithItsOwner() throws Exception {
        support.server.answer("POST", "/taskforce/Tasks/5f0c2a7e00104a108b20000000000002/Update",
                "{\"Code\":1,\"Description\":\"Refused\"}");
        Intent intent = new Intent().putExtra("KeyWord", "spare");
        TaskNativeSearchResultActivity results = Robolectric.buildActivity(TaskNativeSearchResultActivity.class, intent).setup().get();
        final ListView list = (ListView) results.findViewById(R.id.lv_result);
        final TaskAdapter adapter = (TaskAdapter) list.getAdapter();
        TaskScreenTestSupport.await("the search result", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == 1;
            }
        });
        GeneralTask task = adapter.getItem(0).task;
        assertEquals("Order spare parts", task.subject);
        int participants = task.participants.size();
        TaskScreenTestSupport.pause();
        adapter.getView(0, null, list).findViewById(R.id.btn_transfer).performClick();
        Intent picker = shadowOf(results).getNextStartedActivity();

        DirectoryUser someoneElse = new DirectoryUser();
        someoneElse.id = Guid.parse("5f0c2a7e00014a108b2000000000a004");
        shadowOf(results).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("user", someoneElse));
        TaskScreenTestSupport.await("the refused transfer", new Callable<Boolean>() {
            public Boolean call() {
                return "Refused".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // the list still shows the task as it was: the current user owns it, no observer added
        assertEquals(TaskScreenTestSupport.ME, task.getOwnerTaskParticipant().userId);
        assertEquals(participants, task.participants.size());
    }
}
