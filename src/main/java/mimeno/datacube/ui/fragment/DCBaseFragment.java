package mimeno.datacube.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import collaboration.infrastructure.ui.BOFragment;

/**
 * A page of the reports module: inflates getLayoutId(), then initView() finds its views; the page
 * loads its data (requestGetData) when it is brought to the front of the main page.
 */
public abstract class DCBaseFragment extends BOFragment {

    /**
     * The hosting screen while the page is attached, null before and after.
     */
    protected Activity activity;
    protected Toast toast;
    private View rootView;

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void requestGetData();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initView();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    public View findViewByIds(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && activity != null && rootView != null) {
            requestGetData();
        }
    }

    @Override
    public void refreshFragmentData() {
        requestGetData();
    }
}
