package mimeno.taskforce.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;

import com.garmedor.taskforce.entity.UserTask;

import java.util.ArrayList;

/**
 * The rows of the closed task search of one role: the found tasks and, by code, a last row
 * saying the search found no more (1) or more than it pages through (2); 0 shows no last row.
 */
public class ClosedSearchTaskAdapter extends ClosedTaskSearchResultAdapter {

    public ClosedSearchTaskAdapter(LayoutInflater inflater, Activity activity) {
        super(inflater, activity, "TaskForce");
    }

    public void setCode(int code) {
        switch (code) {
            case 1:
                setResultCode(ResultCode.NO_RESULT_CODE);
                break;
            case 2:
                setResultCode(ResultCode.TOO_MUCH_RESULT_CODE);
                break;
            default:
                setResultCode(ResultCode.NORMAL_RESULT_CODE);
                break;
        }
    }

    public void setDataForFavorite(ArrayList<UserTask> userTasks) {
        setData(userTasks);
    }
}
