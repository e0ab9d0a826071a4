package collaboration.infrastructure.ui;

import android.support.v4.app.FragmentActivity;

/**
 * The base of screens that draw their own title bar (an AbTitleBar placed in their own layout)
 * and so set their content with setContentView.
 */
public class BaseActivityNoAb extends FragmentActivity {
}
