/*
 * Base fragment whose no-op refresh hook subclasses override when asked.
 */
package mimeno.footprintgraph.ui.fragments;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment{

    public void onRefreshFragment(boolean forWholeRefresh) {

    }
}
