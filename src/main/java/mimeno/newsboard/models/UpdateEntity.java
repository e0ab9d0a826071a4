package mimeno.newsboard.models;

import android.common.Guid;

/**
 * A change to one news item's comment count, posted by the detail screen (notification 9056) so
 * that the news list can add the delta to the item it shows without a reload.
 */
public class UpdateEntity {
    public Guid newsId;
    public int delta;

    public UpdateEntity(Guid newsId, int delta) {
        this.newsId = newsId;
        this.delta = delta;
    }
}
