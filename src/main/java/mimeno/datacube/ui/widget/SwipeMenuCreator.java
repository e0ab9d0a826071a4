package mimeno.datacube.ui.widget;

/**
 * Callback that fills the given SwipeMenu with its items.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
