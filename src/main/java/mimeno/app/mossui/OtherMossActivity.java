/*
 * Hosts an OtherMossFragment, added in onCreate to the other_moss_fragment container under the tag
 * "OtherMossFragment"; the fragment reads the userId and name extras from this activity's intent.
 */
package mimeno.app.mossui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import mimeno.app.R;

import collaboration.infrastructure.ui.BaseActivity;

public class OtherMossActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_moss_activity);
        OtherMossFragment fragment = new OtherMossFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.other_moss_fragment, fragment, "OtherMossFragment");
        fragmentTransaction.commit();
    }
}
