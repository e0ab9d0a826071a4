/*
 * Runs the chat screen for one talk. It loads the talk's messages from the local database into a
 * pull-to-refresh list. It sends text, mention, file, photo, voice, location, card, GIF and
 * meeting-link messages through SendMessage, and reloads the list when NotificationCenter events
 * arrive. The current talk lives in _talkId, and most methods read it, so any call that switches
 * talks (getTalkEntity, initializeTalkAndAdapter) has to run before anything is sent to the new
 * talk. Mentions typed into the input box are kept in atLists as character ranges, which the key
 * handler, the text watcher and the insert paths shift or drop as the text changes. A second part
 * joins online meetings through the Skype for Business app SDK after a chain of runtime permission
 * requests, with one set of fields for video calls run in VideoActivity2 and a "2" set for audio
 * calls shown in an in-screen AudioView.
 */
package mimeno.app.talktime;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.common.ActionBarStyle;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.ImageUtility;
import android.common.MimeUtils;
import android.common.StorageUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.app.talktime.action.SendMessage;
import mimeno.app.talktime.adapter.MessageAdapter;
import mimeno.app.talktime.callbacks.OnGettingTalk;
import mimeno.app.talktime.callbacks.OnNewTalkCompleted;
import mimeno.app.talktime.skype.AudioActivity;
import mimeno.app.talktime.skype.AudioView;
import mimeno.app.talktime.skype.DragMuneClickListener;
import mimeno.app.talktime.skype.DragView;
import mimeno.app.talktime.skype.SkypeInputDialog;
import mimeno.app.talktime.skype.VideoActivity2;
import mimeno.app.talktime.skype.invoke.GetJoinSkypeName;
import mimeno.app.talktime.skype.invoke.JoinSkypeMeeting;
import mimeno.app.talktime.skype.invoke.QuitSkypeMeeting;
import mimeno.app.talktime.utils.DraftUtility;
import mimeno.common.ModuleApplication;

import collaboration.common.PhotoOperation;
import collaboration.common.emoji.Emoji;
import collaboration.common.emoji.OnEmojiSelectedListener;
import collaboration.common.view.ui.AudioRecordingView;
import collaboration.common.view.ui.OnInputViewSizeChangedListener;
import collaboration.common.view.ui.OnKeyboardOpenedListener;
import collaboration.common.view.ui.OnPhotoTakenListener;
import collaboration.common.view.ui.OnRecordCompletedListener;
import collaboration.common.view.ui.OnRequestRecordPermissionListener;
import collaboration.common.view.ui.OnSendButtonClickedListener;
import collaboration.infrastructure.AudioManager.BOAudioManager;
import collaboration.infrastructure.AudioManager.BOAudioManagerInterface;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.ui.AtPickUserActivity;
import collaboration.infrastructure.ui.BaseActivityNoAb;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.albumutils.ImageItem;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.at.AtUsersEntity;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.explosionfield.ExplosionField2;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.util.SkypeUtils;
import collaboration.infrastructure.ui.view.FileShareDialog;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;
import com.garmedor.talktime.database.MessageDB;
import com.garmedor.talktime.database.TalkDB;
import com.garmedor.talktime.database.TalkParticipantDB;
import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.entity.TalkParticipantEntity;
import com.garmedor.talktime.entity.TalkParticipantRole;
import com.garmedor.talktime.entity.TalkType;
import com.garmedor.talktime.invokeitems.message.CopyAttachment;
import com.garmedor.talktime.invokeitems.message.GetSkypeUrl;
import com.garmedor.talktime.invokeitems.message.MessageMarkRead;
import com.garmedor.talktime.invokeitems.talk.FetchAttachments;
import com.garmedor.talktime.serializations.MessageFormat;
import com.garmedor.talktime.serializations.MessageSerializer;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.microsoft.office.sfb.appsdk.AnonymousSession;
import com.microsoft.office.sfb.appsdk.Application;
import com.microsoft.office.sfb.appsdk.ConfigurationManager;
import com.microsoft.office.sfb.appsdk.Conversation;
import com.microsoft.office.sfb.appsdk.DevicesManager;
import com.microsoft.office.sfb.appsdk.SFBException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the input view's meeting and card callbacks, the adapter's click
 * callbacks and OnSendingCompleted. SendMessage therefore reports each send back to this activity
 * through onPreview, onSendSuccessful and onSendFailed, and those three callbacks drive the input
 * view's sending state and the list reloads.
 */
public class MessageListActivity extends BaseActivityNoAb implements BOAudioManagerInterface, OnSendingCompleted, AudioRecordingView.OnClickSkypeListener, AudioRecordingView.OnClickSkypeVideoListener, MessageAdapter.SkypeVideoMessageTypeClickListener, AudioRecordingView.OnClickSkypeAudioListener, AudioRecordingView.OnClickCardListener, MessageAdapter.SkypeAudioMessageTypeClickListener, MessageAdapter.ShowImagePageListener {
    /**
     * Static and also written in onSaveInstanceState, so the camera target Uri handed over by the
     * input view survives a recreation of the activity.
     */
    private static Uri imageUri;
    private View contentView;
    private View view;
    private LinearLayout listViewActionbarContentView;
    AbTitleBar mAbTitleBar2;
    private ImageView imageView;
    private PopupWindow mPopupWindow;
    /**
     * The message waiting to be forwarded, from startForwardMessagePickFriend or a history result
     * until sendForwardMessage clears it. onSaveInstanceState stores it as MessageSerializer JSON
     * and onCreate parses it back.
     */
    private MessageEntity forwardMessage;
    private PhotoOperation photoOperation;
    /**
     * Request codes for startActivityForResult. onActivityResult tells the returning screens apart
     * only by these values, so each one must stay distinct from the others and from the
     * PhotoUtility and AudioRecordingView codes handled in the same method.
     */
    private final int CHOOSE_LOCATION_CODE = 112;
    private final int CHOOSE_FORWARD_MESSAGE_CODE = 113;
    private final int CLEAN_DATA_REFRESH = 114;
    private final int VIDEO_ACTIVITY_CODE = 115;
    private final int AUDIO_ACTIVITY_CODE = 116;
    private final int AT_PICK_ACTIVITY_CODE = 117;
    private final int CHOOSE_USE_TO_SEND_CARD_CODE = 118;
    /**
     * Results that come back with this code are passed to responseToImageDetailOperation, which
     * either forwards or resends the message.
     */
    public final int IMAGE_DETAIL_ACTIVITY_CODE = 119;
    /**
     * Milliseconds a meeting join may take before the Timer task gives up and leaves the
     * conversation: 30000 ms is 30 seconds. The audio join and the video join both use it.
     */
    private static final int DELAY_JOIN_MEETING_TIMEOUT = 30000;
    /**
     * Used when opening MessageHistoryListActivity. A result that carries forwardMessage JSON
     * under this code starts a forward.
     */
    private static final int MESSAGE_HISTORY_CODE = 99;

    private PullToRefreshListView listView;
    private MessageAdapter adapter;

    /**
     * Starts as Guid.empty. It is replaced from the "talkId" extra in onCreate, or by
     * getTalkEntity when a talk is created or a forward targets another talk. Loading, sending,
     * drafts and read marks all use whatever value it holds at that moment.
     */
    private Guid _talkId = Guid.empty;
    private BOAudioManager _boAudioManager;

    /**
     * Paging offset passed to MessageDB.getMessages. downPullRefresh grows it by the adapter's
     * current row count. Other reloads pass the same offset, so they ask the database for the same
     * range that paging has already reached.
     */
    private int start = 0;
    /**
     * The last list read from MessageDB. getTalkEntity, initializeTalkAndAdapter, downPullRefresh
     * and refreshNotScroll all replace it before handing it to the adapter.
     */
    ArrayList<MessageEntity> messages = new ArrayList<>();
    /**
     * Set when the screen is opened with a "Moss" extra. onBackPressed then starts the main screen
     * action with share extras instead of only finishing.
     */
    private boolean isFromShare = false;
    /**
     * The talk type read once in onCreate. The add-more listener and onSkypeVideoMessageClick
     * compare the current database type against it to notice that the talk changed type.
     */
    private TalkType oldTalkType = null;
    private AudioRecordingView audioRecordingView;

    private ArrayList<AtUsersEntity> atLists = new ArrayList<>();
    private boolean openInNotification;

