package collaboration.infrastructure.ui.search.historydb;

import java.util.List;

/**
 * The keys a search screen has searched for, newest first.
 */
public interface SearchHistoryHelperInterface {

    /**
     * Keeps the key as the newest one searched for.
     */
    void addKey(String key);

    /**
     * The ten newest keys.
     */
    List<String> loadTopTenKey();

    /**
     * The ten newest keys that contain the text.
     */
    List<String> loadTopTenKey(String text);
}
