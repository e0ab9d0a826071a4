package collaboration.infrastructure.ui.andbase;

/**
 * Constants and shared checks of the title bar framework.
 */
public class AbConstant {

    /**
     * The same double tap check as AbViewUtil, sharing its last tap time.
     */
    public static boolean isFastDoubleClick() {
        return AbViewUtil.isFastDoubleClick();
    }
}
