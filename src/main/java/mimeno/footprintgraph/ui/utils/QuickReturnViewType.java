package mimeno.footprintgraph.ui.utils;

/**
 * Where a quick-return view sits relative to the list or grid and how it reacts to scrolling.
 */
public enum QuickReturnViewType {

    /**
     * The view attached is at the top of the {@link android.widget.ListView} or {@link android.widget.GridView}
     */
    HEADER,
    /**
     * The view attached is in the footer of the {@link android.widget.ListView} or {@link android.widget.GridView}
     */
    FOOTER,
    /**
     * The view is at the header and footer of the {@link android.widget.ListView} or {@link android.widget.GridView}
     */
    BOTH,
    /**
     * Just like {@link #BOTH} - but will bounce back the animation like Google Plus header
     */
    GOOGLE_PLUS,
    /**
     * Twitter-style quick return - brings the view up when the header is out of bound
     */
    TWITTER
}
