/*
 * Holds what one module action shows and does: the module id, a label, a resource id, and an
 * Intent or a click listener.
 */
package mimeno.common;

import android.common.Guid;
import android.content.Intent;
import android.view.View;

public class ProvideModuleAction {
    public Guid moduleId;
    public String text;
    public int resourceId;
    public Intent intent;
    public View.OnClickListener listener;
}
