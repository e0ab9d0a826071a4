/*
 * Toggles a task between the favourites folder and no folder on the server. An empty folderId
 * means add, so the request targets FavoriteTasksFragment.folderId; any other folderId means
 * remove, so it targets Guid.empty. The local folderId changes only after the server returns code
 * 0. The callback reports the direction and the outcome.
 */
package mimeno.taskforce.ui.action;

import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;

import mimeno.taskforce.ui.FavoriteTasksFragment;
import mimeno.taskforce.ui.TaskForceApplication;

import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.UpdateFolder;

public class TaskFolder {

    public static void updateFolder(Context context, final UserTask userTask, final OnUpdateFolderCompleted onUpdateFolderCompleted)
    {
        // The direction is fixed before the request, so the callback reports what was attempted
        // even if userTask changes meanwhile.
        final boolean isAddFavorite = Guid.isNullOrEmpty(userTask.folderId);
        Guid newFolderId = Guid.empty;

        if (isAddFavorite)
        {
            newFolderId = FavoriteTasksFragment.folderId;
        }

        Guid userId = TaskForceApplication.getUserId(context);
        UpdateFolder item = new UpdateFolder(userId, userTask.task.id, newFolderId);
        TaskForceApplication.getTaskForceEngine().invokeAsync(item, 3, true, new HttpEngineCallback()
        {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean fromCache)
            {
                HttpInvokeItem.HttpInvokeItemStandardOutput output = ((UpdateFolder)item).getOutput();
                // Any non-zero code leaves folderId unchanged and reports failure.
                if (output.code == 0)
                {
                    if (isAddFavorite)
                    {
                        userTask.folderId = FavoriteTasksFragment.folderId;
                    }
                    else
                    {
                        userTask.folderId = Guid.empty;
                    }

                    onUpdateFolderCompleted.onCompleted(isAddFavorite, true, userTask);
                }
                else
                {
                    onUpdateFolderCompleted.onCompleted(isAddFavorite, false, userTask);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean fromCache)
            {
                // Transport failures report the same way as a non-zero server code.
                onUpdateFolderCompleted.onCompleted(isAddFavorite, false, userTask);
            }
        });
    }

    /**
     * Receives whether an add was attempted, whether it succeeded, and the task with its updated
     * folderId on success.
     */
    public interface OnUpdateFolderCompleted
    {
        void onCompleted(boolean isAddFavorite, boolean isSucceeded, UserTask userTask);
    }

}
