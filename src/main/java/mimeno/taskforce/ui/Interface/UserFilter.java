/*
 * Exposes the criteria a filter reads: identifier list, string list, timestamp and task status
 * filter.
 */
package mimeno.taskforce.ui.Interface;

import android.common.Guid;

import com.garmedor.taskforce.entity.TaskStatusFilter;

import java.util.Date;
import java.util.List;

public interface UserFilter {
    List<Guid> getFilterId();
    List<String> getFilterStrs();
    Date getFilterTimestamp();
    TaskStatusFilter getTaskStatusFilter();
}
