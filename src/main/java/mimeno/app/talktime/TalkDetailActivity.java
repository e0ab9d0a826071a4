/*
 * Shows and edits the settings of one chat talk, identified by the Guid passed in the "talkId"
 * intent extra. State is read from TalkDB and TalkParticipantDB, and is read again on resume and
 * whenever notification 527 fires; the participant grid, the group-only rows and the switch images
 * are rebuilt from those tables. Pinning, notification muting, adding members and removing members
 * go through the talk-time HttpEngine asynchronously. Their success callbacks write the server
 * result back to the local tables, post notifications for other screens, and re-render. onDestroy
 * nulls the view fields, and the network callbacks test some of those fields for null before
 * touching views.
 */
package mimeno.app.talktime;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.app.talktime.action.SendMessage;
import mimeno.app.talktime.adapter.ParticipantAdapter;
import mimeno.app.talktime.callbacks.OnGettingTalk;
import mimeno.app.talktime.widget.ExGridView;
import mimeno.common.ModuleApplication;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.AtPickUserActivity;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.talktime.database.MessageDB;
import com.garmedor.talktime.database.TalkDB;
import com.garmedor.talktime.database.TalkParticipantDB;
import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.entity.TalkParticipantEntity;
import com.garmedor.talktime.entity.TalkParticipantRole;
import com.garmedor.talktime.entity.TalkType;
import com.garmedor.talktime.invokeitems.talk.AddParticipants;
import com.garmedor.talktime.invokeitems.talk.GetTalk;
import com.garmedor.talktime.invokeitems.talk.RemoveParticipants;
import com.garmedor.talktime.invokeitems.talk.UpdateUserTalk;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * 会话详情页，通过 talkId 进入该Activity
 */
public class TalkDetailActivity extends BaseActivity  implements OnClickListener{

	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell the
	 * add-member picker, the new-group picker and the remove-member picker apart.
	 */
	private static final int ADD_PARTICIPANT = 10000;
	private static final int NEW_GROUP_TALK = 10001;
	private final int AT_PICK_ACTIVITY_CODE = 10002;

	/**
	 * Key for every database, preference and server call on this screen. It is read once from the
	 * intent in getIntentData and never reassigned.
	 */
	private Guid talkId;
	
	private ImageView toTopSwitch,needNotificationSwitch,showGroupMemberNickName;
	private View talkGroupName,clearMessage;
	private ExGridView _participants;
	private LinearLayout talkGroupLl,talkToTopLl,talkAttachments;
	private TextView talkGroupNameText,talkAllMemberPromptTv;
	private ParticipantAdapter adapter;
	/**
	 * Set only after a confirmed message clear. The logo click and the back key then return
	 * RESULT_OK, so the caller can tell that the history was wiped.
	 */
	private boolean isCleanData;
	
	private LinearLayout mLinearLayoutTalkAllMembers;

	//----------------- Property
	private TalkEntity talkEntity;
	