    /**
     * Called by the input view with the height available for the content. The list receives that
     * height minus the title bar's height when a title bar exists. Example: 1200 px available with
     * a 150 px title bar gives a 1050 px list.
     */
    OnInputViewSizeChangedListener inputViewSizeChangedListener = new OnInputViewSizeChangedListener() {
        @Override
        public void onChanged(boolean needRefresh, int height) {
            LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams)listView.getLayoutParams();
            if(listViewParams.height != height) {
                if(mAbTitleBar2 != null) {
                    listViewParams.height = height - mAbTitleBar2.getHeight();
                } else {
                    listViewParams.height = height;
                }
                listView.setLayoutParams(listViewParams);
                // ALWAYS_SCROLL keeps the newest message in sight after the keyboard or the panel
                // resizes the list. The pull-down handler sets NORMAL again, so loading older
                // messages does not jump to the bottom.
                listView.getRefreshableView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }
        }
    };


    /**
     * Observer for notification 517, which onSendSuccessful and onSendFailed post. It reloads the
     * messages without scrolling, hides the detail button when the current user is no longer a
     * participant, retitles talks that are not one-to-one, and posts 521. Nothing happens while no
     * talk is loaded.
     */
    private Observer observerRefreshTalk = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            if(!Guid.isNullOrEmpty(_talkId)) {
                ArrayList<TalkParticipantEntity> participants = TalkParticipantDB.getTalkParticipants(MessageListActivity.this, _talkId);
                if(participants != null && participants.size() > 0) {
                    Guid ownerId = TalkTimeApplication.getUserId(MessageListActivity.this);
                    List<Guid> userIds = new ArrayList<>();
                    for (TalkParticipantEntity e : participants) {
                        userIds.add(e.UserId);
                    }

                    // A user who is not among the participants gets the detail button hidden and
                    // unclickable, which closes their way to the detail and history popup. The
                    // button stays in the title bar, so it can be shown again when the user is
                    // back in the participant list.
                    if (!userIds.contains(ownerId)) {
                        imageView.setVisibility(View.INVISIBLE);
                        imageView.setClickable(false);
                    }else{
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setClickable(true);
                    }
                }

                // Reloads while keeping the scroll position; only refresh() also scrolls to the
                // end.
                refreshNotScroll(_talkId);
                TalkEntity entity = TalkDB.getTalk(MessageListActivity.this, _talkId);
                // One-to-one titles come from the directory lookup and are left alone here. Group
                // titles include a name and a participant count, and both can change along with
                // the participant list.
                if(entity != null && entity.Type != TalkType.OneToOne) {
                    setActionBarTitle(entity);
                }
                NotificationCenter.getInstance().postNotification(521, "");
            }
        }
    };

    /**
     * Observer for notification 529, whose payload is the Guid of a recalled message. The
     * message's attachment is parsed from AttachmentsJson when it is not already set. Only a
     * message that ends up with an attachment triggers the "TalkMessageRecall" broadcast carrying
     * the message id.
     */
    private Observer observerRefreshTalkRecall = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if(data != null && data instanceof Guid) {
                Guid recallMessageId = (Guid)data;
                MessageEntity recallMessage = MessageDB.getMessage(mContext, recallMessageId);
                if(recallMessage.attachment == null && !TextUtils.isEmpty(recallMessage.AttachmentsJson)) {
                    try {
                        // Only the first parsed attachment is kept, matching the one-element
                        // attachment lists that the send methods in this class build.
                        ArrayList<Attachment> attachments = Attachment.deserialize(new JSONObject(recallMessage.AttachmentsJson));
                        if(attachments != null && !attachments.isEmpty()) {
                            recallMessage.attachment = attachments.get(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(recallMessage.attachment != null) {
                    Intent intent = new Intent();
                    intent.setAction("TalkMessageRecall");
                    intent.putExtra("recallMessageId", recallMessage.Id);
                    mContext.sendBroadcast(intent);
                }
            }
        }
    };

    /**
     * Observer for notification 8301. If the audio meeting view or its minimized menu is showing,
     * it shows the network toast, closes both views and leaves the audio conversation.
     */
    private Observer netWorkLost = new Observer() {
        @Override public void update(Observable observable, Object o) {
            if (skypeAudioMenu.getVisibility() == View.VISIBLE || skypeAudio.getVisibility() == View.VISIBLE) {
                showToast(R.string.network_disable);
                try {
                    if (anonymousConversation2 != null) {
                        AudioView.isGo = false;
                        skypeAudio.exit();
                        skypeAudioMenu.exit();
                        skypeAudioMenu.setVisibility(View.GONE);
                        skypeAudio.setVisibility(View.GONE);
                        anonymousConversation2.leave();
                        // Removing the callback stops later state changes from reopening the audio
                        // view through updateConversationState2. Nulling the SDK handles makes the
                        // next join fetch fresh ones.
                        anonymousConversation2.removeOnPropertyChangedCallback(conversationPropertyChangeListener2);
                        configurationManager2 = null;
                        application2 = null;
                    }
                } catch (SFBException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Builds the view tree and wires every listener first, then reads the intent. That order lets
     * the talk, draft and share handling below rely on listView, adapter and audioRecordingView
     * already being set. Observers and the phone receiver are registered last, and onDestroy
     * removes them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoOperation = new PhotoOperation(this);
        // Restores what onSaveInstanceState wrote: the camera Uri, and the pending forward message
        // as MessageSerializer JSON. A parse failure only prints the error and leaves
        // forwardMessage null.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("ImageUri");
            String strForwardMsg = savedInstanceState.getString("forwardMessage");
            if (!TextUtils.isEmpty(strForwardMsg)) {
                try {
                    forwardMessage = MessageSerializer.DeserializeMessage(new JSONObject(strForwardMsg));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        setContentView(R.layout.talktime_activity_message_list);
        contentView = findViewById(R.id.root_layout);
        view = findViewById(R.id.layer_mask);
        view.setVisibility(View.GONE);
        listViewActionbarContentView = (LinearLayout) findViewById(R.id.talktime_content_view_ll);
        // The title bar is created in code and inserted at index 0 of the content layout, above
        // the views the layout already holds. The detail button goes into its right slot.
        mAbTitleBar2 = new AbTitleBar(this);

        listViewActionbarContentView.addView(mAbTitleBar2, 0);
        imageView = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = DensityUtils.dp2px(10);
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundResource(R.drawable.btn_ichat_detail_selector);
        // Opens the detail/history popup. The observers and onResume hide and disable this button
        // for users who have left a group.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow();
            }
        });


        if (mAbTitleBar2 != null) {
            mAbTitleBar2.clearRightView();
            mAbTitleBar2.addRightView(imageView);
            mAbTitleBar2.setLogo(R.drawable.back_btn_ichat_selector);
            mAbTitleBar2.setLogoLine(R.drawable.actionbar_line);
            mAbTitleBar2.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ichat_backg));
            // Back from the title bar. When the minimized audio meeting menu is showing, the
            // meeting is torn down as well as leaving the screen. Otherwise it behaves like the
            // system back key.
            mAbTitleBar2.getLogoView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (skypeAudioMenu.getVisibility() == View.VISIBLE) {
                        try {
                            if (anonymousConversation2 != null) {
                                AudioView.isGo = false;
                                skypeAudio.exit();
                                skypeAudioMenu.exit();
                                skypeAudioMenu.setVisibility(View.GONE);
                                skypeAudio.setVisibility(View.GONE);
                                onBackPressed();
                                anonymousConversation2.leave();
                                anonymousConversation2.removeOnPropertyChangedCallback(conversationPropertyChangeListener2);
                                configurationManager2 = null;
                                application2 = null;
                            }
                        } catch (SFBException e) {
                            e.printStackTrace();
                        }
                    } else {
                        onBackPressed();
                    }
                }
            });
        }


        // Sets skypeAudio and skypeAudioMenu. The back handler above, the observers and the
        // meeting flows all read these fields, so this must run during onCreate.
        initSkypeView();

        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // In NORMAL transcript mode the list follows new rows only when its last row is already
        // visible.
        listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // The adapter works on the plain ListView inside the pull-to-refresh wrapper, which
        // getRefreshableView() returns.
        adapter = new MessageAdapter(this, this);
        adapter.setSkypeVideoMessageTypeClickListener(this);
        adapter.setSkypeAudioMessageTypeClickListener(this);
        listView.setAdapter(adapter);
        adapter.setListView(listView.getRefreshableView());

        audioRecordingView = (AudioRecordingView)findViewById(R.id.input_view);
        // Starts in the keyboard-closed layout. The keyboard listener below switches between the
        // open and closed sizes through the same size callback.
        audioRecordingView.resizeInputViewHeight(false, inputViewSizeChangedListener);
        // The size limit for picked files comes from the module application when one is set;
        // otherwise the input view keeps its own default.
        if (TalkTimeApplication.moduleApplicationInstance != null) {
            audioRecordingView.allowedFileMaxSize = TalkTimeApplication.moduleApplicationInstance.attachementMaxSize;
        }
        audioRecordingView.setOnKeyboardOpenedListener(new OnKeyboardOpenedListener() {
            @Override
            public void open(int keyboardHeight) {
                audioRecordingView.resizeInputViewHeight(true, inputViewSizeChangedListener);
            }

            @Override
            public void close(int inputViewHeight) {
                audioRecordingView.resizeInputViewHeight(false, inputViewSizeChangedListener);
            }
        });
        audioRecordingView.setOnPhotoTakenListener(new OnPhotoTakenListener() {
            @Override
            public void takePhoto(Uri result) {
                imageUri = result;
            }
        });
        // Without mentions, the text goes out as plain text and the stored draft is cleared at
        // once. With mentions, sendAtMessage sends the text together with atLists.
        audioRecordingView.setOnSendButtonClickedListener(new OnSendButtonClickedListener() {
            @Override
            public void onClicked(View view, String data) {
                if (atLists.isEmpty()) {
                    sendTextMessage(data);
                    DraftUtility.saveDraft(_talkId, "");
                } else {
                    sendAtMessage(data);
                }
            }
        });

        // Backspace inside a mention deletes the whole "@name " unit instead of one character. The
        // mention is found by cursor position, later mentions are shifted left by its length, and
        // the text is rebuilt around the gap. Returning true consumes the key, so the editor does
        // not also delete a character.
        audioRecordingView.getSendEdit().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    final EditText sendEdit = audioRecordingView.getSendEdit();
                    int selectionStart = sendEdit.getSelectionStart();
                    AtUsersEntity deleteUser = null;
                    // The match is inclusive at both ends, so a cursor right after the trailing
                    // space (at endIndex) still counts as inside the mention.
                    for (AtUsersEntity item : atLists) {
                        if (selectionStart >= item.startIndex && selectionStart <= item.endIndex) {
                            deleteUser = item;
                            break;
                        }
                    }
                    if (deleteUser != null) {
                        // Length of the removed unit. "@amy " is 5, so a later mention at 10..14
                        // moves to 5..9.
                        String deleteAtUserString = "@" + deleteUser.userName + " ";
                        int deleteCount = deleteAtUserString.length();
                        for (AtUsersEntity item : atLists) {
                            if (!item.equals(deleteUser)) {
                                if (item.startIndex > deleteUser.endIndex) {
                                    item.startIndex -= deleteCount;
                                    item.endIndex -= deleteCount;
                                }
                            }
                        }
                        atLists.remove(deleteUser);
                        String oldString = sendEdit.getText().toString();
                        // startIndex - 1 is the '@', so beginString is the text before the
                        // mention. endString starts at endIndex - 1, the trailing space, which the
                        // next step drops. With "hi @bob ok", startIndex 4 and endIndex 8, begin
                        // is "hi " and end is " ok", which becomes "ok", giving "hi ok".
                        String beginString = oldString.substring(0, deleteUser.startIndex - 1);
                        String endString = oldString.substring(deleteUser.endIndex - 1);
                        if (!TextUtils.isEmpty(endString)) {
                            endString = endString.substring(1);
                        }
                        // setText fires the text watcher with count equal to the whole new length,
                        // and the watcher's guard skips that case. atLists is therefore adjusted
                        // only by the code above.
                        sendEdit.setText(beginString + endString);
                        sendEdit.requestFocus();
                        sendEdit.setSelection(beginString.length());
                        return true;
                    }
                }
                return false;
            }
        });

        // A long press on a user in a message inserts that user at the cursor. In a one-to-one
        // talk the plain name is inserted and no mention is recorded. In other talks "@name " is
        // inserted and recorded in atLists.
        adapter.setReceiveUserOnLongClickListener(new MessageAdapter.ReceiveUserOnLongClickListener() {
            @Override
            public void onReceiveUserOnLongClick(DirectoryUser user) {
                if (user != null) {
                    if (TalkType.OneToOne.equals(oldTalkType)) {
                        final EditText sendEdit = audioRecordingView.getSendEdit();
                        int index = sendEdit.getSelectionStart();
                        String oldString = sendEdit.getText().toString();
                        String beginString = oldString.substring(0, index);
                        String endString = oldString.substring(index, oldString.length());
                        String atUserString = user.name;
                        // Inserts only when the result stays below 500 characters. Example: 490
                        // existing characters plus "@bob " (5) gives 495 and goes in; 496 plus 5
                        // gives 501 and nothing changes.
                        if (beginString.length() + endString.length() + atUserString.length() < 500) {
                            sendEdit.setText(beginString + atUserString + endString);
                            sendEdit.requestFocus();
                            sendEdit.setSelection(atUserString.length() + index);
                            // Mentions that start after the cursor move right by the inserted
                            // length. A mention that spans the cursor (startIndex <= index <
                            // endIndex) is dropped, because the insertion splits it.
                            if (!atLists.isEmpty()) {
                                Iterator<AtUsersEntity> iterator = atLists.iterator();
                                while (iterator.hasNext()) {
                                    AtUsersEntity atItem = iterator.next();
                                    if (atItem.endIndex > index) {
                                        if (atItem.startIndex > index) {
                                            atItem.startIndex += atUserString.length();
                                            atItem.endIndex += atUserString.length();
                                        } else {
                                            iterator.remove();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        final EditText sendEdit = audioRecordingView.getSendEdit();
                        int index = sendEdit.getSelectionStart();
                        String oldString = sendEdit.getText().toString();
                        String beginString = oldString.substring(0, index);
                        String endString = oldString.substring(index, oldString.length());
                        String atUserString = "@" + user.name + " ";
                        if (beginString.length() + endString.length() + atUserString.length() < 500) {
                            sendEdit.setText(beginString + atUserString + endString);
                            sendEdit.requestFocus();
                            sendEdit.setSelection(atUserString.length() + index);

                            if (!atLists.isEmpty()) {
                                Iterator<AtUsersEntity> iterator = atLists.iterator();
                                while (iterator.hasNext()) {
                                    AtUsersEntity atItem = iterator.next();
                                    if (atItem.endIndex > index) {
                                        if (atItem.startIndex > index) {
                                            atItem.startIndex += atUserString.length();
                                            atItem.endIndex += atUserString.length();
                                        } else {
                                            iterator.remove();
                                        }
                                    }
                                }
                            }

                            // startIndex is one past the '@' and endIndex is one past the trailing
                            // space. Inserting "@bob " at index 3 gives 4 and 8.
                            AtUsersEntity atUsersEntity = new AtUsersEntity();
                            atUsersEntity.isAtString = true;
                            atUsersEntity.userId = user.id;
                            atUsersEntity.userName = user.name;
                            atUsersEntity.startIndex = index + 1;
                            atUsersEntity.endIndex = atUserString.length() + index;
                            atLists.add(atUsersEntity);
                        }
                    }
                }
            }
        });

        audioRecordingView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Runs on every edit. A single "@" typed in a group talk opens the single-choice user
            // picker. The picker's result, handled in onActivityResult, replaces that '@' with a
            // full mention.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TalkEntity talk = TalkDB.getTalk(MessageListActivity.this, _talkId);
                if (s.toString().substring(start, start + count).equals("@") && TalkType.Group.equals(talk.Type)) {
                    Intent intent = new Intent(MessageListActivity.this, AtPickUserActivity.class);
                    intent.putExtra("TalkId", _talkId);
                    intent.putExtra("CheckType", AtPickUserActivity.CheckType.SINGLE);
                    intent.putExtra("AtFromModule", PickFriendsType.toInt(PickFriendsType.TALK_TIME));
                    intent.putExtra("MainColorResourceId", R.color.talk_time);
                    intent.putExtra("TitleName", getString(R.string.default_pick_user_title));
                    startActivityForResult(intent, AT_PICK_ACTIVITY_CODE);
                } else {
                    // A setText replaces the whole text (count is its length); the paths that call
                    // it move the mentions themselves.
                    if (!atLists.isEmpty() && count < s.length()) {
                        // Mentions that end after the edit point shift by the net change, count -
                        // before. A mention the edit lands inside is dropped. Example: a mention
                        // at 4..8 with one character typed at 1 (before 0, count 1) becomes 5..9;
                        // a character typed at 6 falls inside it and removes it.
                        Iterator<AtUsersEntity> iterator = atLists.iterator();
                        while (iterator.hasNext()) {
                            AtUsersEntity atItem = iterator.next();
                            if (atItem.endIndex > start) {
                                if (atItem.startIndex > start) {
                                    atItem.startIndex += count - before;
                                    atItem.endIndex += count - before;
                                } else {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        audioRecordingView.setOnGifSelectedListener(new OnEmojiSelectedListener() {
            @Override
            public void onEmojiSelected(Emoji emoji) {
                sendGifMessage(emoji.sourcePath);
            }

            @Override
            public void onEmojiDeleted() {

            }
        });

        // The recorder hands back the file path and its duration, which are sent as an audio
        // attachment.
        audioRecordingView.setOnRecordCompletedListener(new OnRecordCompletedListener() {
            @Override
            public void sendRecord(String path, float duration) {
                sendRecordAudioMessage(path, duration);
            }
        });

        // Recording asks with skypeCode 0. With that code the permission chain stops after
        // RECORD_AUDIO and never joins a meeting.
        audioRecordingView.set_onRequestRecordPermissionListener(new OnRequestRecordPermissionListener() {
            @Override
            public void requestRecordPermission() {
                checkRecordAudioPermission(Manifest.permission.RECORD_AUDIO, null, 0);
            }
        });

        audioRecordingView.setInputPartBackground(R.color.chat_main_color);
        audioRecordingView.setInputAudioButtonTextColor(getResources().getColor(R.color.chat_main_text_color));
        audioRecordingView.setActionBarStyle(ActionBarStyle.iChat);
        if (!Guid.isNullOrEmpty(_talkId)) {
            initializeTalkAndAdapter(_talkId, false);
        }

        // Only the pull-down gesture loads older messages; the pull-up handler is empty.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                downPullRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });

        // An external action or an appointment starts a new talk from the intent's user list. Both
        // paths end in initializeTalkAndAdapter once the server answers.
        Intent intent = getIntent();
        if (intent.hasExtra("FromExternalAction")) {
            newTalk(getIntent());
        } else if(intent.hasExtra("isFromAppointment")) {
            newTalkFromAppointment(intent);
        }

        // The "talkName" extra supplies a title that shows until setTitle or setActionBarTitle
        // replaces it. An empty name shows an empty title.
        Bundle bundle = intent.getExtras();
        if (bundle.containsKey("talkName")) {
            String title = bundle.getString("talkName");
            mAbTitleBar2.setTitleText(TextUtils.isEmpty(title) ? "" : title);
        }

        openInNotification = bundle.containsKey("openInNotification") && bundle.getBoolean("openInNotification");

        // The talk id extra is the direct way in: it sets _talkId and loads that talk's messages.
        if (bundle.containsKey("talkId")) {
            _talkId = (Guid) bundle.get("talkId");
            initializeTalkAndAdapter(_talkId, false);
        }
        // Opened from a share. The shared file is sent at once to the current talk using the given
        // file name, the share dialog is shown, and isFromShare changes what back does.
        if (getIntent().hasExtra("Moss")) {
            isFromShare = true;
            Intent shareIntent = new Intent();
            intent.putExtra("ShareToActivity", true);
            String shareFileName = intent.getStringExtra("shareFileName");
            String filePath = intent.getStringExtra("filePath");
            sendFileMessage(true, filePath, shareFileName);
            showDialogShare(shareIntent);
        }
        // onPause and the proximity callbacks use this manager, so it must exist before the first
        // pause.
        _boAudioManager = new BOAudioManager(this);
        //previous draft
        String draft = DraftUtility.getDraft(_talkId);
        if (!TextUtils.isEmpty(draft)) {
            final EditText editText = audioRecordingView.getSendEdit();
            editText.setText(DraftUtility.getDraft(_talkId));
            editText.setSelection(draft.length());
        }

        TalkEntity oldTalk = TalkDB.getTalk(this, _talkId);
        if (oldTalk != null) {
            oldTalkType = oldTalk.Type;
        }

        audioRecordingView.setOnClickSkypeListener(this);
        audioRecordingView.setOnClickSkypeVideoListener(this);
        audioRecordingView.setOnClickSkypeAudioListener(this);
        audioRecordingView.setOnClickCardListener(this);
        adapter.setShowImagePageListener(this);
        // The last setActions flag is true only when meetings are enabled for this login.
        if (LoginConfiguration.isSkypeEnable(this)) {
            if (TalkType.OneToOne.equals(oldTalkType)) {
                audioRecordingView.setActions(false, true, false, false, false, true);
            } else {
                audioRecordingView.setActions(false, true, false, false, false, true);
            }
        } else {
            audioRecordingView.setActions(false, true, false, false, false, false);
        }

        // Opening the extra-actions panel re-reads the talk and applies the action flags again
        // when its type differs from oldTalkType.
        audioRecordingView.setAddMoreOpenListener(new AudioRecordingView.AddMoreOpenListener() {
            @Override
            public void onAddMoreOpen() {
                TalkEntity newTalk = TalkDB.getTalk(MessageListActivity.this, _talkId);
                TalkType newTalkType = null;
                if (newTalk != null) {
                    newTalkType = newTalk.Type;
                }

                if ((newTalkType != null) && (!newTalkType.equals(oldTalkType))) {
                    if (LoginConfiguration.isSkypeEnable(MessageListActivity.this)) {
                        if (TalkType.OneToOne.equals(oldTalkType)) {
                            audioRecordingView.setActions(false, true, false, false, false, true);
                        } else {
                            audioRecordingView.setActions(false, true, false, false, false, true);
                        }
                    } else {
                        audioRecordingView.setActions(false, true, false, false, false, false);
                    }
                }
            }
        });

        // Shows the expired dialog when the app profile does not allow this module; the screen
        // still finishes building.
        if (!AppProfileUtils.allowCreatingMoudle(this, TalkTimeApplication.talkTimeAppId)) {
            DialogUtility.showExpiredDialog(this);
        }

        // Each observer added here is removed in onDestroy under the same id.
        NotificationCenter.getInstance().addObserver(517, observerRefreshTalk);
        NotificationCenter.getInstance().addObserver(8301, netWorkLost);
        NotificationCenter.getInstance().addObserver(529, observerRefreshTalkRecall);
        registerPhoneBroadcastReceiver();
    }

    /**
     * Records which talk is on screen. onBackPressed resets this to Guid.empty when leaving
     * normally.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LoginConfiguration.setActivityStayAtChatListId(this, _talkId);
    }

    // <<<<<<<<<<<<<<<<<<<<<<start check audio permission>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    private PermissionHelper permissionHelper;
    /**
     * Forwards the results to permissionHelper. Each step of checkRecordAudioPermission replaces
     * the helper, so only the callbacks of the latest request run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showToast(int resourceId) {
        Toast.makeText(this, resourceId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Requests one permission and, on a grant, calls itself for the next one: READ_PHONE_STATE,
     * then RECORD_AUDIO, then WRITE_EXTERNAL_STORAGE, then CAMERA for video only, and then joins.
     * skypeCode selects the flow: 0 for voice recording, AUDIO_ACTIVITY_CODE or
     * VIDEO_ACTIVITY_CODE for meetings. meetingUrlParams is carried through every step to the
     * join.
     */
    private void checkRecordAudioPermission(String permissionNameParam, final String meetingUrlParams, final int skypeCode) {
        permissionHelper = PermissionHelper.getInstance(this, new OnPermissionCallback() {
            // For audio the chain ends when WRITE_EXTERNAL_STORAGE is granted: the CAMERA branch
            // needs VIDEO_ACTIVITY_CODE, so the AUDIO_ACTIVITY_CODE branch joins instead. With
            // skypeCode 0, no branch after RECORD_AUDIO matches, and recording simply goes ahead.
            @Override
            public void onPermissionGranted(@NonNull String[] permissionName) {
                String getPermissionName = permissionName[0];
                if(getPermissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
                    checkRecordAudioPermission(Manifest.permission.RECORD_AUDIO, meetingUrlParams, skypeCode);
                } else if(getPermissionName.equals(Manifest.permission.RECORD_AUDIO) && skypeCode != 0) {
                    checkRecordAudioPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, meetingUrlParams, skypeCode);
                } else if(getPermissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && skypeCode == VIDEO_ACTIVITY_CODE) {
                    checkRecordAudioPermission(Manifest.permission.CAMERA, meetingUrlParams, skypeCode);
                } else if(skypeCode == AUDIO_ACTIVITY_CODE) {
                    joinAudioSkype(meetingUrlParams);
                } else if(skypeCode == VIDEO_ACTIVITY_CODE) {
                    joinVideoSkype(meetingUrlParams);
                }
            }

            // A plain decline only shows a toast chosen by permission and flow, and the chain
            // stops. Permissions without a matching message (code 0) show nothing.
            @Override
            public void onPermissionDeclined(@NonNull String[] permissionName) {
                String getPermissionName = permissionName[0];
                int permissionStrId = 0;
                if(skypeCode == 0) {
                    if(getPermissionName.equals(Manifest.permission.RECORD_AUDIO)) {
                        permissionStrId = R.string.why_need_record_audio_permission;
                    }
                } else {
                    if (getPermissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
                        if(skypeCode == AUDIO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_phone_status_permission_to_audio;
                        } else if(skypeCode == VIDEO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_phone_status_permission_to_video;
                        }
                    } else if (getPermissionName.equals(Manifest.permission.RECORD_AUDIO)) {
                        if(skypeCode == AUDIO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_record_audio_permission_to_audio;
                        } else if(skypeCode == VIDEO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_record_audio_permission_to_video;
                        }
                    } else if (getPermissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if(skypeCode == AUDIO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_sdcard_permission_to_audio;
                        } else if(skypeCode == VIDEO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_sdcard_permission_to_video;
                        }

                    } else if (getPermissionName.equals(Manifest.permission.CAMERA)) {
                        if(skypeCode == VIDEO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_camera_permission_to_video;
                        }
                    }
                }

                if(permissionStrId != 0) {
                    showToast(permissionStrId);
                }
            }

            // Permissions that are already granted move the chain forward exactly as a fresh grant
            // does.
            @Override
            public void onPermissionPreGranted(@NonNull String permissionsName) {
                if(permissionsName.equals(Manifest.permission.READ_PHONE_STATE)) {
                    checkRecordAudioPermission(Manifest.permission.RECORD_AUDIO, meetingUrlParams, skypeCode);
                } else if(permissionsName.equals(Manifest.permission.RECORD_AUDIO) && skypeCode != 0) {
                    checkRecordAudioPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, meetingUrlParams, skypeCode);
                } else if(permissionsName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && skypeCode == VIDEO_ACTIVITY_CODE) {
                    checkRecordAudioPermission(Manifest.permission.CAMERA, meetingUrlParams, skypeCode);
                } else if(skypeCode == AUDIO_ACTIVITY_CODE) {
                    joinAudioSkype(meetingUrlParams);
                } else if(skypeCode == VIDEO_ACTIVITY_CODE) {
                    joinVideoSkype(meetingUrlParams);
                }
            }

            // Shows the reason in a dialog whose button asks again through
            // requestAfterExplanation. The loading overlay is dismissed first. When no message
            // matches the permission and flow, no dialog appears.
            @Override
            public void onPermissionNeedExplanation(@NonNull final String permissionName) {
                LoadingView.dismiss();
                int permissionStrId = 0;
                if(skypeCode == 0) {
                    if(permissionName.equals(Manifest.permission.RECORD_AUDIO)) {
                        permissionStrId = R.string.why_need_record_audio_permission;
                    }
                } else {
                    if (permissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
                        if(skypeCode == AUDIO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_phone_status_permission_to_audio;
                        } else if(skypeCode == VIDEO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_phone_status_permission_to_video;
                        }
                    } else if (permissionName.equals(Manifest.permission.RECORD_AUDIO)) {
                        if(skypeCode == AUDIO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_record_audio_permission_to_audio;
                        } else if(skypeCode == VIDEO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_record_audio_permission_to_video;
                        }
                    } else if (permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if(skypeCode == AUDIO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_sdcard_permission_to_audio;
                        } else if(skypeCode == VIDEO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_sdcard_permission_to_video;
                        }
                    } else if (permissionName.equals(Manifest.permission.CAMERA)) {
                        if(skypeCode == VIDEO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_camera_permission_to_video;
                        }
                    }
                }

                if (permissionStrId != 0) {
                    String permissionStr = getString(permissionStrId);
                    AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(
                            MessageListActivity.this,
                            getString(R.string.permission_request_title),
                            getString(R.string.permission_allow_prompt),
                            permissionStr,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    permissionHelper.requestAfterExplanation(permissionName);
                                }
                            }
                    );
                    if (!alertDialog.isShowing()) {
                        alertDialog.show();
                    }
                }
            }

            // After a permanent denial, the system settings screen is the only way forward, and
            // the dialog's button opens it.
            @Override
            public void onPermissionReallyDeclined(@NonNull final String permissionName) {
                LoadingView.dismiss();
                int permissionStrId = 0;
                if(skypeCode == 0) {
                    if(permissionName.equals(Manifest.permission.RECORD_AUDIO)) {
                        permissionStrId = R.string.why_need_record_audio_permission;
                    }
                } else {
                    if (permissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
                        if(skypeCode == AUDIO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_phone_status_permission_to_audio;
                        } else if(skypeCode == VIDEO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_phone_status_permission_to_video;
                        }
                    } else if (permissionName.equals(Manifest.permission.RECORD_AUDIO)) {
                        if(skypeCode == AUDIO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_record_audio_permission_to_audio;
                        } else if(skypeCode == VIDEO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_record_audio_permission_to_video;
                        }
                    } else if (permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if(skypeCode == AUDIO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_sdcard_permission_to_audio;
                        } else if(skypeCode == VIDEO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_sdcard_permission_to_video;
                        }
                    } else if (permissionName.equals(Manifest.permission.CAMERA)) {
                        if(skypeCode == VIDEO_ACTIVITY_CODE) {
                            permissionStrId = R.string.why_need_camera_permission_to_video;
                        }
                    }
                }

                if (permissionStrId != 0) {
                    String permissionStr = getString(permissionStrId);
                    AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(
                            MessageListActivity.this,
                            getString(R.string.permission_request_title),
                            getString(R.string.permission_allow_prompt),
                            permissionStr,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    permissionHelper.openSettingsScreen();
                                }
                            }
                    );
                    if (!alertDialog.isShowing()) {
                        alertDialog.show();
                    }
                }

            }

            // When the helper needs no permission at all, meeting flows join straight away and
            // recording does nothing more here.
            @Override
            public void onNoPermissionNeeded(@NonNull Object o) {
                if(skypeCode == AUDIO_ACTIVITY_CODE) {
                    joinAudioSkype(meetingUrlParams);
                } else if(skypeCode == VIDEO_ACTIVITY_CODE) {
                    joinVideoSkype(meetingUrlParams);
                }
            }
        });
        permissionHelper.setForceAccepting(false).request(permissionNameParam);
    }
    // <<<<<<<<<<<<<<<<<<<<<<end check audio permission>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    
    public void downPullRefresh() {
        // Loads older messages. The offset grows by the rows already shown, the list is re-read
        // and sorted with MessageEntity as the comparator, and after 100 ms the adapter is updated
        // and the refresh header closed. If the row count did not grow, a toast says there is no
        // more data. Otherwise the selection moves to the new count - (old offset + 20). Example:
        // old offset 0 with 20 rows and 40 loaded gives selection 40 - 20 = 20.
        final int index = start;
        final int count = adapter.getCount();
        start += count;
        messages = MessageDB.getMessages(this, _talkId, start);
        Collections.sort(messages, new MessageEntity());

        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != adapter) {
                    adapter.setData(messages, _talkId);
                    listView.onRefreshComplete();
                    if (null != messages && messages.size() == count) {
                        listView.getRefreshableView().setSelection(0);
                        Toast.makeText(MessageListActivity.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                    } else {
                        listView.getRefreshableView().setSelection(adapter.getCount() - (index + 20));
                    }
                }
            }
        }, 100);
    }

    /**
     * 显示PopupWindow
     */
    private void showPopupWindow() {
        // Shows the mask view and opens a 120 dp menu at the right edge below the title bar;
        // dismissing the menu hides the mask again. Detail starts with CLEAN_DATA_REFRESH so the
        // list reloads afterwards. History may return a message to forward.
        view.setVisibility(View.VISIBLE);
        View popupView = View.inflate(this, R.layout.chat_check_option, null);
        popupView.findViewById(R.id.tv_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                Intent intent = new Intent(MessageListActivity.this, TalkDetailActivity.class);
                intent.putExtra("talkId", _talkId);
                startActivityForResult(intent, CLEAN_DATA_REFRESH);
            }
        });
        popupView.findViewById(R.id.tv_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                Intent intent = new Intent(MessageListActivity.this, MessageHistoryListActivity.class);
                intent.putExtra("talkId", _talkId);
                startActivityForResult(intent, MESSAGE_HISTORY_CODE);
            }
        });

        mPopupWindow = new PopupWindow(popupView, DensityUtils.dp2px(120), ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        int[] location = new int[2];
        mAbTitleBar2.getLocationInWindow(location);
        // y is the title bar's top in window coordinates plus its height, so the menu's top meets
        // the bar's bottom edge.
        mPopupWindow.showAtLocation(contentView, Gravity.TOP | Gravity.RIGHT, 0, location[1] + mAbTitleBar2.getHeight());
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MessageListActivity.this.view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Writes the state that onCreate restores. forwardMessage is stored as MessageSerializer JSON,
     * the format onCreate parses back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (imageUri != null) {
            outState.putParcelable("ImageUri", imageUri);
        }
        if (forwardMessage != null) {
            JsonWriter writer = new JsonWriter();
            MessageSerializer.SerializeMessage(writer, forwardMessage, new MessageFormat());
            outState.putString("forwardMessage", writer.close());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops the proximity sensor and any voice playback, then sends the read mark while the
     * activity still has its talk loaded.
     */
    @Override
    protected void onPause() {
        _boAudioManager.unregisterSensorListener();
        adapter.stopPlayRecord();
        markRead();
        super.onPause();
    }

    /**
     * Refreshes the title and the detail button. In group talks the button shows only for a
     * current participant. All other talk types, including a talk missing from the database, show
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        audioRecordingView.onActivityResumed();
        setTitle();
        if(TalkDB.getTalk(this, _talkId) != null && TalkDB.getTalk(this, _talkId).Type == TalkType.Group) {
            if (!Guid.isNullOrEmpty(_talkId)) {
                ArrayList<TalkParticipantEntity> participants = TalkParticipantDB.getTalkParticipants(this, _talkId);
                if (participants != null && participants.size() > 0) {
                    Guid ownerId = TalkTimeApplication.getUserId(this);

                    List<Guid> userIds = new ArrayList<>();
                    for (TalkParticipantEntity e : participants) {
                        userIds.add(e.UserId);
                    }

                    if (!userIds.contains(ownerId)) {
                        imageView.setVisibility(View.INVISIBLE);
                        imageView.setClickable(false);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setClickable(true);
                    }
                }
            } else {
                imageView.setVisibility(View.INVISIBLE);
                imageView.setClickable(false);
            }
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setClickable(true);
        }

        // A talk deleted while this screen was hidden closes the screen; a database error is only
        // logged.
        try {
            if(!Guid.isNullOrEmpty(_talkId)) {
                TalkEntity talkEntity = TalkDB.getTalk(this, _talkId);
                if(talkEntity == null) {
                    finish();
                }
            }
        } catch (Exception e) {
            Logger.error("MessageListActivity", "Failed to get talk from db", e);
        }
    }

    /**
     * Redraws the existing rows on return without reading the database again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public PullToRefreshListView getListView() {
        return listView;
    }

    /**
     * One-to-one titles use the directory name of the participant who is not the current user (the
     * last such participant, if several). Named groups use the custom pattern with name and
     * participant count. Otherwise the temporary name is shown. A talk missing from the database
     * leaves the title unchanged.
     */
    private void setTitle(){
        if(_talkId != null) {
            TalkEntity talk =  TalkDB.getTalk(this, _talkId);
            if(talk != null) {
                if(talk.Type.equals(TalkType.OneToOne)){
                    Guid participantUserId = Guid.empty;
                    ArrayList<TalkParticipantEntity> participants =  talk.Participants;

                    for(TalkParticipantEntity participant : participants){
                        if(!TalkTimeApplication.getUserId(this).equals(participant.UserId)){
                            participantUserId = participant.UserId;
                        }
                    }
                    // The directory lookup is asynchronous, and onFailure keeps whatever title is
                    // showing.
                    CollaborationHeart.getDirectoryRepository().getUser(participantUserId, new DirectoryRepository.OnUserData() {
                        @Override
                        public void onSuccess(DirectoryUser user, boolean fromNetwork)
                        {
                            mAbTitleBar2.setTitleText(user.name);
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                } else if(!TextUtils.isEmpty(talk.Name)){
                    String pattern = getResources().getString(R.string.talk_custom_title_patten);
                    mAbTitleBar2.setTitleText(java.text.MessageFormat.format(pattern, talk.Name, talk.Participants.size()));
                } else if (!TextUtils.isEmpty(talk.temporaryName)) {
                    mAbTitleBar2.setTitleText(talk.temporaryName);
                }
            }
        }
    }

    /**
     * Part of BOAudioManagerInterface; it starts and stops the audio manager's proximity sensor
     * listener.
     */
    @Override
    public void registerProximitySensor() {
        _boAudioManager.registerSensorListener();
    }

    @Override
    public void unregisterProximitySensor() {
        _boAudioManager.unregisterSensorListener();
    }


    /**
     * Ignores ids of other talks, so a preview for another talk neither reloads nor scrolls this
     * list.
     */
    public void refresh(Guid talkId) {
        if ((!Guid.isNullOrEmpty(talkId) && talkId.equals(_talkId))) {
            refreshNotScroll(talkId);
            scrollToEnd();
        }
    }

    /**
     * Runs the database read and the adapter update on the UI thread, which lets observers firing
     * on other threads call this method. The talk id is copied into a final local for the
     * Runnable.
     */
    public void refreshNotScroll(Guid talkId) {
        if(!Guid.isNullOrEmpty(talkId)) {
            final Guid curTalkId = talkId;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messages = MessageDB.getMessages(MessageListActivity.this, curTalkId, start);
                    if (null != messages && null != adapter) {
                        adapter.setData(messages, _talkId);
                    }
                }
            });
        }
    }

    /**
     * Posted, so the selection is applied after the list has taken the newly set data. The inner
     * null checks cover fields that change before the Runnable runs.
     */
    public void scrollToEnd() {
        if (adapter != null && listView != null && adapter.getCount() > 0) {

            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (listView != null && adapter != null) {
                        listView.getRefreshableView().setSelection(adapter.getCount() - 1);
                    }
                }
            });

        }
    }

    /**
     * Only RESULT_OK results are handled, and only after the adapter and the input view exist.
     * Each request code below maps to one kind of returned data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if(null != adapter && null != audioRecordingView) {
                // A forward from history. An existing target talk first becomes this screen's
                // talk, because sendForwardMessage sends to _talkId. With no talk id, the "users"
                // extra creates a talk first, and the send waits for that callback.
                if(requestCode == MESSAGE_HISTORY_CODE) {
                    String strForwardMsg = data.getStringExtra("forwardMessage");
                    if (!TextUtils.isEmpty(strForwardMsg)) {
                        try {
                            forwardMessage = MessageSerializer.DeserializeMessage(new JSONObject(strForwardMsg));
                            if (null != forwardMessage) {
                                Guid talkId = (Guid)data.getSerializableExtra("talkId");
                                if(!Guid.isNullOrEmpty(talkId)) {
                                    getTalkEntity(talkId);
                                    initializeTalkAndAdapter(talkId, false);
                                    sendForwardMessage(forwardMessage, talkId);
                                } else {
                                    newTalk(data, new OnNewTalkCompleted() {
                                        @Override
                                        public void newTalkCompleted(Guid talkId, boolean succeeded) {
                                            initializeTalkAndAdapter(talkId, false);
                                            sendForwardMessage(forwardMessage, talkId);
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if (requestCode == PhotoUtility.REQUEST_SELECT_PHOTOS) {
                    // Each picked image is copied into the talk's attachment folder under a new
                    // attachment id. GIFs are sent as picked, with the size read from the file.
                    // Other images pass through PhotoOperation and go out as image/jpeg, sized
                    // from the processed file. A failed copy skips only that image.
                    ArrayList<ImageItem> selectedImageItem = (ArrayList<ImageItem>) data.getSerializableExtra("selectedImageItem");
                    boolean isOrigin = data.getBooleanExtra("isOrigin", false);
                    if (selectedImageItem != null) {
                        for (final ImageItem item : selectedImageItem) {
                            File file = new File(item.imagePath);
                            try {
                                final Attachment attachment = new Attachment();
                                attachment.id = Guid.newGuid();
                                attachment.name = file.getName();
                                attachment.mimeType = AttachmentExtension.getMimeType(file.getName());
                                final String newFilePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.id.toString());
                                StorageUtility.copyFile(file, new File(newFilePath));

                                if ("image/gif".equals(attachment.mimeType)) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    ImageUtility.getBitmapOptions(newFilePath, options);
                                    attachment.width = options.outWidth;
                                    attachment.height = options.outHeight;
                                    sendMessageWithAttachment(newFilePath, attachment);
                                } else {
                                    photoOperation.perform(newFilePath, true, isOrigin, new PhotoOperation.PhotoOperationDelegate() {
                                        @Override
                                        public void didFinishPhotoOperation(PhotoOperation operation, String finalFilePath, int attachmentWidth, int attachmentHeight) {
                                            attachment.mimeType = "image/jpeg";
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            ImageUtility.getBitmapOptions(finalFilePath, options);
                                            attachment.width = options.outWidth;
                                            attachment.height = options.outHeight;
                                            sendMessageWithAttachment(finalFilePath, attachment);
                                        }

                                        @Override
                                        public void didFailedPhotoOperation(PhotoOperation operation) {
                                            Toast.makeText(MessageListActivity.this, R.string.image_process_gettakenimage_failed, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO_WITH_PREVIEW) {
                    // The camera result is copied the same way and always goes through
                    // PhotoOperation in this branch, labelled image/jpeg from the start.
                    String path = data.getStringExtra("ImagePath");
                    boolean isOrigin = data.getBooleanExtra("isSendOrigin", false);
                    String newFilePath = null;
                    final Attachment attachment = new Attachment();
                    File file = new File(path);
                    try {
                        attachment.id = Guid.newGuid();
                        attachment.name = file.getName();
                        attachment.mimeType = "image/jpeg";
                        newFilePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.id.toString());
                        StorageUtility.copyFile(file, new File(newFilePath));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    photoOperation.perform(newFilePath, true, isOrigin, new PhotoOperation.PhotoOperationDelegate() {
                        @Override
                        public void didFinishPhotoOperation(PhotoOperation operation, String finalFilePath, int attachmentWidth, int attachmentHeight) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            ImageUtility.getBitmapOptions(finalFilePath, options);
                            attachment.width = options.outWidth;
                            attachment.height = options.outHeight;
                            sendMessageWithAttachment(finalFilePath, attachment);
                        }

                        @Override
                        public void didFailedPhotoOperation(PhotoOperation operation) {
                            Toast.makeText(MessageListActivity.this, R.string.image_process_gettakenimage_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (requestCode == CHOOSE_USE_TO_SEND_CARD_CODE) {
                    // The picked user's id, as a string, becomes the card attachment.
                    DirectoryUser user = (DirectoryUser) data.getExtras().get("user");
                    sendCardMessage(user.id.toString());
                } else if (requestCode == CHOOSE_FORWARD_MESSAGE_CODE) {
                    // The same flow as a forward from history, using the forwardMessage stored by
                    // startForwardMessagePickFriend. Without a stored message the result is
                    // ignored.
                    if(forwardMessage != null) {
                        Guid talkId = (Guid)data.getSerializableExtra("talkId");
                        if(!Guid.isNullOrEmpty(talkId)) {
                            getTalkEntity(talkId);
                            initializeTalkAndAdapter(talkId, false);
                            sendForwardMessage(forwardMessage, talkId);
                        } else {
                            newTalk(data, new OnNewTalkCompleted() {
                                @Override
                                public void newTalkCompleted(Guid talkId, boolean succeeded) {
                                    initializeTalkAndAdapter(talkId, false);
                                    sendForwardMessage(forwardMessage, talkId);
                                }
                            });
                        }
                    }
                } else if (requestCode == AudioRecordingView.PICK_FILE_REQUEST_CODE) { //choose file
                    // The input view turns the picker result into a path. An empty name lets
                    // sendFileMessage use the file's own name.
                    String path = audioRecordingView.gotFilePath(data);
                    sendFileMessage(path, "");
                } else if (requestCode == AudioRecordingView.GET_LOCATION_ACTION) {
                    sendLocationMessage(audioRecordingView.gotLocationLat(data), audioRecordingView.gotLocationAddress(data));
                } else if (requestCode == CLEAN_DATA_REFRESH) { //cleanData
                    // Returning from the detail screen reloads the list through the paging method.
                    downPullRefresh();
                } else if (requestCode == VIDEO_ACTIVITY_CODE) {
                    // VideoActivity2 returned. The flag is reset so a later ESTABLISHED state can
                    // open the screen again, the video conversation is left and the SDK handles
                    // are dropped.
                    VideoActivity2.isGo = false;
                    try {
                        anonymousConversation.leave();
                        configurationManager = null;
                        application = null;
                    } catch (SFBException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == AUDIO_ACTIVITY_CODE) {
                    // The audio counterpart: it resets AudioActivity's flag, leaves the audio
                    // conversation and drops the audio SDK handles.
                    AudioActivity.isGo = false;
                    try {
                        anonymousConversation2.leave();
                        configurationManager2 = null;
                        application2 = null;
                    } catch (SFBException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == AT_PICK_ACTIVITY_CODE) {
                    // Replaces the '@' just typed (one position before the cursor) with "@name "
                    // and records the mention. Example: "hi @" with the cursor at 4 gives index 3,
                    // begin "hi " and end "", so the text becomes "hi @bob " with a mention at
                    // 4..8. A cursor at 0 has no '@' before it, so nothing changes.
                    DirectoryUser chooseUser = (DirectoryUser) data.getSerializableExtra("User");
                    if (null != chooseUser) {
                        final EditText sendEdit = audioRecordingView.getSendEdit();
                        int index = sendEdit.getSelectionStart();
                        if (index != 0) {
                            index = index - 1;
                            String oldString = sendEdit.getText().toString();
                            String beginString = oldString.substring(0, index);
                            String endString = oldString.substring(index + 1, oldString.length());
                            String atUserString = "@" + chooseUser.name + " ";
                            if (beginString.length() + endString.length() + atUserString.length() < 500) {
                                sendEdit.setText(beginString + atUserString + endString);

                                sendEdit.setSelection(atUserString.length() + index);

                                if (!atLists.isEmpty()) {
                                    Iterator<AtUsersEntity> iterator = atLists.iterator();
                                    while (iterator.hasNext()) {
                                        AtUsersEntity atItem = iterator.next();
                                        if (atItem.endIndex > index) {
                                            if (atItem.startIndex > index) {
                                                atItem.startIndex += atUserString.length();
                                                atItem.endIndex += atUserString.length();
                                            } else {
                                                iterator.remove();
                                            }
                                        }
                                    }
                                }

                                AtUsersEntity atUsersEntity = new AtUsersEntity();
                                atUsersEntity.isAtString = true;
                                atUsersEntity.userId = chooseUser.id;
                                atUsersEntity.userName = chooseUser.name;
                                atUsersEntity.startIndex = index + 1;
                                atUsersEntity.endIndex = atUserString.length() + index;
                                atLists.add(atUsersEntity);
                            }
                        }
                    }
                } else if(requestCode == IMAGE_DETAIL_ACTIVITY_CODE) {
                    responseToImageDetailOperation(data);
                }
            }
        }
    }

    /**
     * The detail screen returns a message id and whether to forward; a missing flag counts as a
     * forward. A forward opens the talk picker; otherwise the adapter resends the message. An
     * empty id, or one not in the database, does nothing.
     */
    private void responseToImageDetailOperation(Intent data) {
        boolean isForwardOperation = data.getBooleanExtra("IsForwardOperation", true);
        Guid messageId = (Guid)data.getSerializableExtra("messageId");
        if(!Guid.isNullOrEmpty(messageId)){
            MessageEntity messageEntity = MessageDB.getMessage(MessageListActivity.this, messageId);
            if(null != messageEntity) {
                if(isForwardOperation) {
                    startForwardMessagePickFriend(messageEntity);
                } else {
                    adapter.resendMessage(messageEntity);
                }
            }
        }
    }

    @Override
    public void onSkypeType() {

        // Acts only when SkypeUtils reports the client installed. It asks the server for this
        // talk's meeting URLs and sends them as a meeting message. A non-zero result code shows an
        // error toast, and a transport failure only closes the loading view.
        boolean haveInstall = SkypeUtils.haveInstall();
        if(haveInstall){
            HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
            if(null != httpEngine) {
                LoadingView.show(this, this);
                GetSkypeUrl getSkypeUrl = new GetSkypeUrl(_talkId);
                httpEngine.invokeAsync(getSkypeUrl, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isFromCache) {
                        LoadingView.dismiss();
                        GetSkypeUrl.Result result = ((GetSkypeUrl) httpInvokeItem).getOutput();
                        if (result.code == 0L) {
                            sendSkypeMessage(result.skypeMeetingUrl, result.skypeJoinConferenceUrl);
                        } else {
                            showToast(R.string.operation_http_error);
                        }

                    }
                    @Override
                    public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                        LoadingView.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Starts a talk with no completion callback.
     */
    private void newTalk(Intent data) {
        newTalk(data, null);
    }
    private void newTalk(Intent data, final OnNewTalkCompleted onNewTalkCompleted) {
        //start chat
        LoadingView.show(this, this, R.string.start_chat);

        // Users come from the "users" extra. One user goes through queryTalk for the talk with
        // that user. Several users create a new talk with the current user as Creator and the rest
        // as Attendees. The title is set at once, before the server answers: the user's name, or
        // the pattern with the count plus one for the current user (3 picked gives 4). A failure
        // shows a toast and closes the screen.
        ArrayList<DirectoryUser> selectedUsers = (ArrayList<DirectoryUser>) data.getSerializableExtra("users");
        if (selectedUsers.size() == 1) {
            SendMessage.queryTalk(this, null, selectedUsers.get(0).id, new OnGettingTalk() {
                @Override
                public void onTalkGot(Guid talkId) {
                    LoadingView.dismiss();
                    initializeTalkAndAdapter(talkId, false);

                    // The callback runs only after the talk is loaded, so a caller's send goes to
                    // the new talk.
                    if(null != onNewTalkCompleted) {
                        onNewTalkCompleted.newTalkCompleted(talkId, true);
                    }
                }

                @Override
                public void onGettingTalkFailed() {
                    LoadingView.dismiss();
                    Toast.makeText(MessageListActivity.this, R.string.create_talk_failed, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            mAbTitleBar2.setTitleText(selectedUsers.get(0).name);
        } else {
            ArrayList<TalkParticipantEntity> participantEntities = new ArrayList<>();
            TalkParticipantEntity talkParticipant = new TalkParticipantEntity();
            talkParticipant.Role = TalkParticipantRole.Creator;
            talkParticipant.UserId = TalkTimeApplication.getUserId(this);
            participantEntities.add(talkParticipant);
            for (DirectoryUser user : selectedUsers) {
                TalkParticipantEntity talkParticipantEntity = new TalkParticipantEntity();
                talkParticipantEntity.Role = TalkParticipantRole.Attendee;
                talkParticipantEntity.UserId = user.id;
                participantEntities.add(talkParticipantEntity);
            }
            SendMessage.createTalk(this, null, participantEntities, new OnGettingTalk() {
                @Override
                public void onTalkGot(Guid talkId) {
                    LoadingView.dismiss();
                    LoginConfiguration.setActivityStayAtChatListId(MessageListActivity.this, talkId);
                    initializeTalkAndAdapter(talkId, false);

                    if(null != onNewTalkCompleted) {
                        onNewTalkCompleted.newTalkCompleted(talkId, true);
                    }
                }

                @Override
                public void onGettingTalkFailed() {
                    LoadingView.dismiss();
                    Toast.makeText(MessageListActivity.this, R.string.create_talk_failed, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

            String pattern = getResources().getString(R.string.talk_title_patten);
            String titleStr = java.text.MessageFormat.format(pattern, selectedUsers.size() + 1);
            mAbTitleBar2.setTitleText(titleStr);

        }
    }

    private void newTalkFromAppointment(Intent data) {
        // Works like newTalk for a list of user ids from "appointmentUsers", with no completion
        // callback. For one user the title comes from the directory, falling back to the pattern
        // with 1. For several users, createTalk receives appointmentName, and the title is that
        // name or the pattern with the count plus one.
        LoadingView.show(this, this, R.string.start_chat);

        ArrayList<Guid> selectedUsers = (ArrayList<Guid>) data.getSerializableExtra("appointmentUsers");
        String appointmentName = data.getStringExtra("appointmentName");
        if (selectedUsers.size() == 1) {
            SendMessage.queryTalk(this, null, selectedUsers.get(0), new OnGettingTalk() {
                @Override
                public void onTalkGot(Guid talkId) {
                    LoadingView.dismiss();
                    initializeTalkAndAdapter(talkId, false);
                }

                @Override
                public void onGettingTalkFailed() {
                    LoadingView.dismiss();
                    Toast.makeText(MessageListActivity.this, R.string.create_talk_failed, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            CollaborationHeart.getDirectoryRepository().getUser(selectedUsers.get(0), new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    if(user != null) {
                        mAbTitleBar2.setTitleText(user.name);
                    } else {
                        String pattern = getResources().getString(R.string.talk_title_patten);
                        String titleStr = java.text.MessageFormat.format(pattern, 1);
                        mAbTitleBar2.setTitleText(titleStr);
                    }

                }
                @Override
                public void onFailure() {
                    String pattern = getResources().getString(R.string.talk_title_patten);
                    String titleStr = java.text.MessageFormat.format(pattern, 1);
                    mAbTitleBar2.setTitleText(titleStr);
                }

            });
        } else {
            ArrayList<TalkParticipantEntity> participantEntities = new ArrayList<>();
            TalkParticipantEntity talkParticipant = new TalkParticipantEntity();
            talkParticipant.Role = TalkParticipantRole.Creator;
            talkParticipant.UserId = TalkTimeApplication.getUserId(this);
            participantEntities.add(talkParticipant);
            for (Guid userId : selectedUsers) {
                TalkParticipantEntity talkParticipantEntity = new TalkParticipantEntity();
                talkParticipantEntity.Role = TalkParticipantRole.Attendee;
                talkParticipantEntity.UserId = userId;
                participantEntities.add(talkParticipantEntity);
            }
            SendMessage.createTalk(this, appointmentName, participantEntities, new OnGettingTalk() {
                @Override
                public void onTalkGot(Guid talkId) {
                    LoadingView.dismiss();
                    LoginConfiguration.setActivityStayAtChatListId(MessageListActivity.this, talkId);
                    initializeTalkAndAdapter(talkId, false);
                }

                @Override
                public void onGettingTalkFailed() {
                    LoadingView.dismiss();
                    // In this path the toast is posted through runOnUiThread, and then the screen
                    // closes.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MessageListActivity.this, R.string.create_talk_failed, Toast.LENGTH_SHORT).show();
                        }
                    });

                    finish();
                }
            });

            if (TextUtils.isEmpty(appointmentName)) {
                String pattern = getResources().getString(R.string.talk_title_patten);
                String titleStr = java.text.MessageFormat.format(pattern, selectedUsers.size() + 1);
                mAbTitleBar2.setTitleText(titleStr);
            } else {
                mAbTitleBar2.setTitleText(appointmentName);
            }

        }
    }
    
    /**
     * Maps a URL's extension to a MIME type after lowercasing it, so "PHOTO.JPG" yields
     * image/jpeg. An unknown or missing extension falls back to application/octet-stream.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (TextUtils.isEmpty(type)) {
            type = "application/octet-stream";
        }
        return type;
    }



    /**
     * Switches the screen to talkId and sets _talkId even when the talk is missing. A missing talk
     * backs out through onBackPressed. Otherwise it sets the title, marks the talk read, clears
     * talk notifications and loads messages from the current offset into the shared list. Returns
     * the entity, or null.
     */
    public TalkEntity getTalkEntity(Guid talkId) {
        TalkEntity talkEntity;
        _talkId = talkId;
        talkEntity = TalkDB.getTalk(this, _talkId);
        if(talkEntity == null){
            onBackPressed();
        }else{
            setActionBarTitle(talkEntity);
            markRead();
            ModuleApplication.clearTalkTimeNotification(getApplicationContext());
            messages = MessageDB.getMessages(this, _talkId, start);
        }
        return talkEntity;
    }

    /**
     * Sends a read mark only when the talk has unread messages and a last message date. The date
     * is converted to UTC and formatted as yyyy-MM-dd HH:mm:ss.SSS. On result code 0,
     * clearTalkUnreadCountAndAt resets the local state, the new total unread count is posted as
     * 5191, and 521 follows.
     */
    private void markRead() {
        if (!Guid.isNullOrEmpty(_talkId) && adapter != null) {
            final TalkEntity talkEntity = TalkDB.getTalk(MessageListActivity.this, _talkId);
            if (talkEntity != null && talkEntity.unreadCount > 0 && talkEntity.lastMessageDate != null) {
                HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
                if (httpEngine != null) {
                    MessageMarkRead messageMarkRead = new MessageMarkRead(DirectoryConfiguration.getUserId(this), _talkId,
                            DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(talkEntity.lastMessageDate), "yyyy-MM-dd HH:mm:ss.SSS"));
                    httpEngine.invokeAsync(messageMarkRead, 3, true, new HttpEngineCallback() {
                        @Override
                        public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                            HttpInvokeItem.HttpInvokeItemStandardOutput result = (HttpInvokeItem.HttpInvokeItemStandardOutput) httpInvokeItem.getResultObject();
                            if (result.code == 0L) {
                                TalkDB.clearTalkUnreadCountAndAt(MessageListActivity.this, _talkId);
                                NotificationCenter.getInstance().postNotification(5191, TalkDB.getAllUnreadMessageNumber(MessageListActivity.this));
                                NotificationCenter.getInstance().postNotification(521, null);
                            }
                        }

                        @Override
                        public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Loads a talk fully: getTalkEntity switches the talk and fills messages, then the list is
     * sorted with MessageEntity as comparator, the attachment store is pointed at this talk's
     * folder, and the adapter is filled and scrolled to the end. A talk missing from the database
     * stops after getTalkEntity.
     */
    private void initializeTalkAndAdapter(final Guid talkId, final boolean isSendMessages) {
        final TalkEntity talkEntity = getTalkEntity(talkId);
        if (null != talkEntity) {
            Collections.sort(messages, new MessageEntity());
            Attachment.initialize(AttachmentDirectory.getTalkTimeAttachmentDir(_talkId));
            adapter.setData(messages, _talkId);
            scrollToEnd();
        }
    }

    /**
     * Stores the message, then lets the user pick a target talk. The choice comes back under
     * CHOOSE_FORWARD_MESSAGE_CODE.
     */
    public void startForwardMessagePickFriend(MessageEntity message) {
        forwardMessage = message;
        Intent intent = new Intent(this, PickTalkActivity.class);
        startActivityForResult(intent, CHOOSE_FORWARD_MESSAGE_CODE);
    }

    /**
     * Sends a message's content again, to talkId. Callers must already have made talkId the
     * current _talkId, because the actual sends go to _talkId. The first attachment decides the
     * path: location and card are rebuilt from their fields. Any other attachment is reused when
     * forwarding within the same talk, or copied on the server into the target talk first. A
     * message without attachments sends its text.
     */
    private void sendForwardMessage(MessageEntity message, final Guid talkId) {
        if (null != message) {
            // Puts the input view into its sending state; onPreview, onSendSuccessful or
            // onSendFailed end it with sendMessageCompleted.
            audioRecordingView.sendMessageStart();

            if (!TextUtils.isEmpty(message.AttachmentsJson)) {
                ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(message.AttachmentsJson));
                if (null != attachments && attachments.size() > 0) {
                    final Attachment forwardAttachment = attachments.get(0);
                    // Location and card attachments carry no file, so they are rebuilt as new
                    // messages with fresh attachment ids.
                    if (forwardAttachment.type == AttachmentType.LOCATION) {
                        double[] location = { forwardAttachment.latitude, forwardAttachment.longitude };
                        sendLocationMessage(location, forwardAttachment.address);
                    } else if(forwardAttachment.type == AttachmentType.CARD) {
                        sendCardMessage(forwardAttachment.BusinessCard);
                    } else if (talkId.equals(message.TalkId)) {
                        // Same talk: the attachment is already stored there, so its JSON goes out
                        // unchanged with no file upload.
                        JsonWriter writer = new JsonWriter();
                        Attachment.serialize(writer, attachments);
                        SendMessage.generateMessageAndSendNoFile(this, _talkId, DirectoryConfiguration.getUserId(this), "", writer.close(), this);
                    } else {
                        // Another talk: CopyAttachment returns the id of the server-side copy. A
                        // new attachment with that id and the original name, type, size, duration
                        // and dimensions is sent without a file. An empty result shows an error
                        // toast.
                        HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
                        if (null != httpEngine) {
                            CopyAttachment copyAttachment = new CopyAttachment(talkId, message);
                            httpEngine.invokeAsync(copyAttachment, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                                @Override
                                public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isFromCache) {
                                    LoadingView.dismiss();
                                    CopyAttachment.Result result = ((CopyAttachment) httpInvokeItem).getOutput();
                                    if (result.code == 0L && result.addedAttachmentIds.size() > 0) {
                                        Attachment attachment = new Attachment();
                                        attachment.id = result.addedAttachmentIds.get(0);
                                        attachment.name = forwardAttachment.name;
                                        attachment.mimeType = forwardAttachment.mimeType;
                                        attachment.type = forwardAttachment.type;
                                        attachment.duration = forwardAttachment.duration;
                                        attachment.size = forwardAttachment.size;
                                        attachment.width = forwardAttachment.width;
                                        attachment.height = forwardAttachment.height;
                                        ArrayList<Attachment> attachments = new ArrayList<>();
                                        attachments.add(attachment);
                                        JsonWriter writer = new JsonWriter();
                                        Attachment.serialize(writer, attachments);
                                        SendMessage.generateMessageAndSendNoFile(MessageListActivity.this, _talkId, DirectoryConfiguration.getUserId(MessageListActivity.this), "", writer.close(), MessageListActivity.this);
                                    } else {
                                        showToast(R.string.operation_http_error);
                                    }
                                }

                                @Override
                                public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isFromCache) {
                                    LoadingView.dismiss();
                                }
                            });
                        }
                    }
                } else {
                    sendTextMessage(forwardMessage.Text);
                }
            } else {
                sendTextMessage(forwardMessage.Text);
            }
            // Cleared once the send has started. The asynchronous copy callback uses its own
            // captured attachment rather than this field.
            forwardMessage = null;
        }
    }

    /**
     * Skips empty or whitespace-only text, so "  " sends nothing.
     */
    private void sendTextMessage(String messageText) {
        if (!TextUtils.isEmpty(messageText) && !TextUtils.isEmpty(messageText.trim())) {
            audioRecordingView.sendMessageStart();

            SendMessage.generateMessageAndSend(this,
                    _talkId, TalkTimeApplication.getUserId(this),
                    messageText, "", null, this);
        }
    }

    /**
     * A card is an attachment holding only the user's id string, with the businessCard MIME type,
     * sent with empty text and no file.
     */
    private void sendCardMessage(String userId) {
        ArrayList<Attachment> attachments = new ArrayList<>();
        Attachment attachment = new Attachment();
        attachment.id = Guid.newGuid();
        attachment.mimeType = "application/collaboration.businessCard";
        attachment.BusinessCard = userId;
        attachment.name = "";
        attachments.add(attachment);

        JsonWriter writer = new JsonWriter();
        Attachment.serialize(writer, attachments);
        SendMessage.generateMessageAndSend(this, _talkId, TalkTimeApplication.getUserId(this), "", writer.close(), null, this);
    }

    /**
     * Falls back to a plain text send when no mentions are recorded; otherwise atLists goes along
     * with the text.
     */
    private void sendAtMessage(String messageText) {
        if (!TextUtils.isEmpty(messageText) && !TextUtils.isEmpty(messageText.trim())) {
            if (atLists.isEmpty()) {
                sendTextMessage(messageText);
            } else {
                audioRecordingView.sendMessageStart();

                SendMessage.atMessageAndSend(this, _talkId, TalkTimeApplication.getUserId(this), messageText, atLists, this);
            }
        }
    }

    /**
     * point holds latitude, then longitude. Size and duration are 0 because no file is sent.
     */
    private void sendLocationMessage(double[] point, String address) {
        ArrayList<Attachment> attachments = new ArrayList<>();
        Attachment attachment = new Attachment();
        attachment.id = Guid.newGuid();
        attachment.mimeType = "application/collaboration.location";
        attachment.size = 0;
        attachment.name = "";
        attachment.duration = 0;
        attachment.latitude = point[0];
        attachment.longitude = point[1];
        attachment.address = address;
        attachments.add(attachment);

        JsonWriter writer = new JsonWriter();
        Attachment.serialize(writer, attachments);
        SendMessage.generateMessageAndSend(this, _talkId, TalkTimeApplication.getUserId(this), "", writer.close(), null, this);
    }

    /**
     * Both URLs are required, and a missing one sends nothing. This method and the video and audio
     * variants below differ only in the MIME type of the attachment.
     */
    private void sendSkypeMessage(String skypeUrl, String skypeJoinConferenceUrl){
        if(TextUtils.isEmpty(skypeUrl) || TextUtils.isEmpty(skypeJoinConferenceUrl)) {
            return;
        }
        ArrayList<Attachment> attachments = new ArrayList<>();
        Attachment attachment = new Attachment();
        attachment.id = Guid.newGuid();
        attachment.mimeType = "application/collaboration.skype";
        attachment.meetingUrl = skypeUrl;
        attachment.joinConferenceUrl = skypeJoinConferenceUrl;
        attachment.size = 0;
        attachment.name = "";
        attachment.duration = 0;
        attachment.latitude = 0;
        attachment.longitude = 0;
        attachment.address = "";
        attachments.add(attachment);

        JsonWriter writer = new JsonWriter();
        Attachment.serialize(writer, attachments);

        SendMessage.generateMessageAndSend(this, _talkId, TalkTimeApplication.getUserId(this), "", writer.close(), null, this);
    }

    /**
     * Called by onSkypeVideoType once the server has returned the meeting URLs.
     */
    private void sendSkypeVideoMessage(String skypeUrl, String skypeJoinConferenceUrl){
        if(TextUtils.isEmpty(skypeUrl) || TextUtils.isEmpty(skypeJoinConferenceUrl)) {
            return;
        }
        ArrayList<Attachment> attachments = new ArrayList<>();
        Attachment attachment = new Attachment();
        attachment.id = Guid.newGuid();
        attachment.mimeType = "application/collaboration.skype.video";
        attachment.meetingUrl = skypeUrl;
        attachment.joinConferenceUrl = skypeJoinConferenceUrl;
        attachment.size = 0;
        attachment.name = "";
        attachment.duration = 0;
        attachment.latitude = 0;
        attachment.longitude = 0;
        attachment.address = "";
        attachments.add(attachment);

        JsonWriter writer = new JsonWriter();
        Attachment.serialize(writer, attachments);

        SendMessage.generateMessageAndSend(this, _talkId, TalkTimeApplication.getUserId(this), "", writer.close(), null, this);
    }

    /**
     * Called by onSkypeAudioType once the server has returned the meeting URLs.
     */
    private void sendSkypeAudioMessage(String skypeUrl, String skypeJoinConferenceUrl){
        if(TextUtils.isEmpty(skypeUrl) || TextUtils.isEmpty(skypeJoinConferenceUrl)) {
            return;
        }
        ArrayList<Attachment> attachments = new ArrayList<>();
        Attachment attachment = new Attachment();
        attachment.id = Guid.newGuid();
        attachment.mimeType = "application/collaboration.skype.audio";
        attachment.meetingUrl = skypeUrl;
        attachment.joinConferenceUrl = skypeJoinConferenceUrl;
        attachment.size = 0;
        attachment.name = "";
        attachment.duration = 0;
        attachment.latitude = 0;
        attachment.longitude = 0;
        attachment.address = "";
        attachments.add(attachment);

        JsonWriter writer = new JsonWriter();
        Attachment.serialize(writer, attachments);

        SendMessage.generateMessageAndSend(this, _talkId, TalkTimeApplication.getUserId(this), "", writer.close(), null, this);
    }

    /**
     * Copies a built-in GIF into the talk's attachment folder and sends it with the
     * image/collaboration.gif type. The dimensions are read from the source file. Any failure,
     * including a failed copy, is swallowed and nothing is sent.
     */
    private void sendGifMessage(String resourcePath) {
        File srcFile = new File(resourcePath);
        final Attachment attachment = new Attachment();
        try {
            attachment.id = Guid.newGuid();
            attachment.name = srcFile.getName();
            attachment.mimeType = "image/collaboration.gif";
            String newFilePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.id.toString());
            StorageUtility.copyFile(srcFile, new File(newFilePath));
            BitmapFactory.Options options = new BitmapFactory.Options();
            ImageUtility.getBitmapOptions(resourcePath,options);
            attachment.width = options.outWidth;
            attachment.height=options.outHeight;
            sendMessageWithAttachment(newFilePath, attachment);

        } catch (Exception e) {

        }
    }

    /**
     * A file picked inside the app, so the MIME type comes from the file's own name.
     */
    private void sendFileMessage(String filePath, String fileName) {
        sendFileMessage(false, filePath, fileName);
    }

    /**
     * Copies the file into the talk's folder under a new id and sends it. For a share, the MIME
     * type comes from the given name rather than from the path; images also get their pixel size.
     * A failed copy only prints the error and sends nothing.
     */
    private void sendFileMessage(boolean fromMoss, String filePath, String fileName) {
        File file = new File(filePath);
        final Attachment attachment = new Attachment();
        try {
            attachment.id = Guid.newGuid();
            attachment.name = !TextUtils.isEmpty(fileName) ? fileName : file.getName();

            if(fromMoss) {
                attachment.mimeType = AttachmentExtension.getMimeType(fileName);
            } else {
                attachment.mimeType = AttachmentExtension.getMimeType(file.getName());
            }
            String newFilePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.id.toString());
            StorageUtility.copyFile(file, new File(newFilePath));
            if (attachment.mimeType.startsWith("image")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                ImageUtility.getBitmapOptions(newFilePath, options);
                attachment.width = options.outWidth;
                attachment.height=options.outHeight;
            }
            sendMessageWithAttachment(newFilePath, attachment);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the recording under a new attachment id in this talk's folder and sends it as
     * audio/collaboration.amr with its duration. A failed copy is logged and nothing is sent.
     */
    private void sendRecordAudioMessage(String recorderPath, float duration) {
        File file = new File(recorderPath);
        final Attachment attachment = new Attachment();
        try {
            attachment.id = Guid.newGuid();
            attachment.name = file.getName();
            attachment.mimeType = "audio/collaboration.amr";
            attachment.duration = duration;
            String tempFilePath = AttachmentDirectory.getTalkTimeAttachmentPath(this._talkId, attachment.id.toString());
            StorageUtility.copyFile(file, new File(tempFilePath));
            sendMessageWithAttachment(tempFilePath, attachment);
        } catch (IOException e) {
            Logger.error("TaskLogActicity", "covert file stream to bytes error", e);
        }
    }

    /**
     * Sends only when the file exists. The size is the byte length of the whole file read into
     * memory, and the file itself is passed along for upload.
     */
    private void sendMessageWithAttachment(String attachmentFilePath, Attachment attachment) {

        File file = new File(attachmentFilePath);
        if (file.exists()) {
            attachment.size = StorageUtility.getFileBytes(attachmentFilePath).length;
            ArrayList<Attachment> attachments = new ArrayList<>();
            attachments.add(attachment);

            JsonWriter writer = new JsonWriter();
            Attachment.serialize(writer, attachments);
            SendMessage.generateMessageAndSend(this, _talkId, TalkTimeApplication.getUserId(this), "", writer.close(), file, this);
        }
    }

    /**
     * Saves the trimmed input as the talk's draft on every path, and posts 521 when it is not
     * empty. An open input panel is closed instead of leaving. Otherwise the talk-on-screen mark
     * is cleared and the screen closes. getTalkEntity also comes here when a talk is missing.
     */
    @Override
    public void onBackPressed() {
        String inputText = audioRecordingView.getText().trim();
        if (!TextUtils.isEmpty(inputText)) {
            NotificationCenter.getInstance().postNotification(521, null);
        }
        DraftUtility.saveDraft(_talkId, inputText);
        // From a share, the main screen action is started with "from share" and an app id in its
        // bundle before this screen finishes.
        if (isFromShare) {
            Intent intent = new Intent();
            intent.setAction("buleoffice.mainactivity");
            Bundle bundle = new Bundle();
            bundle.putBoolean("from share", true);
            bundle.putSerializable("AppId", Guid.parse("4C553C91-C6FF-4195-A392-0A475C4764FB"));
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else if (audioRecordingView.isOpen) {
            audioRecordingView.close();
        } else {
            LoginConfiguration.setActivityStayAtChatListId(MessageListActivity.this, Guid.empty);
            finish();
        }
    }

    /**
     * Clears the input only for messages with text, so a photo or file send does not wipe what is
     * being typed. Posting 517 makes observerRefreshTalk reload the list from the database.
     */
    @Override
    public void onSendSuccessful(Guid talkId, Date timestamp, Object message) {
        if (null != adapter && null != audioRecordingView) {
            MessageEntity messageEntity = (MessageEntity) message;
            if (!TextUtils.isEmpty(messageEntity.Text)) {
                audioRecordingView.clearText();
            }
            audioRecordingView.sendMessageCompleted();
            NotificationCenter.getInstance().postNotification(517, "");
            NotificationCenter.getInstance().postNotification(521, "");
        }
    }

    /**
     * A failed send also reloads the list through 517, so the message's stored state shows, and it
     * re-enables the input view.
     */
    @Override
    public void onSendFailed(Guid talkId, Object message) {
        if (null != adapter && null != audioRecordingView) {
            audioRecordingView.sendMessageCompleted();
            NotificationCenter.getInstance().postNotification(517, "");
            NotificationCenter.getInstance().postNotification(521, "");
        }
    }

    /**
     * Called before the server answers. The local message is appended to the adapter, and the list
     * is reloaded and scrolled when it belongs to this talk.
     */
    @Override
    public void onPreview(Object data) {
        if (null != audioRecordingView && null != adapter) {
            MessageEntity message = (MessageEntity) data;
            if (!TextUtils.isEmpty(message.Text)) {
                audioRecordingView.clearText();
            }
            // Emptied because the recorded mentions belonged to the text just sent.
            atLists.clear();
            audioRecordingView.sendMessageCompleted();
            adapter.addData(message);
            refresh(message.TalkId);
        }
    }

    /**
     * One-to-one talks take the directory name of the first participant who is not the current
     * user, fetched asynchronously. Groups use the custom pattern with name and participant count,
     * or the count-only pattern when the name is empty.
     */
    private void setActionBarTitle(TalkEntity talkEntity) {
        if (talkEntity.Type == TalkType.OneToOne) {
            for (final TalkParticipantEntity talkParticipantEntity : talkEntity.Participants) {
                if (!talkParticipantEntity.UserId.equals(TalkTimeApplication.getUserId(this))) {
                    CollaborationHeart.getDirectoryRepository().getUser(talkParticipantEntity.UserId, new DirectoryRepository.OnUserData() {
                        @Override
                        public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                            mAbTitleBar2.setTitleText(user.name);
                        }

                        @Override
                        public void onFailure() {
                            Logger.error("MessageList", "Failed to get user from DirectoryRepository:" + talkParticipantEntity.UserId.toString());
                        }
                    });
                    break;
                }
            }
        } else {
            if(!TextUtils.isEmpty(talkEntity.Name)) {
                String pattern = getResources().getString(R.string.talk_custom_title_patten);
                mAbTitleBar2.setTitleText(java.text.MessageFormat.format(pattern, talkEntity.Name, talkEntity.Participants.size()));
            } else {
                String pattern = getResources().getString(R.string.talk_title_patten);
                mAbTitleBar2.setTitleText(java.text.MessageFormat.format(pattern, talkEntity.Participants.size()));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Removes the three observers added in onCreate and the phone receiver before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        NotificationCenter.getInstance().removeObserver(517, observerRefreshTalk);
        NotificationCenter.getInstance().removeObserver(8301, netWorkLost);
        NotificationCenter.getInstance().removeObserver(529, observerRefreshTalkRecall);

        unregisterPhoneBroadcastReceiver();
        // A running audio meeting is torn down here too, since its views belong to this activity.
        if(skypeAudioMenu != null && skypeAudio != null) {
            if (skypeAudioMenu.getVisibility() == View.VISIBLE || skypeAudio.getVisibility() == View.VISIBLE) {
                showToast(R.string.network_disable);
                try {
                    if (anonymousConversation2 != null) {
                        AudioView.isGo = false;
                        skypeAudio.exit();
                        skypeAudioMenu.exit();
                        skypeAudioMenu.setVisibility(View.GONE);
                        skypeAudio.setVisibility(View.GONE);
                        onBackPressed();
                        anonymousConversation2.leave();
                        anonymousConversation2.removeOnPropertyChangedCallback(conversationPropertyChangeListener2);
                        configurationManager2 = null;
                        application2 = null;
                    }
                } catch (SFBException e) {
                    e.printStackTrace();
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Cancel only redraws the list and keeps the screen. Any other button reports RESULT_OK to the
     * caller and closes.
     */
    public void showDialogShare(Intent intent) {
        FileShareDialog fileShareDialog = new FileShareDialog(this);
        fileShareDialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.share_cancel) {
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        fileShareDialog.showDialog(intent);
    }

    // >>>>>>>>>>>>>>>>>>>>>skype for business

    @Override
    public void onSkypeAudioType() {
        // Asks the server for this talk's meeting URLs and sends them as an audio meeting message.
        // A non-zero result code shows an error toast.
        HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
        if(null != httpEngine) {
            LoadingView.show(this, this, R.string.skype_create_meeting);
            GetSkypeUrl getSkypeUrl = new GetSkypeUrl(_talkId);
            httpEngine.invokeAsync(getSkypeUrl, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isFromCache) {
                    LoadingView.dismiss();
                    GetSkypeUrl.Result result = ((GetSkypeUrl) httpInvokeItem).getOutput();
                    if (result.code == 0L) {
                        sendSkypeAudioMessage(result.skypeMeetingUrl, result.skypeJoinConferenceUrl);
                    } else {
                        showToast(R.string.operation_http_error);
                    }

                }
                @Override
                public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                    LoadingView.dismiss();
                }
            });
        }
    }

    private void showInputDialog(String defaultInputUrl) {
        SkypeInputDialog skypeInputDialog = new SkypeInputDialog(this, android.R.style.Theme_Dialog, R.layout.skype_url_input);
        skypeInputDialog.setDefaultInputUrl(defaultInputUrl);
        skypeInputDialog.setInputMeetingUrlListener(new SkypeInputDialog.InputMeetingUrlListener() {
            @Override
            public void onClickListener(Dialog dialog, String meetingUrl) {
                dialog.dismiss();
                sendSkypeAudioMessage(meetingUrl, null);
            }
        });
        skypeInputDialog.show();
    }

    /**
     * Blocked while the minimized audio menu shows, which means an audio meeting is running.
     * Otherwise it works like onSkypeAudioType but sends a video meeting message.
     */
    @Override
    public void onSkypeVideoType() {
        if(skypeAudioMenu.getVisibility() == View.VISIBLE) {
            showToast(R.string.already_in_skype_meeting);
        } else {
            HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
            if(null != httpEngine) {
                LoadingView.show(this, this, R.string.skype_create_meeting);
                GetSkypeUrl getSkypeUrl = new GetSkypeUrl(_talkId);
                httpEngine.invokeAsync(getSkypeUrl, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isFromCache) {
                        LoadingView.dismiss();
                        GetSkypeUrl.Result result = ((GetSkypeUrl) httpInvokeItem).getOutput();
                        if (result.code == 0L) {
                            sendSkypeVideoMessage(result.skypeMeetingUrl, result.skypeJoinConferenceUrl);
                        } else {
                            showToast(R.string.operation_http_error);
                        }

                    }
                    @Override
                    public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                        LoadingView.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Connects the floating menu and the full audio view in both directions, and hooks this
     * activity's listeners for close, minimize, open and disconnect.
     */
    private void initSkypeView() {
        skypeAudioMenu = (DragView) findViewById(R.id.skypeAudioMeun);
        skypeAudio = (AudioView) findViewById(R.id.skypeAudio);

        skypeAudioMenu.setDragMenuClickListener(skypeAudio);
        skypeAudioMenu.setDragMenuClickListener(dragMenuClickListener);
        skypeAudio.setAudioViewMenuOperationResultListener(skypeAudioMenu);
        skypeAudio.setAudioViewOperationListener(audioViewOperationListener);
    }

    private MessageListActivity.PhoneBroadcastReceiver phoneBroadcastReceiver;

    /**
     * Listens for phone state changes at the highest priority. The null check keeps the receiver
     * from being registered twice.
     */
    public void registerPhoneBroadcastReceiver() {
        if (phoneBroadcastReceiver == null) {
            phoneBroadcastReceiver = new MessageListActivity.PhoneBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PHONE_STATE");
            filter.setPriority(Integer.MAX_VALUE);
            registerReceiver(phoneBroadcastReceiver, filter);
        }
    }

    public void unregisterPhoneBroadcastReceiver() {
        if (phoneBroadcastReceiver != null) {
            unregisterReceiver(phoneBroadcastReceiver);
        }
    }

    /**
     * Starts the permission chain with READ_PHONE_STATE for the audio flow, carrying the meeting
     * URL from the tapped message.
     */
    @Override
    public void onSkypeAudioMessageClick(final String meetingUrlParams) {
        checkRecordAudioPermission(Manifest.permission.READ_PHONE_STATE, meetingUrlParams, AUDIO_ACTIVITY_CODE);
    }

    /**
     * Stores the title bar height, which the minimize step uses as its pivot. When the minimized
     * menu shows, a meeting is already running. Otherwise the loading view appears and the join
     * starts with the directory lookup.
     */
    private void joinAudioSkype(String meetingUrlParams) {
        actionbarHeight = mAbTitleBar2.getHeight();

        if (skypeAudioMenu.getVisibility() == View.VISIBLE) {
            showToast(R.string.already_in_skype_meeting);
        } else {
            LoadingView.show(this, this, R.string.join_skype_for_business_audio);
            meetingUrl = meetingUrlParams;
            joinSkypeForGetUser(meetingUrl);
        }


    }

    /**
     * First step of the audio join: fetches the current user from the directory to get a display
     * name and an id for the later steps. A null user just closes the loading view.
     */
    private void joinSkypeForGetUser(final String meetingUri) {
        CollaborationHeart.getDirectoryRepository().getUser(DirectoryConfiguration.getUserId(this), new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                if (user != null) {
                    userName = user.name;
                    userId = user.id;
                    joinSkypeForGetAvailableUserName(meetingUri, userName);
                } else {
                    LoadingView.dismiss();
                }
            }

            @Override
            public void onFailure() {
                LoadingView.dismiss();
                showToast(R.string.skype_get_user_name_fail);
            }
        });

    }

    /**
     * Second step: the server returns the participant name to use in the meeting for this display
     * name, and it replaces userName.
     */
    private void joinSkypeForGetAvailableUserName(final String meetingUri, final String userNameParams) {
        HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
        if (null != httpEngine) {
            GetJoinSkypeName getJoinSkypeName = new GetJoinSkypeName(meetingUri, userNameParams);
            httpEngine.invokeAsync(getJoinSkypeName, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isFromCache) {
                    GetJoinSkypeName.Result result = ((GetJoinSkypeName) httpInvokeItem).getOutput();
                    if (result.code == 0L) {
                        userName = result.participantName;
                        joinSkypeForJoinSkypeMeeting(meetingUri, userName, userId);
                    } else {
                        LoadingView.dismiss();
                        showToast(R.string.skype_join_audio_meeting_fail);
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                    LoadingView.dismiss();
                }
            });
        } else {
            LoadingView.dismiss();
            showToast(R.string.skype_join_audio_meeting_fail);
        }
    }

    /**
     * Third step: the server registers the join, the SDK joins anonymously under userName, the
     * state callback is attached and a 30 s timer starts. Reaching ESTABLISHED in
     * updateConversationState2 cancels the timer. Otherwise the timer tells the server to quit,
     * leaves the conversation and detaches.
     */
    private void joinSkypeForJoinSkypeMeeting(final String meetingUri, final String userNameParams, final Guid userId) {
        HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
        if (null != httpEngine) {
            JoinSkypeMeeting joinSkypeMeeting = new JoinSkypeMeeting(meetingUri, userNameParams, userId);
            httpEngine.invokeAsync(joinSkypeMeeting, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isFromCache) {
                    JoinSkypeMeeting.Result result = ((JoinSkypeMeeting) httpInvokeItem).getOutput();
                    if (result.code == 0L) {
                        try {
                            application2 = Application.getInstance(getBaseContext());
                            devicesManager2 = application2.getDevicesManager();

                            configurationManager2 = application2.getConfigurationManager();
                            // Enable preview features
                            configurationManager2.enablePreviewFeatures(true);
                            // Enable these if you want to allow video on a cellular connection
                            configurationManager2.setRequireWiFiForVideo(false);
                            configurationManager2.setRequireWiFiForAudio(false);

                            // Set the maximum number of video channels.
                            configurationManager2.setMaxVideoChannelCount(5);

                            configurationManager2.setEndUserAcceptedVideoLicense();

                            mAnonymousSession2 = application2.joinMeetingAnonymously(userName, URI.create(meetingUri));
                            anonymousConversation2 = mAnonymousSession2.getConversation();
                            conversationPropertyChangeListener2 = new ConversationPropertyChangeListener2();
                            anonymousConversation2.addOnPropertyChangedCallback(conversationPropertyChangeListener2);
                            // Timer tasks run on their own thread, so the timeout work is moved to
                            // the UI thread before touching views.
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                LoadingView.dismiss();
                                                showToast(R.string.skype_join_meeting_time_out);
                                                quitSkypeMeeting(meetingUri, userId);
                                                timer = null;
                                                AudioView.isGo = false;
                                                if (anonymousConversation2 != null) {
                                                    if (anonymousConversation2.canLeave()) {
                                                        anonymousConversation2.leave();
                                                    }
                                                    anonymousConversation2.removeOnPropertyChangedCallback(conversationPropertyChangeListener2);
                                                    anonymousConversation2 = null;
                                                }
                                            } catch (SFBException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }, DELAY_JOIN_MEETING_TIMEOUT);

                        } catch (SFBException e) {
                            e.printStackTrace();
                            LoadingView.dismiss();
                            showToast(R.string.skype_join_audio_meeting_fail);
                        }
                    } else {
                        LoadingView.dismiss();
                        showToast(R.string.skype_join_audio_meeting_fail);
                    }

                }
                @Override
                public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                    LoadingView.dismiss();
                    showToast(R.string.skype_join_audio_meeting_fail);
                }
            });
        } else {
            LoadingView.dismiss();
            showToast(R.string.skype_join_audio_meeting_fail);

        }
    }

    /**
     * Tells the server that this user left the meeting. Both the success and the failure result
     * are ignored.
     */
    private void quitSkypeMeeting(final String meetingUri, final Guid userId) {
        HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
        if (null != httpEngine) {
            QuitSkypeMeeting quitSkypeMeeting = new QuitSkypeMeeting(meetingUri, userId);
            httpEngine.invokeAsync(quitSkypeMeeting, 3, true, new HttpEngineCallback() {

                @Override
                public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {

                }

                @Override
                public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {

                }
            });
        }

    }

    /**
     * Blocked while an audio meeting runs. When the talk has changed from its original type to
     * something other than one-to-one, a toast says video is for one-to-one talks, and the
     * permission chain then starts as usual.
     */
    @Override
    public void onSkypeVideoMessageClick(String meetingUrl) {
        if(skypeAudioMenu.getVisibility() == View.VISIBLE) {
            showToast(R.string.already_in_skype_meeting);
        } else {
            TalkEntity newTalk = TalkDB.getTalk(this, _talkId);
            TalkType newTalkType = null;
            if (newTalk != null) {
                newTalkType = newTalk.Type;
            }

            if ((newTalkType != null) && (!newTalkType.equals(oldTalkType))) {

                if (!TalkType.OneToOne.equals(newTalkType)) {
                    showToast(R.string.skype_join_video_just_for_onetoone);
                }
            }
            checkRecordAudioPermission(Manifest.permission.READ_PHONE_STATE, meetingUrl, VIDEO_ACTIVITY_CODE);
        }
    }

    /**
     * Parses the meeting URL, looks up the current user and joins anonymously under their
     * directory name using the video fields. It adds the state callback and a 30 s timeout as the
     * audio join does, with no server join or quit call. updateConversationState opens
     * VideoActivity2 once the conversation is established.
     */
    private void joinVideoSkype(final String meetingUrl) {
        LoadingView.show(this, this, R.string.join_skype_for_business_video);
        final URI meetingUri = URI.create(meetingUrl);

        CollaborationHeart.
                getDirectoryRepository().
                getUser(
                        DirectoryConfiguration.getUserId(MessageListActivity.this),
                        new DirectoryRepository.OnUserData() {
                            @Override public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                                try {
                                    if (user != null) {
                                        application = Application.getInstance(getBaseContext());
                                        devicesManager = application.getDevicesManager();

                                        configurationManager = application.getConfigurationManager();
                                        configurationManager.enablePreviewFeatures(true);
                                        configurationManager.setRequireWiFiForVideo(false);
                                        configurationManager.setRequireWiFiForAudio(false);
                                        configurationManager.setMaxVideoChannelCount(5);
                                        configurationManager.setEndUserAcceptedVideoLicense();

                                        mAnonymousSession = application.joinMeetingAnonymously(user.name, meetingUri);
                                        anonymousConversation = mAnonymousSession.getConversation();
                                        conversationPropertyChangeListener = new ConversationPropertyChangeListener();
                                        anonymousConversation.addOnPropertyChangedCallback(conversationPropertyChangeListener);
                                        timer = new Timer();
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            LoadingView.dismiss();
                                                            showToast(R.string.skype_join_meeting_time_out);
                                                            timer = null;
                                                            VideoActivity2.isGo = false;
                                                            if (anonymousConversation != null) {
                                                                if (anonymousConversation.canLeave()) {
                                                                    anonymousConversation.leave();
                                                                }
                                                                anonymousConversation.removeOnPropertyChangedCallback(conversationPropertyChangeListener);
                                                                anonymousConversation = null;
                                                            }
                                                        } catch (SFBException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        }, DELAY_JOIN_MEETING_TIMEOUT);
                                    } else {
                                        showToast(R.string.skype_get_user_name_fail);
                                    }
                                } catch (SFBException e) {
                                    e.printStackTrace();
                                    showToast(R.string.skype_join_video_meeting_fail);
                                }
                            }

                            @Override public void onFailure() {
                                showToast(R.string.skype_get_user_name_fail);
                            }
                        }
                );
    }


    /**
     * On a ringing phone call, an audio meeting that is not on hold and can be held is put on hold
     * through the audio view. Other call states are ignored, and any error is only printed.
     */
    class PhoneBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int callState = telephonyManager.getCallState();
                switch (callState) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (anonymousConversation2 != null) {
                            boolean onHold = anonymousConversation2.getAudioService().isOnHold();
                            if (!onHold && anonymousConversation2.getAudioService().canSetHold() && skypeAudio != null) {
                                skypeAudio.toggleHold();
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a single-choice friend picker with an empty exclusion list. The chosen user returns
     * under CHOOSE_USE_TO_SEND_CARD_CODE and becomes a card.
     */
    @Override
    public void onCardType() {
        Intent intent = new Intent(mContext, PickFriendsActivity.class);
        intent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.TALK_TIME));
        intent.putExtra("MainColorRes", R.color.talk_time);
        intent.putExtra("IconRes", R.drawable.icon_menu_ichat);
        intent.putExtra("BackgroundRes", R.drawable.actionbar_ichat_bg);
        ArrayList<Guid> users = new ArrayList<>();
        intent.putExtra("withoutUsers", users);
        intent.putExtra("isSingleSelected", true);
        intent.putExtra("title", mContext.getResources().getString(R.string.pick_friends_title));
        startActivityForResult(intent, CHOOSE_USE_TO_SEND_CARD_CODE);
    }

    /**
     * Asks the server for this talk's attachments whose MIME type is any image type that MimeUtils
     * lists, as of the current time, and then opens the pager at the tapped message. A failure, a
     * non-zero code or an empty list only closes the loading view.
     */
    @Override
    public void onShowImagePageListener(final Guid messageId) {
        HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
        if(httpEngine != null) {
            LoadingView.show(mContext, this);
            JsonWriter jsonWriter = new JsonWriter();
            jsonWriter.beginObject();
            jsonWriter.name("MimeTypes");
            jsonWriter.beginArray();

            List<String> imageTypes = MimeUtils.getImageMimeTypeList();
            for(String keyItem : imageTypes) {
                jsonWriter.value(keyItem);
            }

            jsonWriter.endArray();
            jsonWriter.endObject();
            FetchAttachments getAttachments = new FetchAttachments(_talkId, 0, 999, DateTimeUtility.getDateTimeString(new Date()), jsonWriter);
            httpEngine.invokeAsync(getAttachments, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                    LoadingView.dismiss();
                    FetchAttachments.Result result = ((FetchAttachments)httpInvokeItem).getOutput();

                    if(result.code == 0) {
                        ArrayList<Attachment> attachments = result.attachments;
                        if(attachments != null && !attachments.isEmpty()) {
                            showImagesImagePager(attachments, messageId);
                        }
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                    LoadingView.dismiss();
                }
            });
        }
    }

    /**
     * Each image is inserted at the front, so the pager gets them in reverse of the server's
     * order. currentPosition is the last index whose message id matches the tapped one, or 0 if
     * none does. Example: server order A, B, C gives C, B, A, and tapping B opens at index 1.
     */
    private void showImagesImagePager(ArrayList<Attachment> attachments, Guid messageId) {
        if(!attachments.isEmpty()) {
            ArrayList<String> imageUrls = new ArrayList<>();
            ArrayList<Guid> imageMessageIds = new ArrayList<>();
            for(Attachment attachment : attachments) {
                if(attachment.type.equals(AttachmentType.IMAGE)) {
                    String url = TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id);
                    imageUrls.add(0, url);
                    imageMessageIds.add(0, attachment.MessageId);
                }
            }

            int currentPosition = 0;
            for(int i = 0; i < imageMessageIds.size(); i++) {
                if(imageMessageIds.get(i).equals(messageId)) {
                    currentPosition = i;
                }
            }
            Intent intent = CollaborationIntentCenter.createImagePagerIntentViaUrls(this, imageUrls, imageMessageIds, currentPosition);
            mContext.startActivity(intent);
        }
    }


    private ArrayList<String> getImageUrlsViaAttachments(ArrayList<Attachment> attachments) {
        ArrayList<String> urlList = new ArrayList<>();

        for(Attachment attachment : attachments) {
            if(attachment.type.equals(AttachmentType.IMAGE)) {
                String url = TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id);
                urlList.add(url);
            }
        }

        Collections.reverse(urlList);

        return urlList;
    }


    /**
     * State for minimizing and reopening the audio meeting: the title bar height from
     * joinAudioSkype, and the audio view's size captured when it is minimized.
     */
    private int actionbarHeight ;
    private int contentHeight ;
    private int contentWidth ;
    /**
     * The current user's id and meeting display name, plus the meeting URL. The audio join fills
     * them, and the close paths use them to quit.
     */
    Guid userId ;
    String userName ;
    String meetingUrl ;
    private AudioView skypeAudio;
    private DragView skypeAudioMenu;

    private String meetingUrlHardCode = "https://meet.lync.com/example-tenant/example-user/MEETINGID";

    /**
     * SDK handles for the video meeting. The fields with a 2 suffix below hold the audio meeting,
     * so the two flows are kept apart.
     */
    Application application = null;
    ConfigurationManager configurationManager = null;
    AnonymousSession mAnonymousSession = null;
    DevicesManager devicesManager = null;
    ConversationPropertyChangeListener conversationPropertyChangeListener = null;
    Conversation anonymousConversation = null;
    /**
     * Reacts to state changes of the video conversation. On ESTABLISHED it cancels the join
     * timeout and opens VideoActivity2 with the conversation and devices. The static isGo flag
     * makes repeated callbacks start it only once. Any other state only closes the loading view.
     */
    public void updateConversationState() {
        boolean meetingJoined = false;
        Conversation.State state = anonymousConversation.getState();
        switch (state) {
            case ESTABLISHED:
                meetingJoined = true;
                break;
        }

        if (meetingJoined) {
            // Videos are available
            LoadingView.dismiss();
            if (!VideoActivity2.isGo) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                VideoActivity2.isGo = true;
                VideoActivity2.setConversationAndDevice(anonymousConversation, devicesManager);
                startActivityForResult(new Intent(this, VideoActivity2.class), VIDEO_ACTIVITY_CODE);
            }
        } else {
            LoadingView.dismiss();
            // Waiting...
        }
    }

    /**
     * Receives the SDK's property callbacks for the video conversation; only the state property
     * leads to work.
     */
    class ConversationPropertyChangeListener extends com.microsoft.office.sfb.appsdk.Observable.OnPropertyChangedCallback {

        @Override
        public void onPropertyChanged(com.microsoft.office.sfb.appsdk.Observable observable, int propertyId) {
            switch (propertyId) {
                // property 2 is the conversation state
                case 2:
                    updateConversationState();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The audio meeting's SDK handles, set in joinSkypeForJoinSkypeMeeting and nulled by the
     * teardown paths.
     */
    Application application2 = null;
    ConfigurationManager configurationManager2 = null;
    AnonymousSession mAnonymousSession2 = null;
    DevicesManager devicesManager2 = null;
    ConversationPropertyChangeListener2 conversationPropertyChangeListener2 = null;
    Conversation anonymousConversation2 = null;

    /**
     * The audio counterpart. On ESTABLISHED the timeout is cancelled, and the in-screen AudioView
     * receives the conversation, devices, display name and URL and becomes visible, once per join
     * through AudioView.isGo.
     */
    public void updateConversationState2() {
        boolean meetingJoined = false;
        Conversation.State state = anonymousConversation2.getState();
        switch (state) {
            case ESTABLISHED:
                meetingJoined = true;
                break;
        }

        if (meetingJoined) {
            // Meeting joined
            LoadingView.dismiss();
            if (!AudioView.isGo) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                AudioView.isGo = true;
                skypeAudio.setConversationAndDevice(anonymousConversation2, devicesManager2, userName, meetingUrl);
                skypeAudio.setVisibility(View.VISIBLE);
            }
        } else {
            LoadingView.dismiss();
            // Waiting...
        }
    }

    /**
     * Receives the property callbacks for the audio conversation and forwards state changes to
     * updateConversationState2.
     */
    class ConversationPropertyChangeListener2 extends com.microsoft.office.sfb.appsdk.Observable.OnPropertyChangedCallback {

        @Override
        public void onPropertyChanged(com.microsoft.office.sfb.appsdk.Observable observable, int propertyId) {
            switch (propertyId) {
                // property 2 is the conversation state
                case 2:
                    updateConversationState2();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The pending join timeout for whichever meeting join started last. It is cancelled and nulled
     * on ESTABLISHED, or nulled after it fires.
     */
    Timer timer = null;

    /**
     * Handles the audio view's close, minimize and service-disconnect events.
     */
    AudioView.AudioViewOperationListener audioViewOperationListener = new AudioView.AudioViewOperationListener() {
        @Override public void onAudioViewOperationListener(AudioView.AudioViewOperationType type) {
            switch (type) {
                // Closing tells the server, hides both views and leaves, but only while the SDK
                // reports that the conversation can be left.
                case CLOSE:
                    try {
                        if (anonymousConversation2 != null && anonymousConversation2.canLeave()) {
                            AudioView.isGo = false;
                            quitSkypeMeeting(meetingUrl, userId);
                            skypeAudio.exit();
                            skypeAudioMenu.exit();
                            skypeAudioMenu.setVisibility(View.GONE);
                            skypeAudio.setVisibility(View.GONE);
                            anonymousConversation2.leave();
                            configurationManager2 = null;
                            application2 = null;
                        }
                    } catch (SFBException e) {
                        e.printStackTrace();
                    }
                    break;
                // Records the audio view's current size, which the menu's OPEN handler needs for
                // its grow pivot, and then swaps the full view for the floating menu.
                case NARROW:
                    contentHeight = skypeAudio.getHeight();
                    contentWidth = skypeAudio.getWidth();
                    // The pivot is the title bar height as a fraction of the view height; for
                    // example, 150 / 1500 gives 0.1.
                    final float y = (float) actionbarHeight / (float) contentHeight;
                    Log.e("", "contentHeight:" + contentHeight + ";contentWidth:" + contentWidth + ";actionBar.getHeight():" + actionbarHeight + ";y:" + y);
                    Animation scaleAnimation = new ScaleAnimation(1.0f, 0f, 1.0f, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, y);
                    scaleAnimation.setDuration(1000);
                    scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) {
                        }

                        @Override public void onAnimationEnd(Animation animation) {
                            skypeAudio.setVisibility(View.GONE);
                            skypeAudioMenu.setVisibility(View.VISIBLE);
                            ScaleAnimation scaleAnimation2 = new ScaleAnimation(0f, 1.0f, 0f, 1.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scaleAnimation2.setDuration(1000);
                            scaleAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
                            skypeAudioMenu.startAnimation(scaleAnimation2);
                        }

                        @Override public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    skypeAudio.setVisibility(View.GONE);
                    skypeAudioMenu.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

        }

        // The same teardown as close but without the canLeave check. The server is told, and the
        // conversation is left only when it exists.
        @Override public void onServiceDisconnected() {
            AudioView.isGo = false;
            try {

                quitSkypeMeeting(meetingUrl, userId);
                skypeAudio.exit();
                skypeAudioMenu.exit();
                skypeAudioMenu.setVisibility(View.GONE);
                skypeAudio.setVisibility(View.GONE);
                if (anonymousConversation2 != null) {
                    anonymousConversation2.leave();
                    configurationManager2 = null;
                    application2 = null;
                }
            } catch (SFBException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles the floating menu. OPEN shrinks the menu around its center and, when that finishes,
     * regrows the full audio view from the menu's position. CLOSE ends the meeting and plays an
     * explosion effect on the menu.
     */
    DragMuneClickListener dragMenuClickListener = new DragMuneClickListener() {
        @Override
        public void onClickMethod(DragView.DragMenuType type) {
            switch (type) {
                case OPEN:
                    float dragViewCenterPointX = skypeAudioMenu.getLeft() + skypeAudioMenu.getWidth() / 2;
                    float dragViewCenterPointY = skypeAudioMenu.getTop() + skypeAudioMenu.getHeight() / 2;
                    // The pivot is taken as a fraction of the audio view size stored on minimize.
                    // A menu centered at x 540 in a 1080 px wide view gives 0.5.
                    final float x = dragViewCenterPointX / (float) contentWidth;
                    final float y = dragViewCenterPointY / (float) contentHeight;
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0f, 1.0f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(1000);
                    scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) {
                        }

                        @Override public void onAnimationEnd(Animation animation) {
                            skypeAudioMenu.setVisibility(View.GONE);
                            skypeAudio.setVisibility(View.VISIBLE);
                            Animation scaleAnimation2 = new ScaleAnimation(0f, 1.0f, 0f, 1.0f, Animation.RELATIVE_TO_SELF, x, Animation.RELATIVE_TO_SELF, y);
                            scaleAnimation2.setDuration(1000);
                            scaleAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
                            skypeAudio.startAnimation(scaleAnimation2);
                        }

                        @Override public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    skypeAudioMenu.startAnimation(scaleAnimation);
                    break;
                case CLOSE:
                    try {
                        if (anonymousConversation2 != null && anonymousConversation2.canLeave()) {
                            AudioView.isGo = false;
                            quitSkypeMeeting(meetingUrl, userId);
                            skypeAudio.exit();
                            skypeAudioMenu.exit();
                            ExplosionField2 mExplosionField = ExplosionField2.attach2Window(MessageListActivity.this);
                            mExplosionField.explode(skypeAudioMenu);
                            skypeAudio.setVisibility(View.GONE);
                            anonymousConversation2.leave();
                            configurationManager2 = null;
                            application2 = null;
                        }
                    } catch (SFBException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;

            }
        }
    };

}
