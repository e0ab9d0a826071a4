package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;

import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouchViewPager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachmentPreviewTest {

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
    public void aConvertedAttachmentIsPagedThroughItsImages() {
        Intent intent = new Intent(standIn.app, AttachmentPreviewActivity.class);
        intent.putExtra("WishId", Guid.parse("5f0c2a7e-0009-4a10-8b20-000000003001"));
        intent.putExtra("WishLogId", Guid.parse("5f0c2a7e-0009-4a10-8b20-000000003002"));
        intent.putExtra("Name", "Floor plan.pdf");
        final AttachmentPreviewActivity activity = Robolectric.buildActivity(AttachmentPreviewActivity.class, intent).setup().get();
        DirectoryStandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.ll_bottom).getVisibility() == View.VISIBLE
                        && ((TextView) activity.findViewById(R.id.tv_total)).length() > 0;
            }
        });
        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_total)).getText().toString());
        ImageViewTouchViewPager pager = (ImageViewTouchViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_load_failed).getVisibility());
    }
}