	private Button removeMyself;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps below depend on their order: views must be found before initData and
		// setListener use them, and talkId must be read before any database lookup.
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_talk_detail);
		
		initActionBar();
		
		getIntentData();
		
		initView();
		
		initData();
		
		setListener();
		
		// A null argument makes renderGridView load participants from TalkParticipantDB.
		renderGridView(null);
		
		// The observer is registered last so that a refresh can only run once every view field is
		// set; onDestroy removes it again.
		addNotifications();
	}

	private void addNotifications() {
		// Pairs with removeNotifications; both must use the same id and the same observer
		// instance, or the observer stays registered after the activity is destroyed.
		NotificationCenter.getInstance().addObserver(527 , observerRefreshTalkDetail);
	}
	
	private void removeNotifications() {
		NotificationCenter.getInstance().removeObserver(527 , observerRefreshTalkDetail);
	}

	private void initActionBar(){
		AbTitleBar mAbTitleBar = getTitleBar();
		mAbTitleBar.setTitleText(R.string.talk_detail_title);
		mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ichat_backg));
		mAbTitleBar.getLogoView().setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Mirrors the back-key handling in onKeyDown, so leaving by the logo or by the
				// back key reports the same result.
				if(isCleanData) {
					setResult(Activity.RESULT_OK);
				}
				finish();
				
			}});
	}
	
	private void getIntentData(){
		// The cast assumes the extra was put as a Guid; if it is absent, talkId stays null and
		// every later lookup receives null.
		talkId = (Guid) getIntent().getSerializableExtra("talkId");
	}
	
	private void initView(){
		_participants = (ExGridView) findViewById(R.id.participants);
		talkGroupName = findViewById(R.id.talk_group_name);
		talkGroupLl = (LinearLayout) findViewById(R.id.talk_group_ll);
		talkToTopLl = (LinearLayout) findViewById(R.id.to_top_ll);
		talkGroupNameText = (TextView) findViewById(R.id.talk_group_name_text);
		clearMessage = findViewById(R.id.clear_messages);
		removeMyself = (Button) findViewById(R.id.remove_myself);
		LinearLayout removeDeleteMode = (LinearLayout)findViewById(R.id.remove_delete_mode);
		// Makes the delete-mode container take clicks and focus itself, so taps on its empty area
		// are consumed there.
		removeDeleteMode.setClickable(true);
		removeDeleteMode.setFocusable(true);
		removeDeleteMode.setEnabled(true);
		
		toTopSwitch = (ImageView) findViewById(R.id.toTopSwitch);

		needNotificationSwitch = (ImageView) findViewById(R.id.needNotificationSwitch);

		showGroupMemberNickName = (ImageView) findViewById(R.id.showGroupMemberNickName);
		talkAttachments = (LinearLayout) findViewById(R.id.talk_group_media);
		
		mLinearLayoutTalkAllMembers = (LinearLayout)findViewById(R.id.talk_all_member);
		
		talkAllMemberPromptTv = (TextView)findViewById(R.id.talk_all_member_prompt);
	}

	/**
	 * 拦截按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With isCleanData set, the key is consumed after setting RESULT_OK. Otherwise finish() is
		// called and the key still reaches super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isCleanData) {
				setResult(Activity.RESULT_OK);
				finish();
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void initData(){
		// A missing talk leaves the group rows, the title text and the member count as the layout
		// defines them; only the nickname switch is still set below.
		talkEntity = TalkDB.getTalk(this,talkId);
		if (talkEntity != null){
			talkGroupLl.setVisibility(talkEntity.Type.equals(TalkType.Group)?View.VISIBLE:View.GONE);
			talkToTopLl.setVisibility(talkEntity.Type.equals(TalkType.Group)?View.VISIBLE:View.GONE);
			removeMyself.setVisibility(talkEntity.Type.equals(TalkType.Group)?View.VISIBLE:View.GONE);
			setNavigationBarTitle(talkEntity);
			
			// A null participant list counts as zero, so three members give the prompt text
			// followed by "(3)".
			int participantCount = talkEntity.Participants == null ? 0 : talkEntity.Participants.size();
			String allMemberPromptStr = getString(R.string.talk_all_memeber_prompt) + "(" + participantCount + ")";
			talkAllMemberPromptTv.setText(allMemberPromptStr);
		}
		
		// The nickname preference is stored per talk in DirectoryConfiguration and is toggled
		// locally only, with no server call.
		boolean isShow = DirectoryConfiguration.isShowGroupMemberNickName(this, talkId);
		if(isShow) {
			showGroupMemberNickName.setImageResource(R.drawable.switch_open_bg_new);
		} else {
			showGroupMemberNickName.setImageResource(R.drawable.switch_close_bg_new);
		}
	}
	
	private void setListener(){
		// Touches outside the grid items are routed to onTouchInvalidPositionListener, which is
		// what ends the member delete mode.
		_participants.setOnTouchInvalidPositionListener(onTouchInvalidPositionListener);
		talkGroupName.setOnClickListener(this);
		toTopSwitch.setOnClickListener(this);
		needNotificationSwitch.setOnClickListener(this);
		showGroupMemberNickName.setOnClickListener(this);
		clearMessage.setOnClickListener(this);
		_participants.setOnItemClickListener(participantsItemClickListener);
		removeMyself.setOnClickListener(this);
		talkAttachments.setOnClickListener(responseToMultimediaItem);
		mLinearLayoutTalkAllMembers.setOnClickListener(this);
	}
	
	/**
	 * Called by ExGridView when a touch hits no item. It turns off delete mode if the adapter is
	 * in it, and returns false so the touch is not reported as handled.
	 */
	ExGridView.OnTouchInvalidPositionListener onTouchInvalidPositionListener = new ExGridView.OnTouchInvalidPositionListener() {
		
		@Override
		public boolean onTouchInvalidPosition(int action) {
			if(adapter != null && adapter.isDeleteMode()){
				adapter.setDeleteMode(false);
			}
			return false;
		}
	};

	
	/**
	 * Dispatches grid taps by adapter item type: a member opens the user detail, the add tile
	 * opens the friend picker, and the remove tile opens a multi-select picker.
	 */
	AdapterView.OnItemClickListener participantsItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			ParticipantAdapter.ParticipantAdapterItem participantAdapterItem = adapter.getItem(position);
			TalkParticipantEntity participantEntity = participantAdapterItem.talkParticipantEntity;
			// Compares with == against the TalkType constant, while elsewhere equals is used; both
			// agree for enum constants.
			boolean isGroup = talkEntity.Type == TalkType.Group;
			
			// Adapter item types: NORMAL is a member, ADD is the add tile, and anything else is the
			// remove tile, which opens a multi-select picker.
			if(participantAdapterItem.type == ParticipantAdapter.ParticipantAdapterItem.NORMAL){//点击成员，进入成员详情
				// Members without a usable user id are ignored instead of opening an empty detail
				// page.
				if(participantEntity == null || Guid.isNullOrEmpty(participantEntity.UserId)){
					return;
				}
				Intent intent = CollaborationIntentCenter.createUserDetailIntent(TalkDetailActivity.this, participantEntity.UserId);
				startActivity(intent);
			}else if(participantAdapterItem.type == ParticipantAdapter.ParticipantAdapterItem.ADD) {//加号
				// Both branches use the same picker intent; only the request code differs, and
				// onActivityResult decides from it whether to add members or to build a new group.
				if(isGroup){//群列表
					//在群列表中，单击添加联系人，跳到PickFriendsActivity中
					startActivityForResult(createPickUserIntent(talkEntity.Participants), ADD_PARTICIPANT);
				} else {
					//单聊列表，单击添加联系人，则创建新群
					startActivityForResult(createPickUserIntent(talkEntity.Participants), NEW_GROUP_TALK);
				}
			} else {
				// The picker loads the talk's members from the TalkId extra and returns the chosen
				// users under "Users", which onActivityResult hands to removeFriend.
				Intent intent = new Intent(TalkDetailActivity.this, AtPickUserActivity.class);
				intent.putExtra("TalkId", talkId);
				intent.putExtra("CheckType", AtPickUserActivity.CheckType.MULITI);
				intent.putExtra("TitleName", getString(R.string.talk_remove_memeber_prompt));
				intent.putExtra("AtFromModule", PickFriendsType.toInt(PickFriendsType.TALK_TIME));
				intent.putExtra("MainColorResourceId", R.color.talk_time);
				startActivityForResult(intent,AT_PICK_ACTIVITY_CODE);
			}
		}
	};
	
	@Override 
	public void onClick(View v)
	{
		// Each case handles one view registered in setListener. Views without a case fall to
		// default and do nothing.
		switch(v.getId()){
		
		case R.id.talk_all_member:
			responseToAllMemberRl();
			break;
		
		case R.id.talk_group_name://跳到群名称
			Intent intent =  new Intent(this,UpdateNickNameActivity.class);
			intent.putExtra("talkId", talkId);
			startActivity(intent);
			break;
		case R.id.toTopSwitch:
			// The switch is disabled before the request, so repeated taps cannot send overlapping
			// toggles. Every path in responseToTopSwitchImage turns it back on.
			toTopSwitch.setClickable(false);
			responseToTopSwitchImage();
			break;
		// Same guard as the pin switch; updateNeedNotification re-enables the switch on success,
		// on failure and when no engine is available.
		case R.id.needNotificationSwitch:
			needNotificationSwitch.setClickable(false);
			updateNeedNotification();
			break;
			
		case R.id.showGroupMemberNickName:
			responseToShowGroupMemberNickNameImage();
			break;
		case R.id.clear_messages:
			responseToClearMessage();
			break;
		case R.id.remove_myself:
			responseToRemoveMyselfBtn();
			break;
		default:
			break;		
		}
	}
	
	// Response to top switch image
	private void responseToTopSwitchImage() {
		// Reads the current pinned state from the database and asks the server for the opposite,
		// so each tap flips the state once.
		boolean isToTop = TalkDB.getIsTop(this, talkId);
		
		UpdateUserTalk updateTalk = new UpdateUserTalk(DirectoryConfiguration.getUserId(this), talkId, UpdateUserTalk.TalkStatusType.IsPinned, !isToTop);
		HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
		if (httpEngine != null) {
			LoadingView.show(this, this);
			// Shows a blocking loading view that both callbacks dismiss, so the user cannot start
			// another change while the request runs.
			httpEngine.invokeAsync(updateTalk, 3,
					true, new HttpEngineCallback() {
						@Override
						public void handleSuccess(HttpInvokeItem item,
								boolean isCache) {
							LoadingView.dismiss();
							
							UpdateUserTalk.Result result = ((UpdateUserTalk) item).getOutput();
							if (result.code == 0) {
								// The server returns the pin time as text. It is parsed with a
								// millisecond pattern, and a result that cannot be parsed counts
								// as a failed edit.
								Date pinnedDate = DateTimeUtility.covertStringToDate(result.PinnedTime, "yyyy-MM-dd HH:mm:ss.SSS");
								if (pinnedDate != null) {
									TalkDB.updatePinnedTime(TalkDetailActivity.this, talkId, result.PinnedTime);
									if (toTopSwitch == null) {
										// The screen is gone; only the stored state is updated.
									} else if (pinnedDate.after(new Date(100,1,1,0,0,0))) {
										toTopSwitch.setImageResource(R.drawable.switch_open_bg_new);
									}else {
										toTopSwitch.setImageResource(R.drawable.switch_close_bg_new);
									}
									// Posted after both the stored pin time and the switch image
									// are updated, so observers of 521 read the new value.
									NotificationCenter.getInstance().postNotification(521, "");
								}else{
									Toast.makeText(TalkDetailActivity.this, R.string.edit_failed, Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(TalkDetailActivity.this, R.string.edit_failed, Toast.LENGTH_SHORT).show();
							}
							// toTopSwitch is null after onDestroy, so these checks keep a late
							// response from touching a destroyed view.
							if (toTopSwitch != null)
								toTopSwitch.setClickable(true);
						}

						@Override
						public void handleFailure(HttpInvokeItem item,
								boolean isCache) {
							LoadingView.dismiss();
							if (toTopSwitch != null)
								toTopSwitch.setClickable(true);
							Toast.makeText(TalkDetailActivity.this,
									R.string.network_disable, Toast.LENGTH_SHORT)
									.show();
						}
					});
		}else{
			// No engine means no request and no loading view; the switch is re-enabled at once so
			// the user can try again.
			toTopSwitch.setClickable(true);
			Toast.makeText(TalkDetailActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Writes the inverted preference and then sets the matching image, so the image always follows
	 * the stored value.
	 */
	private void responseToShowGroupMemberNickNameImage(){
		boolean isShow = DirectoryConfiguration.isShowGroupMemberNickName(this, talkId);
		if(!isShow) {
			DirectoryConfiguration.setShowGroupMemberNickName(this, talkId, true);
			showGroupMemberNickName.setImageResource(R.drawable.switch_open_bg_new);
		} else {
			DirectoryConfiguration.setShowGroupMemberNickName(this, talkId, false);
			showGroupMemberNickName.setImageResource(R.drawable.switch_close_bg_new);
		}
		
	}
	
	/**
	 * Asks for confirmation before wiping; the cancel button only dismisses the dialog and leaves
	 * isCleanData unchanged.
	 */
	private void responseToClearMessage()
	{
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.dialog_title);
        alertDialog.setMessage(getResources().getString(R.string.delete_messages_log_in_talk));
        
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_clear), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes the talk's messages first, so the unread total computed below no longer
				// includes them.
				MessageDB.deleteTalkMessage(TalkDetailActivity.this, talkId);
				
				// Posts the recomputed total unread count under 5191 so other screens can update
				// their badges.
				NotificationCenter.getInstance().postNotification(
						5191,
						TalkDB.getAllUnreadMessageNumber(CollaborationHeart
								.getAppContext()));
				ModuleApplication.clearTalkTimeNotification(CollaborationHeart
						.getAppContext());
				
				// Attachments for the talk live in their own directory and are deleted as a whole.
				// An IOException is only printed, and the clear is still reported as done.
				String path = AttachmentDirectory.getTalkTimeAttachmentDir(talkId);
				try {
					StorageUtility.deleteFileOrDirectory(path);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Set only after the deletions, so the caller sees RESULT_OK only once data was
				// actually removed.
				isCleanData = true;
				Toast.makeText(TalkDetailActivity.this, R.string.clear_message_completed, Toast.LENGTH_SHORT).show();
			}
		});
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});
        alertDialog.show();
	}

	/**
	 * Follows the pin toggle: read the stored flag, request its negation, and store the new state
	 * only when the server returns code 0.
	 */
	private void updateNeedNotification(){
		boolean isNeedNotification = TalkDB.getIsNeedNotification(this, talkId);
		// The captured isNeedNotification is the state before the change, and the callback below
		// branches on it to know which way the flag moved.
		UpdateUserTalk updateTalk = new UpdateUserTalk(DirectoryConfiguration.getUserId(this), talkId,UpdateUserTalk.TalkStatusType.NeedNotification, !isNeedNotification);
		HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
		if (httpEngine != null) {
			LoadingView.show(this, this);
			httpEngine.invokeAsync(updateTalk, 3,
					true, new HttpEngineCallback() {
						@Override
						public void handleSuccess(HttpInvokeItem item,
								boolean isCache) {
							LoadingView.dismiss();
							HttpInvokeItem.HttpInvokeItemStandardOutput result = (HttpInvokeItem.HttpInvokeItemStandardOutput) item.getResultObject();
							if (result.code == 0) {
								// The image mapping is inverted: the open image means
								// notifications are off. For example, a talk that needed
								// notification is cancelled and the switch shows open. refresh
								// uses the same mapping.
								if (isNeedNotification) {
									TalkDB.cancelNeedNotification(TalkDetailActivity.this, talkId);
									if (needNotificationSwitch != null)
										needNotificationSwitch.setImageResource(R.drawable.switch_open_bg_new);
								}else{
									TalkDB.needNotification(TalkDetailActivity.this,talkId);
									if (needNotificationSwitch != null)
										needNotificationSwitch.setImageResource(R.drawable.switch_close_bg_new);
								}
								// 521 and 5191 are both posted, because muting changes the list
								// view and the unread total computed from TalkDB.
								NotificationCenter.getInstance().postNotification(521, "");
								NotificationCenter.getInstance().postNotification(5191,
										TalkDB.getAllUnreadMessageNumber(TalkDetailActivity.this));
							} else {
								Toast.makeText(TalkDetailActivity.this, R.string.edit_failed, Toast.LENGTH_SHORT).show();
							}
							// Re-enabled whatever the result code, so a rejected change leaves the
							// switch usable again.
							if (needNotificationSwitch != null)
								needNotificationSwitch.setClickable(true);
						}

						@Override
						public void handleFailure(HttpInvokeItem item,
								boolean isCache) {
							LoadingView.dismiss();
							if (needNotificationSwitch != null)
								needNotificationSwitch.setClickable(true);
							Toast.makeText(TalkDetailActivity.this,
									R.string.network_disable, Toast.LENGTH_SHORT)
									.show();
						}
					});
		}else{
			needNotificationSwitch.setClickable(true);
			Toast.makeText(TalkDetailActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDestroy() {
		
		// Removing the observer first stops a queued 527 notification from calling refresh on
		// views that are about to be nulled.
		removeNotifications();
		
		// Nulling these fields is the signal the asynchronous callbacks check; a response that
		// arrives later finds null views and skips its UI work.
		toTopSwitch = null;
		needNotificationSwitch = null;
		talkGroupName = null;
		talkGroupNameText = null;
		_participants = null;
		removeMyself = null;
		adapter = null;
		// Replaces the layout with an empty one, so the old view tree is no longer attached to the
		// window.
		setContentView(R.layout.view_null);
	    
		super.onDestroy();
	}

	/**
	 * Builds the friend picker intent: the current user goes in "withoutUsers" so they cannot be
	 * picked, and every other participant goes in "selectedUsers" as pre-selected.
	 */
	private Intent createPickUserIntent(ArrayList<TalkParticipantEntity> talkParticipantEntities) {
		Guid me = TalkTimeApplication.getUserId(this);
		ArrayList<Guid> users = new ArrayList<>();

		ArrayList<Guid> selectedUsers = new ArrayList<>();
		// The loop reads UserId from each entity; a participant list with a null entry would throw
		// here.
		for (TalkParticipantEntity talkParticipantEntity : talkParticipantEntities) {
			if(!me.equals(talkParticipantEntity.UserId))//排除自己
				selectedUsers.add(talkParticipantEntity.UserId);
		}
		
		Intent intent = new Intent(this, PickFriendsActivity.class);
		intent.putExtra("IconRes", R.drawable.icon_menu_ichat);
		intent.putExtra("BackgroundRes", R.drawable.actionbar_ichat_bg);
		intent.putExtra("MainColorRes", R.color.talk_time);
		intent.putExtra("title", getResources().getString(R.string.add_contacts));
		// Added after the loop, so the excluded list holds exactly the current user.
		users.add(me);
		intent.putExtra("withoutUsers", users);
		intent.putExtra("selectedUsers",selectedUsers);
		
		// These flags and the PickType are read by PickFriendsActivity, which defines their
		// meaning.
		intent.putExtra("justAddEnable", true);
		intent.putExtra("Merge", false);
		intent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.TALK_TIME));
		
		return intent;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null grid means onDestroy has already run, so results are
		// ignored after destruction. super.onActivityResult only runs on this branch.
		if (resultCode == Activity.RESULT_OK && _participants!=null) {
			if (requestCode == ADD_PARTICIPANT) {
				ArrayList<DirectoryUser> users = (ArrayList<DirectoryUser>) data
						.getSerializableExtra("users");
				changeTalkParticipants(users, talkId);
			} else if (requestCode == NEW_GROUP_TALK) {
				// The loading view stays up until createTalk reports back on the UI thread,
				// through either callback.
				LoadingView.show(this, this, R.string.dealing);

				// The new group's list is built in three parts: the newly picked users, the
				// existing members other than the current user, and the current user last as
				// creator. Picking C and D in a one-to-one talk with B gives C, D, B, then the
				// creator.
				ArrayList<TalkParticipantEntity> participantEntities = new ArrayList<>();
				ArrayList<DirectoryUser> users = (ArrayList<DirectoryUser>) data.getSerializableExtra("users");
				for (DirectoryUser user : users) {
					TalkParticipantEntity participantEntity = new TalkParticipantEntity();
					participantEntity.UserId = user.id;
					participantEntity.Role = TalkParticipantRole.Attendee;
					participantEntities.add(participantEntity);
				}
				// 合并单聊为群聊
				for (TalkParticipantEntity talkParticipantEntity : talkEntity.Participants) {
					if(!talkParticipantEntity.UserId.equals(TalkTimeApplication.getUserId(this))){
						talkParticipantEntity.Role = TalkParticipantRole.Attendee;
						participantEntities.add(talkParticipantEntity);
					}
				}
				TalkParticipantEntity participantEntity = new TalkParticipantEntity();
				participantEntity.UserId = TalkTimeApplication.getUserId(this);
				participantEntity.Role = TalkParticipantRole.Creator;
				participantEntities.add(participantEntity);
				// The callbacks may arrive off the main thread, so each wraps its UI work in
				// runOnUiThread.
				SendMessage.createTalk(this, null, participantEntities, new OnGettingTalk() {
					@Override
					public void onTalkGot(final Guid talkId) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// On success this screen is replaced by the message list of the
								// new talk, and the new id is recorded as the chat the user is
								// staying on.
								Intent intent = new Intent(TalkDetailActivity.this, MessageListActivity.class);
								intent.putExtra("talkId", talkId);
								startActivity(intent);
								finish();
								
								LoadingView.dismiss();
								
								LoginConfiguration.setActivityStayAtChatListId(TalkDetailActivity.this, talkId);
							}
						});
					}
					
					@Override
					public void onGettingTalkFailed() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(TalkDetailActivity.this, R.string.failed_create_group_talk, Toast.LENGTH_SHORT).show();
								LoadingView.dismiss();
							}
						});
					}
				});
			}else if(requestCode == AT_PICK_ACTIVITY_CODE){
				// The remove picker returns its selection under "Users", not the "users" key used
				// by the friend picker; a null or empty result does nothing.
				ArrayList<DirectoryUser> users = (ArrayList<DirectoryUser>) data.getSerializableExtra("Users");
				if(users != null && !users.isEmpty()){
					try {
						removeFriend(users);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		// refresh runs on every resume, so changes made on screens opened from here, such as a
		// renamed group, appear on return.
		refresh();
		super.onResume();
	}
	
	/**
	 * Adds picked users to the talk. Users who are already members are filtered out first, the
	 * rest are sent in one AddParticipants request, and on success the local tables are rewritten.
	 */
	private void changeTalkParticipants(final ArrayList<DirectoryUser> users, final Guid talkId){

		// Disabled during the request and re-enabled in both callbacks when the view still exists.
		removeMyself.setEnabled(false);
		final ArrayList<TalkParticipantEntity> talkParticipantEntities = new ArrayList<>();
		// The list is loaded fresh from the database. It is captured by the callback and later
		// extended with the new members, so it becomes the talk's new participant list.
		final ArrayList<TalkParticipantEntity> participantEntities = TalkDB.getTalk(this,talkId).Participants; 
		
		for (DirectoryUser user : users) {
			TalkParticipantEntity talkParticipantEntity = new TalkParticipantEntity();
			talkParticipantEntity.TalkId = talkId;
			talkParticipantEntity.UserId = user.id;
			talkParticipantEntity.Role = TalkParticipantRole.Attendee;
			//check if it is exist.
			boolean inList = false;
			// Linear scan for membership. With members A and B and picks B and C, only C is added
			// to talkParticipantEntities.
			for (TalkParticipantEntity participantEntity : participantEntities) {
				if(participantEntity.UserId.equals(user.id)){
					inList = true;
				}
			}
			
			//It isn't exist.
			if(!inList){
				// Only non-members reach the request; if every pick is already a member, the
				// request is sent with an empty list.
				talkParticipantEntities.add(talkParticipantEntity);
			}
		}
		
		// No null check on the engine here, unlike the toggle methods; getTalkTimeEngine is called
		// directly below.
		LoadingView.show(this, this, R.string.dealing);
		
		AddParticipants item = new AddParticipants(talkId, talkParticipantEntities); 
		TalkTimeApplication.getTalkTimeEngine().invokeAsync(item,
				3, true, new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem item, boolean isCache) {
						LoadingView.dismiss();
						// A null removeMyself or grid means onDestroy has run, so the result is
						// dropped without updating the tables.
						if(removeMyself == null || _participants == null ){
							return;
						}
						removeMyself.setEnabled(true);
						
						AddParticipants.Result result = ((AddParticipants) item).getOutput();

						if(result.code == 0){
							// The new members are appended to the database copy, and that list
							// replaces the in-memory talk's participants, so the count, title and
							// grid read the combined list.
							participantEntities.addAll(talkParticipantEntities);
							talkEntity.Participants = participantEntities;
							
							int participantCount = talkEntity.Participants == null ? 0 : talkEntity.Participants.size();
							String allMemberPromptStr = getString(R.string.talk_all_memeber_prompt) + "(" + participantCount + ")";
							talkAllMemberPromptTv.setText(allMemberPromptStr);
							
							setNavigationBarTitle(talkEntity);
							
							TalkDB.updateOrInsertTalk(TalkDetailActivity.this, talkEntity);
							
							// Participants are rewritten by deleting every row for the talk and
							// inserting the current list, so rows for members that left do not
							// linger.
							TalkParticipantDB.delete(TalkDetailActivity.this,talkEntity.Id);
							
							TalkParticipantDB.insertOrUpdateTalkParticipants(
									TalkDetailActivity.this,
									talkEntity.Participants);

							Toast.makeText(TalkDetailActivity.this,
									R.string.add_participant_succeed,
									Toast.LENGTH_SHORT).show();
							
							renderGridView(talkEntity.Participants);
							// Called after renderGridView, so it acts on the new adapter that
							// renderGridView just created.
							adapter.setDeleteMode(false);
							removeMyself.setEnabled(true);
						}else{
							Toast.makeText(TalkDetailActivity.this, R.string.failed_to_update_participants, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void handleFailure(HttpInvokeItem item,
							boolean isCache) {
						// Failures flagged as cache failures are ignored, which leaves the loading
						// view and the disabled button for the network attempt's callback.
						if(isCache)
							return;
						
						if(removeMyself != null)
							removeMyself.setEnabled(true);
						LoadingView.dismiss();
						Toast.makeText(TalkDetailActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	/**
	 * Removes a single user, which is the current user when leaving a group. The request carries
	 * the matching participant, or an empty list when the user is not a member.
	 */
	private void removeFriend(final Guid userId) throws ParseException{

		ArrayList<TalkParticipantEntity> participants = new ArrayList<>();
		final TalkEntity talkEntity = TalkDB.getTalk(TalkDetailActivity.this, talkId);
		// Loops over the talkEntity loaded just above, a local that shadows the field, so it reads
		// the latest database copy.
		for (TalkParticipantEntity participantEntity : talkEntity.Participants) {
			if(participantEntity.UserId.equals(userId)){
				participants.add(participantEntity);
				break;
			}
		}
		
		LoadingView.show(this, this, R.string.dealing);
        RemoveParticipants item = new RemoveParticipants(talkId, participants);
        HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
        // Without an engine only a failure toast is shown, and no request is made.
        if (httpEngine == null) {
            Toast.makeText(this, R.string.remove_participant_failed, Toast.LENGTH_LONG).show();
        }else{
			httpEngine.invokeAsync(item, 3, true,
					new HttpEngineCallback() {

						@Override
						public void handleSuccess(HttpInvokeItem item, boolean isCache) {
							LoadingView.dismiss();
							// Returns when the screen is already destroyed; the server change
							// stands, but the local tables are not updated here.
							if(removeMyself == null || adapter == null){
								return;
							}
							
							RemoveParticipants.Result result = ((RemoveParticipants) item).getOutput();

							if (result.code == 0) {
								
								// When the removed user is the current user, the talk and its
								// participants are deleted locally, observers of 521 are notified,
								// and the screen closes instead of re-rendering.
								if(userId.equals(DirectoryConfiguration.getUserId(TalkDetailActivity.this))){//自己退群
									LoadingView.dismiss();
									TalkDB.delete(TalkDetailActivity.this, talkId);
									TalkParticipantDB.delete(TalkDetailActivity.this, talkId);
									
									NotificationCenter.getInstance().postNotification(521,"");
					                finish();
					                return;
					            }
								
								// Removes only the first entry with the user id, matching how the
								// request list was built.
								Iterator iterator = talkEntity.Participants.iterator();
								while(iterator.hasNext()){
									TalkParticipantEntity itemTalkParticipantEntity = (TalkParticipantEntity) iterator.next();
									if(itemTalkParticipantEntity.UserId.equals(userId)){
										iterator.remove();
										break;
									}
								}
								
								setNavigationBarTitle(talkEntity);
								
								TalkDB.updateOrInsertTalk(TalkDetailActivity.this,
										talkEntity);
								TalkParticipantDB.delete(TalkDetailActivity.this,
										talkEntity.Id);
								TalkParticipantDB.insertOrUpdateTalkParticipants(
										TalkDetailActivity.this, talkEntity.Participants);
								
								Toast.makeText(TalkDetailActivity.this,
										R.string.removed_participant_succeed,
										Toast.LENGTH_LONG).show();
								renderGridView(talkEntity.Participants);
								// Delete mode is switched on again after the render, so the member
								// tiles return in the state the removal began from.
								adapter.setDeleteMode(true);
								removeMyself.setEnabled(true);
							} else if(result.code == -50){
								Toast.makeText(TalkDetailActivity.this,
										R.string.not_your_friend, Toast.LENGTH_LONG)
										.show();
							}else if(result.code == -60){
								Toast.makeText(TalkDetailActivity.this,
										R.string.can_not_update_participant,
										Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(TalkDetailActivity.this,
										R.string.remove_participant_failed,
										Toast.LENGTH_LONG).show();
							}
						}
	
						@Override
						public void handleFailure(HttpInvokeItem item, boolean isCache) {
							LoadingView.dismiss();
							Toast.makeText(TalkDetailActivity.this,
									R.string.network_disable,
									Toast.LENGTH_LONG).show();
						}
					});
        }
	}
	
	/**
	 * Multi-user form of removeFriend, used by the remove picker. Each picked user is matched
	 * against the current members, and users not found are left out of the request.
	 */
	private void removeFriend(final ArrayList<DirectoryUser> users) throws ParseException{

		ArrayList<TalkParticipantEntity> participants = new ArrayList<>();
		final TalkEntity talkEntity = TalkDB.getTalk(TalkDetailActivity.this, talkId);
		// For each picked user the inner loop stops at the first match, so at most one entity is
		// added per pick.
		for (DirectoryUser userItem : users) {
			Guid userId = userItem.id;
			for (TalkParticipantEntity participantEntity : talkEntity.Participants) {
				if(participantEntity.UserId.equals(userId)){
					participants.add(participantEntity);
					break;
				}
			}
		}
		
		LoadingView.show(this, this, R.string.dealing);
        RemoveParticipants item = new RemoveParticipants(talkId, participants);
        HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
        if (httpEngine == null) {
            Toast.makeText(this, R.string.remove_participant_failed, Toast.LENGTH_LONG).show();
        }else{
			httpEngine.invokeAsync(item, 3, true,
					new HttpEngineCallback() {

						@Override
						public void handleSuccess(HttpInvokeItem item, boolean isCache) {
							LoadingView.dismiss();
							if(removeMyself == null || adapter == null){
								return;
							}
							
							RemoveParticipants.Result result = ((RemoveParticipants) item).getOutput();

							if (result.code == 0) {
								// Removes each picked user from the local copy using the same
								// first-match rule used to build the request.
								for (DirectoryUser userItem : users) {
									Iterator iterator = talkEntity.Participants.iterator();
									Guid userId = userItem.id;
									while(iterator.hasNext()){
										TalkParticipantEntity itemTalkParticipantEntity = (TalkParticipantEntity) iterator.next();
										if(itemTalkParticipantEntity.UserId.equals(userId)){
											iterator.remove();
											break;
										}
									}
								}
								
								setNavigationBarTitle(talkEntity);
								
								// Unlike the single-user form, this path updates the member count
								// prompt, so the "(n)" figure falls after a removal.
								int participantCount = talkEntity.Participants == null ? 0 : talkEntity.Participants.size();
								String allMemberPromptStr = getString(R.string.talk_all_memeber_prompt) + "(" + participantCount + ")";
								talkAllMemberPromptTv.setText(allMemberPromptStr);
								
								TalkDB.updateOrInsertTalk(TalkDetailActivity.this,
										talkEntity);
								TalkParticipantDB.delete(TalkDetailActivity.this,
										talkEntity.Id);
								TalkParticipantDB.insertOrUpdateTalkParticipants(
										TalkDetailActivity.this, talkEntity.Participants);
								
								Toast.makeText(TalkDetailActivity.this,
										R.string.removed_participant_succeed,
										Toast.LENGTH_LONG).show();
								renderGridView(talkEntity.Participants);
								// This path does not change delete mode after the render.
								removeMyself.setEnabled(true);
							} else if(result.code == -50){
								Toast.makeText(TalkDetailActivity.this,
										R.string.not_your_friend, Toast.LENGTH_LONG)
										.show();
							}else if(result.code == -60){
								Toast.makeText(TalkDetailActivity.this,
										R.string.can_not_update_participant,
										Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(TalkDetailActivity.this,
										R.string.remove_participant_failed,
										Toast.LENGTH_LONG).show();
							}
						}
	
						@Override
						public void handleFailure(HttpInvokeItem item, boolean isCache) {
							LoadingView.dismiss();
							Toast.makeText(TalkDetailActivity.this,
									R.string.network_disable,
									Toast.LENGTH_LONG).show();
						}
					});
        }
	}
	
	/**
	 * Reloads the whole talk from the server and replaces the local talk and participant rows with
	 * it. isAdd only chooses between the added and removed success messages.
	 */
	private void getTalk(final boolean isAdd){
		GetTalk getTalk = new GetTalk(talkId);
		LoadingView.show(TalkDetailActivity.this,
				TalkDetailActivity.this, R.string.dealing);
		removeMyself.setEnabled(false);
		TalkTimeApplication.getTalkTimeEngine().invokeAsync(
				getTalk, 3, true,
				new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem item, boolean isCache) {
						LoadingView.dismiss();
						if(removeMyself == null || adapter == null){
							return;
						}
						TalkEntity gotTalkEntity = ((GetTalk) item).getOutput();

						setNavigationBarTitle(gotTalkEntity);
						
						TalkDB.updateOrInsertTalk(
								TalkDetailActivity.this, gotTalkEntity);

						TalkParticipantDB.delete(TalkDetailActivity.this, gotTalkEntity.Id);
						TalkParticipantDB.insertOrUpdateTalkParticipants(
								TalkDetailActivity.this,gotTalkEntity.Participants);
						int messageId = isAdd ? R.string.add_participant_succeed : R.string.removed_participant_succeed;
						Toast.makeText(TalkDetailActivity.this, messageId, Toast.LENGTH_LONG).show();
						
						// Here delete mode is turned off on the old adapter before renderGridView
						// swaps in a new one.
						adapter.setDeleteMode(false);
						renderGridView(gotTalkEntity.Participants);
						
						removeMyself.setEnabled(true);
					}

					@Override
					public void handleFailure(HttpInvokeItem item, boolean isCache) {
						if(isCache)
							return;
						
						if(removeMyself != null)
							removeMyself.setEnabled(true);
						LoadingView.dismiss();
						Toast.makeText(TalkDetailActivity.this, R.string.network_disable, Toast.LENGTH_LONG).show();
					}
				});		
	}
	
	/**
	 * Despite its name, this writes the talk name into the group-name row text and not into the
	 * title bar; a null or empty name shows default_talk_name.
	 */
	private void setNavigationBarTitle(TalkEntity talkEntity){

		if(!TextUtils.isEmpty(talkEntity.Name))	{
			talkGroupNameText.setText(talkEntity.Name);
		} else
		{
			talkGroupNameText.setText(R.string.default_talk_name);
		}
		
	}
	
	/**
	 * 重置列表数据，并按行数重新计算列表高度
	 * @param data
	 */
	private void resetGridView(ArrayList<TalkParticipantEntity> data){
		// adapter.setData returns the count used for the height below, which stays 0 when data or
		// the adapter is missing.
		int gridviewSize = 0;
		if(data!=null && adapter != null )
		 gridviewSize = adapter.setData(data);
		
		// With no data or no adapter the layout params are left untouched.
		if(data == null || adapter == null){
			return;
		}
		
		// calculate grid view height
		int itemHeight = DensityUtils.dp2px(70);
		int verSpaceHeight = DensityUtils.dp2px(5);
		// Rows are the count divided by four, rounded up, plus one spacing per full group of four.
		// Five items give 2 rows × 70dp + 1 × 5dp = 145dp; four items give 70dp + 5dp = 75dp.
		int height = ((gridviewSize + 3) / 4) * itemHeight + (gridviewSize / 4) * verSpaceHeight;
		// Width is the screen width minus 16dp, which overrides whatever width the layout gave the
		// grid.
		int width = DensityUtils.getScreenWidth(this) - DensityUtils.dp2px(16);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		_participants.setLayoutParams(lp);
	}
	
	//初始化Grid，如果传递参数为null，向数据库获取数据，否则用自己的数据
	private void renderGridView(ArrayList<TalkParticipantEntity> talkParticipants){
		// A null argument means the caller has no fresh list, so the stored participants are used.
		if(talkParticipants == null)
		talkParticipants = TalkParticipantDB.getTalkParticipants(this,talkId);
		// talkEntity is reloaded from the database on every render, which replaces any in-memory
		// copy. The group-only rows are only updated when the talk exists.
		talkEntity = TalkDB.getTalk(this, talkId);
		
		if(talkEntity != null ){
			talkGroupLl.setVisibility(talkEntity.Type.equals(TalkType.Group)?View.VISIBLE:View.GONE);
			talkToTopLl.setVisibility(talkEntity.Type.equals(TalkType.Group)?View.VISIBLE:View.GONE);
			removeMyself.setVisibility(talkEntity.Type.equals(TalkType.Group)?View.VISIBLE:View.GONE);
			setNavigationBarTitle(talkEntity);
			// resetGridView runs before the new adapter is built below, so it sets data on the
			// previous adapter; on the first render adapter is still null and the height is not
			// set.
			resetGridView(TalkParticipantDB.getTalkParticipants(this, talkId));
		}
		
		// Delete permission and group behaviour go to the adapter: isCreator checks the same list
		// the grid shows, and isGroup is false when the talk is missing.
		boolean isGroup = talkEntity != null && talkEntity.Type.equals(TalkType.Group);
		adapter = new ParticipantAdapter(this,
				talkParticipants,
				DensityUtils.dp2px(50),isCreator(talkParticipants), isGroup); 
		_participants.setAdapter(adapter);
	}
	
	/**
	 * True only when some participant has the Creator role and the current user's id; a null or
	 * empty list gives false.
	 */
	private boolean isCreator(ArrayList<TalkParticipantEntity> talkParticipants){
		if(talkParticipants != null){
			for (TalkParticipantEntity participantEntity : talkParticipants) {
				if(participantEntity.Role.equals(TalkParticipantRole.Creator)
						&& participantEntity.UserId.equals(DirectoryConfiguration.getUserId(this))){
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Opens the member list in NOTRETURN mode with plain startActivity, so nothing comes back to
	 * onActivityResult.
	 */
	private void responseToAllMemberRl(){
		Intent intent = new Intent(this, AtPickUserActivity.class);
		intent.putExtra("TalkId", talkId);
		intent.putExtra("CheckType", AtPickUserActivity.CheckType.NOTRETURN);
		intent.putExtra("TitleName", getString(R.string.talk_all_memeber_prompt));
		intent.putExtra("AtFromModule", PickFriendsType.toInt(PickFriendsType.TALK_TIME));
		intent.putExtra("MainColorResourceId", R.color.talk_time);
		startActivity(intent);
	}
	
	/**
	 * A group is left through the server with removeFriend. Any other talk is only deleted
	 * locally, with its messages and attachments, after confirmation.
	 */
	private void responseToRemoveMyselfBtn(){
    	TalkEntity talkEntity = TalkDB.getTalk(TalkDetailActivity.this, talkId);
    	if(talkEntity.Type.equals(TalkType.Group)){
    		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(R.string.dialog_title);
            alertDialog.setMessage(getResources().getString(R.string.confirm_to_quit_this_group));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_continue), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				try {
						// Exceptions from removeFriend, including the declared ParseException, are
						// logged and the dialog closes without further feedback.
						removeFriend(DirectoryConfiguration.getUserId(TalkDetailActivity.this));
					} catch (Exception e) {
						Logger.error("TalkDetailActivity", "Failed to get talk from db", e);
					}
    			}
    		});
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				alertDialog.dismiss();
    			}
    		});
            alertDialog.show();
    	} else{
    		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(R.string.dialog_title);
            alertDialog.setMessage(getResources().getString(R.string.confirm_to_delete_this_talk));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_continue), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				try{
    					// The talk row is deleted before the unread total is recomputed, so the
    					// count posted under 5191 excludes this talk.
    					TalkDB.delete(getApplicationContext(), talkId);
    					
    					MessageDB.deleteTalkMessage(getApplicationContext(), talkId);
    					
    					NotificationCenter.getInstance().postNotification(5191,
    							TalkDB.getAllUnreadMessageNumber(getApplicationContext()));
    					ModuleApplication.clearTalkTimeNotification(getApplicationContext());
    					String path = AttachmentDirectory.getTalkTimeAttachmentDir(talkId);
    					try {
    						StorageUtility.deleteFileOrDirectory(path);
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    					// The dialog is dismissed before finish so it does not outlive the
    					// activity window.
    					alertDialog.dismiss();
    					finish();
    				} catch (Exception e) {
						Logger.error("TalkDetailActivity", "Failed to get talk from db", e);
					}
    				
    			}
    		});
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				alertDialog.dismiss();
    			}
    		});
            alertDialog.show();
    	}
        
	}

	/**
	 * Public entry point used by onResume and the 527 observer. It re-reads the talk, both switch
	 * states, the group name and the grid; any exception is logged and leaves the views as they
	 * were.
	 */
	public void refresh(){
		try {
			talkEntity = TalkDB.getTalk(this, talkId);
			// The pin switch is on when TalkDB reports the talk as top, the same state
			// responseToTopSwitchImage reads before toggling.
			toTopSwitch.setImageResource(TalkDB.getIsTop(this, talkId) ? R.drawable.switch_open_bg_new : R.drawable.switch_close_bg_new);
			needNotificationSwitch.setImageResource(
					!TalkDB.getIsNeedNotification(this, talkId) ? R.drawable.switch_open_bg_new
							: R.drawable.switch_close_bg_new);
			setNavigationBarTitle(talkEntity);
			// Passing null makes the grid reload its participants from the database.
			renderGridView(null);
		} catch (Exception e) {
			Logger.error("TalkDetailActivity", "Failed to get talk from db", e);
		}				
	}
	
	/**
	 * Opens the media view for this talk; it is attached to the talk_group_media row in
	 * setListener.
	 */
	OnClickListener responseToMultimediaItem = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(TalkDetailActivity.this, TalkMultimediaSuDokuActivity.class);
			intent.putExtra("talkId", talkId);
			startActivity(intent);
		}
	};
	
	/**
	 * Registered under 527 in addNotifications; each notification triggers a full refresh and the
	 * posted data is ignored.
	 */
	private Observer observerRefreshTalkDetail = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			refresh();
		}
	};
}
