/*
 * Lets the user pick an existing talk from the local database, either to forward a message or,
 * when started with the "sharePoint" extra, to share a file. onCreate reads the mode, title and
 * file details from the intent extras, and a background task loads talks from TalkDB into the
 * adapter. In forward mode a header row opens PickFriendsActivity to create a new talk. That
 * result, or a confirmed pick, returns RESULT_OK with the caller's own intent plus the chosen
 * talk. In share mode a confirmed pick opens MessageListActivity with the file details, and its OK
 * result closes this screen through onBack.
 */
package mimeno.app.talktime;

import android.app.AlertDialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.log.Logger;
import android.common.threads.BOAsyncTask;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import mimeno.app.R;
import mimeno.app.talktime.adapter.TalkListAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;

import com.garmedor.talktime.database.TalkDB;
import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.TalkEntity;

import java.util.ArrayList;

public class PickTalkActivity extends BaseActivity
{

	private ArrayList<MessageEntity> messages;
	private ListView listView;
	private TalkListAdapter adapter;

	/**
	 * Request code for PickFriendsActivity, matched in onActivityResult to pass that activity's
	 * extras back to our caller.
	 */
	private static final int CREATE_TALK = 2000;
	/**
	 * Selects share mode, which hides the header row, changes the position mapping in the item
	 * click handler and picks the share dialog instead of the forward dialog.
	 */
	private boolean isSharePoint;
	private String shareTitle;
	private String filePath;
	private String shareFileName;

	/**
	 * Request code for MessageListActivity started by shareFile; an OK result ends this screen
	 * through onBack.
	 */
	private final int CHOOSE_SHARE_FILE_CODE	= 114;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.pick_talk_view);
		isSharePoint = getIntent().getBooleanExtra("sharePoint", false);
		filePath = getIntent().getStringExtra("filePath");
		shareTitle = getIntent().getStringExtra("ShareTitle");
		shareFileName = getIntent().getStringExtra("fileName");

		AbTitleBar mAbTitleBar = getTitleBar();
		if (!TextUtils.isEmpty(shareTitle))
		{
			mAbTitleBar.setTitleText(shareTitle);
		}
		else
		{
			mAbTitleBar.setTitleText(R.string.forward);
		}
		mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ichat_backg));

		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.pick_talk_list);

		View headerView = LayoutInflater.from(this).inflate(R.layout.pick_talk_header, null);
		// The header is only added in forward mode, so list positions are shifted by one only in
		// that mode.
		if (!isSharePoint){
			listView.addHeaderView(headerView);
		}
		headerView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(PickTalkActivity.this, PickFriendsActivity.class);
				intent.putExtra("MainColorRes", R.color.talk_time);
				intent.putExtra("IconRes", R.drawable.icon_menu_ichat);
				intent.putExtra("BackgroundRes", R.drawable.actionbar_ichat_bg);
				intent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.TALK_TIME));

				ArrayList<Guid> users = new ArrayList<Guid>();
				// The current user is passed as "withoutUsers" so the friend picker leaves them
				// out.
				users.add(TalkTimeApplication.getUserId(PickTalkActivity.this));

				intent.putExtra("withoutUsers", users);

				startActivityForResult(intent, CREATE_TALK);
			}
		});

		// Starts empty; QueryDataFromDBTask fills it once the database read finishes.
		adapter = new TalkListAdapter(this, new ArrayList<TalkEntity>(), DensityUtils.dp2px(50));
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				if (!isSharePoint){
					// With the header at position 0, the first talk arrives as position 1 and maps
					// to adapter item 0; in share mode there is no header, so the position is used
					// as is.
					showForwardConfirmDialog(adapter.getItem(position - 1));
				}else{
					showShareFileDialog(adapter.getItem(position));
				}
			}
		});

		// Started after the adapter is attached, so onPostExecute always has a list to fill unless
		// the activity was destroyed first.
		new QueryDataFromDBTask().execute();
	}

	@Override
	protected void onDestroy()
	{
		// Clearing the adapter makes a load task that finishes after destruction skip its update,
		// because onPostExecute checks for null.
		listView = null;
		adapter = null;
		setContentView(R.layout.view_null);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (resultCode == RESULT_OK && CREATE_TALK == requestCode)
		{
			// Reuses the launching intent so the caller gets its own extras back, merged with
			// those returned by PickFriendsActivity.
			Intent intent = getIntent();
			intent.putExtras(data.getExtras());
			setResult(RESULT_OK, intent);
			finish();
		}else if (requestCode == CHOOSE_SHARE_FILE_CODE && resultCode == RESULT_OK){
			// The share went through, so report success to our caller without extra data.
			onBack();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	class QueryDataFromDBTask extends BOAsyncTask<Void, Void, Void>
	{
		/**
		 * If getTalks throws, this initial empty list stays in place; if it returns null,
		 * onPostExecute skips the update.
		 */
		ArrayList<TalkEntity> _list = new ArrayList<TalkEntity>();

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				_list = TalkDB.getTalks(PickTalkActivity.this);
			}
			catch (Exception e)
			{
				Logger.error("PickTalkActivity", "Failed to get talks from DB", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (adapter != null && _list != null)
			{
				adapter.setData(_list);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Cancel only dismisses the dialog; the transpond button hands the talk to forwardMessage.
	 */
	private void showForwardConfirmDialog(final TalkEntity talkEntity){
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.dialog_title);
		alertDialog.setMessage(getResources().getString(R.string.confirm_to_send_in_this_group));
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_cancel),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_transpond),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						forwardMessage(talkEntity);
					}
				});
		alertDialog.show();
	}

	/**
	 * Same pattern as the forward dialog, but confirming calls shareFile.
	 */
	private void showShareFileDialog(final TalkEntity talkEntity){
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.dialog_title);
		alertDialog.setMessage(getResources().getString(R.string.confirm_to_share_file_this_group));
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_cancel),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_share),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						shareFile(talkEntity);
					}
				});
		alertDialog.show();
	}

	/**
	 * Puts the talk's Id under "talkId" on the launching intent and returns it as the result, so
	 * the caller decides where the message goes.
	 */
	private void forwardMessage(TalkEntity talkEntity){
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("talkId", talkEntity.Id);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Passes the talk's id and name and the file path and name received in onCreate to
	 * MessageListActivity, then waits for its result under CHOOSE_SHARE_FILE_CODE.
	 */
	private void shareFile(TalkEntity talkEntity){
		Intent intent = new Intent(PickTalkActivity.this, MessageListActivity.class);
		intent.putExtra("ShareToActivity",false);
		intent.putExtra("talkId", talkEntity.Id);
		intent.putExtra("talkName", talkEntity.Name);
		intent.putExtra("Moss", true);
		intent.putExtra("filePath",filePath);
		intent.putExtra("shareFileName", shareFileName);
		startActivityForResult(intent,CHOOSE_SHARE_FILE_CODE);
	}

	public void onBack(){
		setResult(RESULT_OK);
		finish();
	}
}
