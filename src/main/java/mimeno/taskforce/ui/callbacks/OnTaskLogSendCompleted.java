/*
 * Callback reporting whether sending a task log succeeded, with sender and log.
 */
package mimeno.taskforce.ui.callbacks;

import android.common.Guid;

import com.garmedor.taskforce.entity.TaskLog;

public interface OnTaskLogSendCompleted {
    public void onSendCompleted(Guid senderId,TaskLog taskLog, boolean isSuccess);
}
