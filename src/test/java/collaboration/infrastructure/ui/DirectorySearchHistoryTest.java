package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import collaboration.infrastructure.ui.searchhistory.DirectorySearchHistoryHelper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirectorySearchHistoryTest {

    private final DirectorySearchHistoryHelper history = DirectorySearchHistoryHelper.getInstance(RuntimeEnvironment.getApplication());

    private void search(String... keys) {
        for (String key : keys) {
            history.addKey(key);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void theTenNewestKeysComeFirstAndARepeatedKeyMovesUp() {
        search("k1", "k2", "k3", "k4", "k5", "k6", "k7", "k8", "k9", "k10", "k11", "k3");

        assertEquals(Arrays.asList("k3", "k11", "k10", "k9", "k8", "k7", "k6", "k5", "k4", "k2"), history.loadTopTenKey());
    }

    @Test
    public void suggestionsAreTheKeysHoldingWhatIsTyped() {
        search("Bea", "Carl", "Beatrice", "bean counters", "");

        assertEquals(Arrays.asList("bean counters", "Beatrice", "Bea"), history.loadTopTenKey("bea"));
        assertTrue(history.loadTopTenKey("").isEmpty());
        assertEquals(4, history.loadTopTenKey().size());
    }
}
