package collaboration.infrastructure.ui;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

/**
 * A module's main page inside the main screen. The host calls these as the page is shown, hidden
 * or asked to reload; each module overrides the ones it needs. The page is counted in the
 * analytics under mPageName (its class name unless the page names itself).
 */
public class BOFragment extends Fragment {

    protected String mPageName;

    private String pageName() {
        return mPageName != null ? mPageName : getClass().getSimpleName();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(pageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(pageName());
    }

    /**
     * Sets the host's title bar up for this page.
     */
    public void initActionBarView() {
    }

    /**
     * Reloads the page's data.
     */
    public void refreshFragmentData() {
    }

    /**
     * Called when another page takes this one's place.
     */
    public void onHideFragment() {
    }
}
