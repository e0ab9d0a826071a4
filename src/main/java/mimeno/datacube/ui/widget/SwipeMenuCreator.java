/*
 * Callback that an implementation uses to fill the given SwipeMenu.
 */
package mimeno.datacube.ui.widget;

import com.baoyz.swipemenulistview.SwipeMenu;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
