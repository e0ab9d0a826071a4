/*
 * Reuses MossFragment's file browser to show a chosen user's files. onCreateView inflates the
 * layout, resets the inherited lists and reads the "userId" and "name" intent extras. It then runs
 * the inherited view setup, configures the title bar and loads data. The title and the visibility
 * of the navigation bar depend on whether the chosen user is the signed-in user. That choice is
 * made when the title bar is set up and made again in setLogoCancel.
 */
package mimeno.app.mossui;

import android.app.Activity;
import android.common.Guid;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mimeno.app.R;

import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

public class OtherMossFragment extends MossFragment {

    /**
     * Read from the "userId" extra and compared with the signed-in user's directory id to choose
     * between own and other-user display.
     */
    private Guid _userId;
    private String userName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_moss_fragment, container, false);
        navigationButtons = new ArrayList<>();
        mMossFile = new ArrayList<>();
        // Must run before initActionBarView, which uses _userId and userName; _hostActivity is
        // already set because onAttach runs before onCreateView.
        getIntentData();
        super.initView(rootView);
        super.setOnListener();
        super.setNavigationBarParam();
        initActionBarView();
        loadData(4);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so getIntentData and the user-id comparisons can reach the host's intent and
        // configuration.
        _hostActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void getIntentData() {
        _userId = (Guid) _hostActivity.getIntent().getSerializableExtra("userId");
        userName = (String) _hostActivity.getIntent().getSerializableExtra("name");
    }

    @Override
    public void initActionBarView() {
        super.initActionBarView();
        if (abTitleBar != null) {
            abTitleBar.setVisibility(View.VISIBLE);
            // A missing "userId" extra leaves _userId null, so the comparison fails and the
            // other-user branch runs. In that branch, userName fills the text_moss_other_name
            // title and navbarGroup is hidden.
            if (DirectoryConfiguration.getUserId(_hostActivity).equals(_userId)) {
                abTitleBar.setTitleText(getString(R.string.text_moss_name));
                navbarGroup.setVisibility(View.VISIBLE);
            } else {
                abTitleBar.setTitleText(getResources().getString(R.string.text_moss_other_name, userName));
                navbarGroup.setVisibility(View.GONE);
            }
            abTitleBar.clearRightView();
            abTitleBar.setLogo(R.drawable.btn_ishare_point_back_arrow);
            abTitleBar.setLogoLine(R.drawable.actionbar_line);
            abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_moss_bg));
        }
    }

    @Override
    public void setLogoCancel() {
        // Makes the same own-versus-other choice again after the inherited cancel handling, so the
        // per-user title and navigation bar come back.
        super.setLogoCancel();
        if (DirectoryConfiguration.getUserId(_hostActivity).equals(_userId)) {
            abTitleBar.setTitleText(getString(R.string.text_moss_name));
            navbarGroup.setVisibility(View.VISIBLE);
        } else {
            abTitleBar.setTitleText(getResources().getString(R.string.text_moss_other_name, userName));
            navbarGroup.setVisibility(View.GONE);
        }
    }
}
