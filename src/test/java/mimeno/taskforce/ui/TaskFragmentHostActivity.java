package mimeno.taskforce.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import collaboration.infrastructure.ui.BaseActivity;

/**
 * Hosts the module's main screen the way the main screen of the program does: a BaseActivity
 * whose title bar the fragment takes over.
 */
public class TaskFragmentHostActivity extends BaseActivity {
    static final int CONTAINER = 0x7f0f0001;
    TaskFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        setAbContentView(container);
        fragment = new TaskFragment();
        getSupportFragmentManager().beginTransaction().add(CONTAINER, fragment).commitNow();
    }
}
