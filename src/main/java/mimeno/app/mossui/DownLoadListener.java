/*
 * Callback that passes a MossFile to refreshView.
 */
package mimeno.app.mossui;

import com.garmedor.moss.module.MossFile;

public interface DownLoadListener {
   public void refreshView(MossFile mossFile);
}
