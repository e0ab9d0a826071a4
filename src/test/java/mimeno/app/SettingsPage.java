package mimeno.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Test helper: the main screen's settings page, opened from the drawer's last row, and the
 * screens its rows open.
 */
final class SettingsPage {

    private SettingsPage() {
    }

    static View open(MainActivity main) {
        ViewGroup drawer = (ViewGroup) main.findViewById(R.id.drawer_menu);
        AppSession.click(drawer.getChildAt(drawer.getChildCount() - 1));
        return AppSession.fragment(main, "Setting").getView();
    }

    /** The screen the settings row opens. */
    static <A extends Activity> A follow(MainActivity main, int row, Class<A> screen) {
        AppSession.click(open(main).findViewById(row));
        return AppSession.follow(main, screen);
    }
}
