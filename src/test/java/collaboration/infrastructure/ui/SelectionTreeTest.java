package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class SelectionTreeTest {

    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;

    private DirectoryStandIn standIn;
    private Activity activity;
    private SelectedCustomDrawView tree;
    private final List<Integer> operations = new ArrayList<Integer>();

    @Before
    public void setUp() {
        standIn = new DirectoryStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void answerUsers(Guid organization, Guid user) {
        standIn.server.answer("GET", "/directory/Organizations/" + DirectoryStandIn.id(organization) + "/Users/",
                "[{\"Id\":\"" + user + "\",\"OrganizationId\":\"" + organization + "\",\"Name\":\"" + user + "\"}]");
    }

    /** Taps the point once the columns are in and have stopped moving, and waits for the listener. */
    private void tap(int x, int y) {
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
                tree.draw(canvas);
                ShadowCanvas shadow = shadowOf(canvas);
                for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
                    if ("Alex Rivera".equals(shadow.getDrawnTextEvent(i).text)) {
                        return tree.getAnimation() == null;
                    }
                }
                return false;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        final int before = operations.size();
        long now = SystemClock.uptimeMillis();
        tree.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tree.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return operations.size() > before;
            }
        });
    }

    @Test
    public void deselectingAnOrganizationIsReportedAsADeselect() {
        answerUsers(Guid.empty, DirectoryStandIn.BEA);
        answerUsers(DirectoryStandIn.ENGINEERING, DirectoryStandIn.ME);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tree = new SelectedCustomDrawView(activity, null, null);
        tree.setOnSelectedClickListener(new SelectedCustomDrawView.OnSelectedClickListener() {
            @Override
            public void onSelectedClick(ArrayList<Guid> selectedIds, Guid selectedId, int operation, int source) {
                operations.add(operation);
            }
        });
        activity.setContentView(tree);
        tree.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        tree.layout(0, 0, WIDTH, HEIGHT);

        // Rows are 64dp high. The next column (three departments, then Alex) is centred on the
        // root, so once it slides into view the root sits between rows 1.5 and 2.5 and Engineering
        // tops that column, which starts half the view plus half a row to the right. Each checkbox
        // is at the left of its row.
        int row = DensityUtils.dp2px(64);
        int checkbox = DensityUtils.dp2px(8);
        tap(checkbox, row * 2);                // select the whole corporation (fetched)
        int column = tree.getWidth() / 2 + row / 2;
        tap(column + checkbox, row / 2);       // deselect Engineering, which it selected (fetched)
        tap(checkbox, row * 2);                // select the corporation again (kept)
        tap(checkbox, row * 2);                // and deselect it (kept)

        assertEquals(Arrays.asList(1, -1, 1, -1), operations);
    }
}
