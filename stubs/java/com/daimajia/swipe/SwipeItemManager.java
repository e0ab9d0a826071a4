package com.daimajia.swipe;

import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Working replacement for the swipe-layout library, written for this project from its callers:
 * remembers which adapter items are open while their rows are recycled, and in Single mode keeps
 * at most one open. An item is named by a key (its position, or section and position).
 */
public class SwipeItemManager {

    private Attributes.Mode mode = Attributes.Mode.Multiple;
    private final Set<Object> openKeys = new HashSet<Object>();
    /** Each row that was bound, with the key of the item it shows now. */
    private final Map<SwipeLayout, Object> boundLayouts = new WeakHashMap<SwipeLayout, Object>();

    public Attributes.Mode getMode() {
        return mode;
    }

    public void setMode(Attributes.Mode mode) {
        this.mode = mode == null ? Attributes.Mode.Multiple : mode;
        if (this.mode == Attributes.Mode.Single && openKeys.size() > 1) {
            closeAllItems();
        }
    }

    /** Ties a (possibly recycled) row to an item and shows the item's open state without animation. */
    public void bind(SwipeLayout layout, Object key) {
        if (!boundLayouts.containsKey(layout)) {
            layout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // The item counts as open from here, so a row rebound while it is still
                    // moving is shown open.
                    if (mode == Attributes.Mode.Single) {
                        closeAllExcept(layout);
                    }
                    openKeys.add(boundLayouts.get(layout));
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    openKeys.add(boundLayouts.get(layout));
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    openKeys.remove(boundLayouts.get(layout));
                }
            });
        }
        // The key is changed first, so the row's jump to its new item's state is not taken for a
        // change of the old item.
        boundLayouts.put(layout, key);
        if (openKeys.contains(key)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }

    public boolean isOpen(Object key) {
        return openKeys.contains(key);
    }

    public void closeAllItems() {
        openKeys.clear();
        for (SwipeLayout layout : new ArrayList<SwipeLayout>(boundLayouts.keySet())) {
            layout.close();
        }
    }

    public void closeAllExcept(SwipeLayout keep) {
        Object keepKey = keep == null ? null : boundLayouts.get(keep);
        openKeys.clear();
        if (keepKey != null && keep.isOpened()) {
            openKeys.add(keepKey);
        }
        for (SwipeLayout layout : new ArrayList<SwipeLayout>(boundLayouts.keySet())) {
            if (layout != keep) {
                layout.close();
            }
        }
    }
}
