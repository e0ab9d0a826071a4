/*
 * Lets the user pick tags (notes) for a task and, in edit mode, reorder and save the tag list
 * itself. onCreate reads the task and its pipe-separated tag names from the intent, then getData
 * fetches the user's notes, puts a local star tag at index 0 and hands the list to the grid
 * adapter. Tapping cells toggles Note.isSelected, and the manage button turns the selected names
 * into a pipe string that is either returned to the caller or saved on the task before notifying
 * and finishing. The action-bar button enters edit mode and a second tap saves the order through
 * UpdateNotesAsyncTask and updateNotes, while backupNotes lets back undo edits that were not
 * saved.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.taskforce.ui.view.dynamicgrid.CheeseDynamicAdapter;
import mimeno.taskforce.ui.view.dynamicgrid.DynamicGridView;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.Note;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.GetNotes;
import com.garmedor.taskforce.httpinvokeitems.UpdateNotes;
import com.garmedor.taskforce.httpinvokeitems.UpdateTaskNotes;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectTagGridActivity extends BaseActivity {
    private final String TAG = SelectTagGridActivity.class.getName();

    /**
     * Request code that onActivityResult matches to read the Note created by CreateNoteActivity.
     */
    private static final int CREATE_NOTE_INTENT = 100;

    private TextView manageTagsHintTv;
    private Button manageTagsBtn;
    private Context mContext;
    private Activity mActivity;
    private DynamicGridView gridView;
    private CheeseDynamicAdapter cheeseDynamicAdapter;
    private TextView actionBarRightBtn;

    /**
     * The list shown by the grid once loaded; getData replaces it with the server list, so until
     * data arrives the manage buttons work on this empty list.
     */
    private ArrayList<Note> notes = new ArrayList<Note>();
    /**
     * Snapshot that onBackPressed restores when edit mode is left without a successful save; it is
     * retaken after the load, after a successful save and after a note is created.
     */
    private ArrayList<Note> backupNotes = new ArrayList<Note>();


    private UserTask userTask;
    private Guid taskId;
    /**
     * Set true only by a code-0 save in updateNotes and reset on entering edit mode; while true,
     * leaving edit mode with back skips the rollback.
     */
    private boolean isUpdateTaskSuccessful = false;
    /**
     * Tag names parsed from the task's notes string in initData and handed to the adapter at
     * construction.
     */
    private List<String> noteNames = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_grid);
        mContext = this;
        mActivity = this;
        // initData must run before initView because the adapter is built with noteNames, and
        // initView before initWidgetListener, which registers listeners on the views it finds;
        // getData runs last since its callback fills the adapter.
        initData();
        initActionBar();
        initView();
        initWidgetListener();

        getData();
    }

    private void initData() {
        userTask = getIntent().getParcelableExtra("UserTask");
        String[] strings;
        String noteString = "";
        if (userTask != null) {
            if (userTask.task != null) {
                taskId = userTask.task.id;
            }

            if (TextUtils.isEmpty(userTask.notes)) {
                noteString = "";
            } else {
                noteString = userTask.notes;
            }
        } else {
            // When userTask is present but its task is missing, taskId stays null; updateTaskNotes
            // checks both cases with Guid.isNullOrEmpty.
            taskId = Guid.empty;
        }
        // Example: notes "|Work|Home|" splits into "", "Work", "Home" because split drops trailing
        // empty strings but keeps the leading one; an empty or null notes string gives a single
        // empty name.
        strings = noteString.split("\\|");
        Collections.addAll(noteNames, strings);
    }

    private void initView() {
        manageTagsHintTv = (TextView) findViewById(R.id.tv_manage_tags_hint);
        manageTagsBtn = (Button) findViewById(R.id.btn_manage_tags);
        gridView = (DynamicGridView) findViewById(R.id.dynamic_grid);
        // The adapter starts with an empty list; getData later sets the real notes and attaches
        // the adapter, so the grid has no adapter until a load succeeds.
        cheeseDynamicAdapter = new CheeseDynamicAdapter(gridView, this, new ArrayList<Note>(), noteNames, getResources().getInteger(R.integer.column_count));
    }

    private void initWidgetListener() {
        gridView.setOnEditModeChangeListener(new DynamicGridView.OnEditModeChangeListener() {
            @Override
            public void onEditModeChanged(boolean inEditMode) {
                // Redraws every cell so it reflects the new edit mode.
                cheeseDynamicAdapter.notifyDataSetChanged();
            }
        });
        
        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                Log.d(TAG, "drag started at position " + position);
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                Log.d(TAG, String.format("drag item position changed from %d to %d", oldPosition, newPosition));
            }
        });
        
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press so no item click follows it.
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Repeated fast taps are dropped so a single gesture cannot toggle a cell twice or
                // open the create screen twice.
                if (Utils.isFastDoubleClick()) {
                    return;
                }

                // Taps are ignored in edit mode so dragging cells does not change the selection.
                if (gridView.isEditMode()) {
                    return;
                }

                // The last cell opens the "create note" screen
                if (position == cheeseDynamicAdapter.getCount() - 1) {
                    startCreateNoteActivity();
                } else {
                    // The selection is flipped on the Note and the cell background is changed
                    // directly through its view holder, without notifying the adapter.
                    if (((Note) cheeseDynamicAdapter.getItem(position)).isSelected) {
                        ((CheeseDynamicAdapter.CheeseViewHolder) view.getTag()).titleText.setBackgroundResource(R.drawable.select_tag_unchecked_bg);
                        ((Note) cheeseDynamicAdapter.getItem(position)).isSelected = false;
                    } else {
                        ((CheeseDynamicAdapter.CheeseViewHolder) view.getTag()).titleText.setBackgroundResource(R.drawable.select_tag_checked_bg);
                        ((Note) cheeseDynamicAdapter.getItem(position)).isSelected = true;
                    }
                }
            }
        });

        manageTagsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }

                // Sends the selection of the whole list, the star tag included when it is
                // selected.
                updateTaskNotes(taskId, notes);
            }
        });
    }

    private void startCreateNoteActivity() {
        Intent intent = new Intent(mActivity, CreateNoteActivity.class);
        // The adapter's note count is passed under "Position" for the note about to be created.
        intent.putExtra("Position", cheeseDynamicAdapter.getNotesCount());
        startActivityForResult(intent, CREATE_NOTE_INTENT);
    }

    private void initActionBar() {
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText(R.string.select_tag_action_bar_title);
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));

        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }

                onBackPressed();
            }
        });

        actionBarRightBtn = new TextView(this);
        actionBarRightBtn.setBackgroundColor(Color.TRANSPARENT);
        actionBarRightBtn.setText(R.string.select_tag_action_bar_left_manage);
        actionBarRightBtn.setTextColor(Color.parseColor("#08A7DF"));
        actionBarRightBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        actionBarRightBtn.setPadding(0, 0, DensityUtils.dp2px(18), 0);
        mAbTitleBar.clearRightView();
        mAbTitleBar.addRightView(actionBarRightBtn);

        actionBarRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }

                // The same button enters edit mode and, on a second tap, saves the current order.
                if (gridView.isEditMode()) {
                    new UpdateNotesAsyncTask().execute(notes);
                } else {
                    // Clearing the flag lets back roll the grid back to backupNotes if this
                    // editing session is not saved.
                    isUpdateTaskSuccessful = false;
                    gridView.startEditMode();
                    manageTagsBtn.setVisibility(View.GONE);
                    manageTagsHintTv.setVisibility(View.VISIBLE);
                    getTitleBar().setTitleText(R.string.select_tag_title_bar_title_manage_tags);
                    actionBarRightBtn.setText(R.string.select_tag_confirm);
                }

            }
        });
    }

    /**
     * On code 0 the grid's list becomes the new backup and edit mode is left; other codes leave
     * edit mode on so the user can retry or go back.
     */
    private void updateNotes(final List<Note> notes) {
        // Called only from UpdateNotesAsyncTask with the renumbered list that no longer has the
        // star; the loader was shown in its onPreExecute and is dismissed by either callback.
        final UpdateNotes updateNotes = new UpdateNotes(DirectoryConfiguration.getUserId(mContext), notes);
        TaskForceApplication.getTaskForceEngine().invokeAsync(updateNotes, 3, true, new HttpEngineHandleStatusCallBack(
                this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isFromCache) {
                LoadingView.dismiss();
                UpdateNotes.Result result = ((UpdateNotes) item).getOutput();
                switch (result.code) {
                    case 0:
                        isUpdateTaskSuccessful = true;
                        backupNotes.clear();
                        // The backup is taken from the grid's list, which still holds the star
                        // tag, so a later rollback keeps the star cell.
                        backupNotes.addAll(SelectTagGridActivity.this.notes);

                        // Views are switched back only while the grid is still in edit mode, so a
                        // save that finishes after edit mode has ended leaves them alone.
                        if (gridView.isEditMode()) {
                            gridView.stopEditMode();
                            manageTagsBtn.setVisibility(View.VISIBLE);
                            manageTagsHintTv.setVisibility(View.GONE);

                            actionBarRightBtn.setText(R.string.select_tag_action_bar_left_manage);
                            getTitleBar().setTitleText(R.string.select_tag_action_bar_title);
                        }
                        Toast.makeText(mContext, R.string.select_tag_update_succeed, Toast.LENGTH_LONG).show();
                        break;
                    // Codes -1 and -4 get their own messages; any other nonzero code gets the
                    // generic failure text, and edit mode stays on in all these cases.
                    case -1:
                        Toast.makeText(mContext, R.string.select_tag_update_code_1, Toast.LENGTH_LONG).show();
                        break;
                    case -4:
                        Toast.makeText(mContext, R.string.select_tag_update_code_4, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(mContext, R.string.select_tag_update_failed, Toast.LENGTH_LONG).show();
                        break;
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isFromCache) {
                // Failure only hides the loader; edit mode and the edited order stay as they are.
                LoadingView.dismiss();
            }
        });
    }

    /**
     * Builds the pipe-delimited tag string: it starts with "|" and each selected name adds the
     * name plus "|", so Work and Home give "|Work|Home|" and no selection gives "|".
     */
    private void updateTaskNotes(final Guid taskId, List<Note> notes) {
        LoadingView.show(mContext, mActivity);
        StringBuilder sb = new StringBuilder();
        sb.append("|");

        for (int i = 0; i < notes.size(); i++) {
            Note note = notes.get(i);
            if (note.isSelected) {
                sb.append(note.name);
                sb.append("|");
            }
        }

        // With no task id the string, even a lone "|", goes back to the calling screen; otherwise
        // a lone "|" is sent as an empty string, so the task ends up with no tags.
        if (Guid.isNullOrEmpty(taskId)) {
            LoadingView.dismiss();
            String noteString = sb.toString();
            returnNewTaskActivity(noteString);
        } else {
            String noteString = sb.toString();
            if(noteString.equals("|")){
                noteString = "";
            }
            updateTaskNotes(DirectoryConfiguration.getUserId(mContext), taskId, noteString);
        }
    }

    /**
     * Hands the tag string to the caller under "Notes" with RESULT_OK and closes this screen.
     */
    private void returnNewTaskActivity(String noteString) {
        Intent intent = new Intent();
        intent.putExtra("Notes", noteString);
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * Saves the tag string on the task for this user; on code 0 it copies the string into
     * userTask.notes before notifying and finishing.
     */
    private void updateTaskNotes(final Guid userId, final Guid taskId, final String notes) {
        final UpdateTaskNotes updateTaskNotes = new UpdateTaskNotes(userId, taskId, notes);
        TaskForceApplication.getTaskForceEngine().invokeAsync(updateTaskNotes, 3, true, new HttpEngineHandleStatusCallBack(
                this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isFromCache) {
                LoadingView.dismiss();
                UpdateTaskNotes.Result result = ((UpdateTaskNotes) item).getOutput();
                switch (result.code) {
                    case 0:
                        if (userTask != null) {
                            userTask.notes = notes;
                        }
                        Toast.makeText(mContext, R.string.select_tag_update_succeed, Toast.LENGTH_LONG).show();

                        // The notifications carry the userTask object, which is why its notes are
                        // updated first.
                        sendNotificationAndExit(userTask);
                        break;
                    default:
                        // On failure the screen stays open so the selection can be sent again.
                        Toast.makeText(mContext, R.string.select_tag_update_failed, Toast.LENGTH_LONG).show();
                        break;
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isFromCache) {
                LoadingView.dismiss();
            }
        });
    }

    private void sendNotificationAndExit(UserTask userTask) {
        // Posts three notifications, all carrying the same task object, then finishes.
        NotificationCenter.getInstance().postNotification(8232, userTask);
        NotificationCenter.getInstance().postNotification(8230, userTask);
        NotificationCenter.getInstance().postNotification(8235, userTask);

        finish();
    }

    private void getData() {
        LoadingView.show(mActivity, mActivity);
        GetNotes getNotes = new GetNotes(DirectoryConfiguration.getUserId(mContext));
        TaskForceApplication.getTaskForceEngine().invokeAsync(getNotes, 3, true, new HttpEngineHandleStatusCallBack(
                this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isFromCache) {
                LoadingView.dismiss();
                GetNotes.Result result = ((GetNotes) item).getOutput();

                if (result.code == 0) {
                    // The server list becomes the grid's list and the star tag is prepended
                    // locally, so index 0 is the star after every successful load;
                    // UpdateNotesAsyncTask relies on this when it removes index 0.
                    notes = (ArrayList<Note>) result.notes;
                    Note starNote = new Note();
                    starNote.name = mActivity.getString(R.string.task_star);
                    starNote.description = mActivity.getString(R.string.task_display_star);
                    notes.add(0, starNote);

                    // backupNotes is a separate list holding the same Note objects, so it restores
                    // order and membership but not changes to fields such as isSelected or
                    // position.
                    backupNotes.clear();
                    backupNotes.addAll(notes);

                    cheeseDynamicAdapter.set(notes);
                    // The adapter is attached only here, after a successful load.
                    gridView.setAdapter(cheeseDynamicAdapter);
                    cheeseDynamicAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(mContext, R.string.load_tags_failed, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isFromCache) {
                LoadingView.dismiss();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CREATE_NOTE_INTENT:
                    if (data != null) {
                        Note note = data.getParcelableExtra("Note");
                        // After the created note is appended through the adapter, the backup is
                        // retaken from notes.
                        cheeseDynamicAdapter.add(note);
                        backupNotes.clear();
                        backupNotes.addAll(notes);
                    }
                    break;
            }
        }
    }

    /**
     * Prepares the list for saving off the main thread: it numbers every note by its index and
     * drops the star entry at index 0.
     */
    private class UpdateNotesAsyncTask extends AsyncTask<List<Note>, Void, List<Note>> {
        @Override
        protected void onPreExecute() {
            LoadingView.show(mContext, mActivity);
        }

        @Override
        protected List<Note> doInBackground(List<Note>... params) {
            List<Note> notes = params[0];
            // An empty list yields null, which onPostExecute treats as nothing to save.
            if (notes.isEmpty()) {
                return null;
            }
            // The copy holds the same Note objects, so the positions set below also change the
            // notes in the grid's list.
            List<Note> tempNotes = new ArrayList<Note>();
            tempNotes.addAll(notes);
            // Numbering includes the star, so for star, A, B the notes sent are A at position 1
            // and B at position 2.
            for (int i = 0; i < tempNotes.size(); i++) {
                Note note = tempNotes.get(i);
                note.position = i;
            }
            // The first entry is the built-in star tag, which is not sent
            tempNotes.remove(0);

            return tempNotes;
        }

        @Override
        protected void onPostExecute(List<Note> result) {
            // With null no request follows to hide the loader shown in onPreExecute, so it is
            // hidden here.
            if (result == null) {
                LoadingView.dismiss();
                return;
            }
            SelectTagGridActivity.this.updateNotes(result);
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back leaves edit mode instead of closing the screen.
        if (gridView.isEditMode()) {
            gridView.stopEditMode();
            // The grid is rolled back only when this session was not saved and a backup exists, by
            // clearing the adapter and refilling it from backupNotes.
            if (!isUpdateTaskSuccessful && backupNotes != null && !backupNotes.isEmpty()) {
                cheeseDynamicAdapter.clear();
                cheeseDynamicAdapter.add(backupNotes);
            }
            manageTagsBtn.setVisibility(View.VISIBLE);
            manageTagsHintTv.setVisibility(View.GONE);
            getTitleBar().setTitleText(R.string.select_tag_action_bar_title);
            actionBarRightBtn.setText(R.string.select_tag_action_bar_left_manage);
        } else {
            super.onBackPressed();
        }
    }
}
