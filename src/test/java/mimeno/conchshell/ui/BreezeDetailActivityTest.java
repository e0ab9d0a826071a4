package mimeno.conchshell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import mimeno.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A prompt's detail: its web page, opened from the prompts list, which marks it read there.
 */
@RunWith(RobolectricTestRunner.class)
public class BreezeDetailActivityTest extends ConchShellScreens {

    @Test
    public void aPromptOpensItsPageAndIsMarkedRead() throws Exception {
        final MainActivity main = openModule();
        final ListView prompts = openPrompts(main);
        waitUntil(() -> dataCount(prompts) == 4);
        assertEquals(View.VISIBLE, row(prompts, 2).findViewById(R.id.unread).getVisibility());

        laterTap();
        prompts.performItemClick(row(prompts, 2), prompts.getHeaderViewsCount() + 2, 0);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        final BreezeDetailActivity detail = Robolectric.buildActivity(BreezeDetailActivity.class, open).setup().get();

        assertEquals(server.root() + "conchshell/Pages/Welcome?accessToken=token-of-alex&&lcid=1033",
                shadowOf((WebView) detail.findViewById(R.id.web)).getLastLoadedUrl());
        waitUntil(() -> shadowOf(detail).getResultCode() == Activity.RESULT_OK);
        assertNotNull(request("POST", "/conchshell/Users/" + n(ME) + "/Breezes/" + n(WELCOME) + "/MarkRead"));

        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(View.GONE, row(prompts, 2).findViewById(R.id.unread).getVisibility());
    }
}
