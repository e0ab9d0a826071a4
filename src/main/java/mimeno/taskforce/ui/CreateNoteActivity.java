/*
 * Lets the user enter a name for a new note, with a live count of remaining characters, and sends
 * it to the server as an AddNote request for the current user. On success the created Note goes
 * back to the caller under the "Note" extra with RESULT_OK, and the screen finishes. Every other
 * result code shows a toast and leaves the screen open so the user can try again.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.Note;
import com.garmedor.taskforce.httpinvokeitems.AddNote;
import com.handmark.pulltorefresh.library.internal.Utils;

public class CreateNoteActivity extends Activity {
	private Context mContext;
	private Activity mActivity;
	private EditText et;
	/**
	 * Used only for the counter text in this class; the input itself is not limited here.
	 */
	private int MAX_LENGTH = 20;
	private TextView wordCountTv;
	private Button cancelBtn;
	private Button confirmBtn;

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 mContext = this;
	 mActivity = this;
	 setContentView(R.layout.activity_create_note);
	 initView();
	 setWidgetListener();
	 }
	
	 private void initView() {
		 et = (EditText) findViewById(R.id.et);
		 wordCountTv = (TextView) findViewById(R.id.tv_word_count);
		 // The counter starts with both the remaining count and the maximum at 20.
		 String wordCount = String.format(getString(R.string.create_tag_word_count), MAX_LENGTH, MAX_LENGTH);
		 wordCountTv.setText(wordCount);
		 cancelBtn = (Button) findViewById(R.id.btn_cancel);
		 confirmBtn = (Button) findViewById(R.id.btn_confirm);
	 }
	
	 private void setWidgetListener() {
	 et.addTextChangedListener(new TextWatcher() {
	 @Override
	 public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	 @Override
	 public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	 @Override
	 public void afterTextChanged(Editable s) {
	 // Remaining is 20 minus the current text length; for example, 5 characters show 15, and more
	 // than 20 characters give a negative number.
	 String wordCountString = String.format(getString(R.string.create_tag_word_count),
	 MAX_LENGTH - s.toString().length(), MAX_LENGTH);
	 wordCountTv.setText(wordCountString);
	 }
	 });
	
	 cancelBtn.setOnClickListener(new View.OnClickListener() {
	 @Override
	 public void onClick(View v) {
	 // Rapid repeat taps are filtered out so that one tap leaves the screen only once.
	 if (!Utils.isFastDoubleClick()) {
	 onBackPressed();
	 }
	 }
	 });
	
	 confirmBtn.setOnClickListener(new View.OnClickListener() {
	 @Override
	 public void onClick(View v) {
	 if (!Utils.isFastDoubleClick()) {
	 KeyboardManager.hideKeyboard(mContext, et);
	 Editable editable = et.getText();
	 // isEmpty is true only for null or zero-length text, so a name of only spaces passes this
	 // check and is trimmed to an empty name.
	 if (TextUtils.isEmpty(editable)) {
	 Toast.makeText(mContext, R.string.create_tag_name_not_empty, Toast.LENGTH_LONG)
	 .show();
	 } else {
	 	// Position comes from the caller's intent and is 0 when absent; the note type is always 0.
	 	int position = getIntent().getIntExtra("Position", 0);
	 	Note note = new Note();
	 	note.type = 0;
	 	// The name is trimmed, while the description keeps the raw text including surrounding
	 	// spaces.
	 	note.name = editable.toString().trim();
	 	note.description = editable.toString();
	 	note.position = position;
	 	createNote(note);
	 }
	 }
	 }
	 });
	 }
	
	 private void createNote(final Note note) {
		// The loading view is shown before the request and dismissed in both the success and
		// failure callbacks.
		LoadingView.show(mContext, mActivity);
	 AddNote addNote = new AddNote(DirectoryConfiguration.getUserId(mContext), note);
	 TaskForceApplication.getTaskForceEngine().invokeAsync(addNote, 3, true,
	 new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation,
	 true) {
	
	 @Override
	 public void
	 handleStatusSuccess(
	HttpInvokeItem item,
			boolean isApiCaching) {
	 LoadingView.dismiss();
	 AddNote.Result result = ((AddNote) item).getOutput();
	 // Codes -2 to -5 each select their own message resource, 0 is success, and -1 or any other
	 // code falls through to the generic failure toast.
	 switch (result.code) {
	 case -3:
	 Toast.makeText(mContext, R.string.toast_create_tag_note_name_require, Toast.LENGTH_LONG)
	 .show();
	 break;
	 case -2:
	 Toast.makeText(
	 mContext,
	 R.string.toast_create_tag_note_name_exist,
	 Toast.LENGTH_LONG).show();
	 break;
	 case -4:
	 Toast.makeText(
	 mContext,
	 R.string.toast_create_tag_note_name_cannot_contain_special_characters,
	 Toast.LENGTH_LONG).show();
	 break;
	 case -5:
	 Toast.makeText(
	 mContext,
	 R.string.toast_create_tag_note_name_cannot_the_star_name_repetition,
	 Toast.LENGTH_LONG).show();
	 break;
	 case 0:
	 Toast.makeText(mContext, R.string.create_tag_succeed, Toast.LENGTH_LONG).show();
	 Intent intent = new Intent();
	 // The note built on this screen is sent back, not an object from the server's response.
	 intent.putExtra("Note", note);
	 setResult(RESULT_OK, intent);
	 finish();
	 break;
	 case -1:
	 default:
	 Toast.makeText(mContext, R.string.create_tag_failed, Toast.LENGTH_LONG).show();
	 break;
	 }
	 }
	
	 @Override
	 public void handleStatusFailure(
				HttpInvokeItem item,
				boolean isApiCaching) {
	 // On failure only the loading view is closed, so the screen stays open with the typed text.
	 LoadingView.dismiss();
	 }
	 });
	 }
}
