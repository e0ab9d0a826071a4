package collaboration.infrastructure.ui;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.common.Guid;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class OrganizationTreeTest {

    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;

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
    public void theTreeDrawsTheCorporationsDepartmentsOnAnImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CustomDrawView tree = new CustomDrawView(activity);
        activity.setContentView(tree);
        tree.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        tree.layout(0, 0, WIDTH, HEIGHT);
        standIn.request("GET", "Organizations/" + DirectoryStandIn.id(Guid.empty) + "/Users");

        final String[] drawn = new String[1];
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
                tree.draw(canvas);
                ShadowCanvas shadow = shadowOf(canvas);
                StringBuilder texts = new StringBuilder();
                for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
                    texts.append(shadow.getDrawnTextEvent(i).text).append('|');
                }
                drawn[0] = texts.toString();
                return drawn[0].contains("Archive");
            }
        });
        // The corporation at the root, its three departments in the next column, and Alex, who
        // sits at the root, each drawn as a cell with its name.
        assertTrue(drawn[0], drawn[0].contains("Engineering"));
        assertTrue(drawn[0], drawn[0].contains("Sales"));
        assertTrue(drawn[0], drawn[0].contains("Alex Rivera"));
    }
}
