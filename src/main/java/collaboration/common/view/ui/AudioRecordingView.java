/*
 * Implements a chat input bar: a text field with a send button, a hold-to-talk button that records
 * audio, and a collapsible panel below that shows either an action grid or paged emoji groups with
 * tabs and page dots. initialize inflates the layout and attaches the listeners. The static
 * recorder, the recording flag, a one-second Timer for the 60-second countdown and a 200 ms volume
 * poller share state, and they update the UI through a main-thread Handler. The panel's open state
 * lives in isOpen and is reported with pixel heights to the keyboard-opened listener and the
 * resize listener. File and location results come back to the host activity and are read with the
 * got* helpers.
 */
package collaboration.common.view.ui;

import android.Manifest;
import android.app.Activity;
import android.common.ActionBarStyle;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.audio.RecordUtility;
import android.common.exception.ApplicationException;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.common.R;
import collaboration.common.emoji.Emoji;
import collaboration.common.emoji.EmojiAdapter;
import collaboration.common.emoji.OnEmojiSelectedListener;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.view.PushAnimation;

import com.bo.permission.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as click listener only on the emoji tabs, where onClick turns a tab's Integer
 * tag into a tab switch; its own page-change methods stay empty because each pager gets its own
 * listener.
 */
public class AudioRecordingView
        extends LinearLayout
        implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Request codes passed to startActivityForResult for the file chooser and the location screen;
     * the host activity's onActivityResult has to match these values to route the result.
     */
    public static final int PICK_FILE_REQUEST_CODE = 80;//选择文件
    public static final int GET_LOCATION_ACTION = 85;//取地址

    /**
     * Message codes for handler: SUCCESS carries the elapsed second count for the countdown label,
     * ERROR puts the plain hold-to-record label back.
     */
    private static final int SUCCESS = 100;
    private static final int ERROR = 200;

    /**
     * Static, so one recorder is shared by every instance of this view in the process.
     */
    private static RecordUtility recorder = new RecordUtility();
    /**
     * Five volume images indexed 0 to 4; the volume poller clamps its computed level to 4 so the
     * index never leaves this array.
     */
    private static final int[] audioRecordVolumeResource = new int[]{
            R.drawable.icon_audio_record_volume1,
            R.drawable.icon_audio_record_volume2,
            R.drawable.icon_audio_record_volume3,
            R.drawable.icon_audio_record_volume4,
            R.drawable.icon_audio_record_volume5
    };

    /**
     * Passed unchanged to the file chooser as the "allowedMaxFileSize" extra.
     */
    public long allowedFileMaxSize;

    /**
     * True from a successful recorder start until release or the duration limit; the mode switch
     * button ignores clicks while it is set.
     */
    private boolean recording = false;
    private ImageView audioRecordVolume;
    private TextView audio_record_time;
    private RelativeLayout recordAudioLogView;
    private ImageView audioSwitchButton;
    private Button send;
    private EditText sendEdit;
    private Button sendAudioButton;

    private View actionView;
    private GridView actionGrid;
    private View hide;
    private View editView;
    private View addMoreBtn;
    private View emojiBtn;

    private ActionAdapter actionAdapter;

    private View inputPart;
    private View emojis;
    private RelativeLayout emojiPagerGroup;
    private LinearLayout indexGroup;
    private RadioGroup emojiTabGroup;

    private ArrayList<ViewPager> emojiPagers;
    private ArrayList<Button> emojiTabs;
    private ArrayList<EmojiAdapter> emojiAdapters;
    private Drawable circlePointPressed;
    private Drawable circlePoint;

    private int screenWidth;
    /**
     * Whether the action/emoji panel is expanded; set by open, close, closeWithoutAnimation, the
     * mode switch and a touch on the text field.
     */
    public boolean isOpen;
    /**
     * Index of the emoji group whose pager is showing; showIndexMark reads it to know how many
     * dots to draw.
     */
    private int currentPageIndex;

    /**
     * Bounds of the hold-to-talk button in its parent's coordinates, captured on ACTION_DOWN and
     * used by ACTION_MOVE to decide whether the finger is still on the button.
     */
    private Rect rect;
    //录音开始时间
    private long recordStartTime;
    /**
     * Created on the thread that builds the view, so messages from the Timer thread are handled on
     * the UI thread where the label can be changed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SUCCESS:
                    // msg.obj is the Integer count_time boxed by onStart; parsing its string gives
                    // back the same number.
                    int lastTime = Integer.parseInt(msg.obj.toString());

                    // Shows the seconds left: count_time 51 gives 9, count_time 60 gives 0, so the
                    // countdown covers only the last ten seconds of the 60-second limit.
                    audio_record_time.setText(getResources().getString(R.string.keyboard_hold_to_record_speak) + (60 - lastTime) + getResources().getString(R.string.keyboard_hold_to_record_speak_s));//倒计时
                    break;
                case ERROR:
                    audio_record_time.setText(R.string.keyboard_hold_to_record);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Ticks once per second while recording; onStop cancels it and sets it to null.
     */
    private Timer timer;
    /**
     * True while the finger is over the hold-to-talk button; a release with it false cancels the
     * recording instead of sending it.
     */
    private boolean isInside = false;
    /**
     * Seconds counted by the Timer thread since the recording started; reset to 0 only when onStop
     * cancels a live timer.
     */
    private int count_time = 0;
    private Runnable volumePoller;

    private OnKeyboardOpenedListener _onKeyboardOpenedListener = null;
    private OnSendButtonClickedListener _onSendButtonClickedListener = null;
    private OnEmojiSelectedListener _onGifSelectedListener = null;
    private OnRecordCompletedListener _onRecordCompletedListener = null;
    private OnPhotoTakenListener _onPhotoTakenListener;
    private OnRequestRecordPermissionListener _onRequestRecordPermissionListener = null;
    private OnClickSkypeListener onClickSkypeListener = null;
    private AddMoreOpenListener addMoreOpenListener = null;
    private OnClickSkypeVideoListener mOnClickSkypeVideoListener = null;
    private OnClickSkypeAudioListener onClickSkypeAudioListener = null;
    private OnClickCardListener onClickCardListener = null;
    private ActionBarStyle actionBarStyle = ActionBarStyle.iSpace;
    /**
     * Result of the last onSizeChanged: whether the view's height suggests the soft keyboard is
     * showing.
     */
    private boolean mIsKeyboardOpened = false;
    /**
     * Height recorded at the first shrink from a positive old height; later heights at or below it
     * still count as keyboard open.
     */
    private int mMenuOpenedHeight = 0;
    /**
     * openHeight is the view height minus the hide view, hideHeight the view height minus the
     * input part; both are the pixel values handed to the keyboard-opened listener.
     */
    private int openHeight;
    private int hideHeight;


    public AudioRecordingView(Context context) {
        super(context);
        initialize();
    }

    public AudioRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AudioRecordingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void setActionBarStyle(ActionBarStyle actionBarStyle) {
        this.actionBarStyle = actionBarStyle;
    }

    public void setOnKeyboardOpenedListener(OnKeyboardOpenedListener onKeyboardOpenedListener) {
        _onKeyboardOpenedListener = onKeyboardOpenedListener;
    }

    public void setOnSendButtonClickedListener(OnSendButtonClickedListener onSendButtonClickedListener) {
        _onSendButtonClickedListener = onSendButtonClickedListener;
    }

    public void setOnGifSelectedListener(OnEmojiSelectedListener onGifSelectedListener) {
        _onGifSelectedListener = onGifSelectedListener;
    }

    public void setOnRecordCompletedListener(OnRecordCompletedListener onRecordCompletedListener) {
        _onRecordCompletedListener = onRecordCompletedListener;
    }

    public void setOnPhotoTakenListener(OnPhotoTakenListener onPhotoTakenListener) {
        _onPhotoTakenListener = onPhotoTakenListener;
    }

    public OnRequestRecordPermissionListener get_onRequestRecordPermissionListener() {
        return _onRequestRecordPermissionListener;
    }

    /***        点击语音说话时，首次进行权限申请                            **/
    public void set_onRequestRecordPermissionListener(OnRequestRecordPermissionListener _onRequestRecordPermissionListener) {
        this._onRequestRecordPermissionListener = _onRequestRecordPermissionListener;
    }

    /**
     * Disables the send button while a message is being sent; sendMessageCompleted enables it
     * again.
     */
    public void sendMessageStart() {
        send.setEnabled(false);
    }

    public void sendMessageCompleted() {
        send.setEnabled(true);
    }

    public void clearText() {
        sendEdit.setText("");
    }

    public void setText(CharSequence text) {
        sendEdit.setText(text);
    }

    public void setSelection(int index) {
        sendEdit.setSelection(index);
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        sendEdit.addTextChangedListener(textWatcher);
    }

    public String getText() {
        return sendEdit.getText().toString();
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * When the panel is open on resume, the soft keyboard is hidden so it does not cover the panel
     * at the same time.
     */
    public void onActivityResumed() {
        if (isOpen) {
            KeyboardManager.hideKeyboard(getContext(), sendEdit);
            sendEdit.clearFocus();
        }
    }

    /**
     * Called by all three constructors. Finds the child views, attaches the listeners, builds one
     * pager and one tab per emoji group, and prepares the volume poller, which onAttachedToWindow
     * starts.
     */
    private void initialize() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.input_view, null);
        // The context is cast to Activity here and in several listeners, so this view can only be
        // created with an Activity context.
        screenWidth = DensityUtils.getScreenWidth((Activity) getContext());

        sendEdit = (EditText) view.findViewById(R.id.editText);
        audioSwitchButton = (ImageView) view.findViewById(R.id.audio_switch_btn);
        send = (Button) view.findViewById(R.id.send_btn);
        sendAudioButton = (Button) view.findViewById(R.id.sendAudio);
        editView = view.findViewById(R.id.edit_view);

        addMoreBtn = view.findViewById(R.id.addMoreBtn);
        emojiBtn = view.findViewById(R.id.emojiBtn);

        actionView = view.findViewById(R.id.action_views);
        emojis = view.findViewById(R.id.emojis);

        indexGroup = (LinearLayout) view.findViewById(R.id.points_view);
        emojiPagerGroup = (RelativeLayout) view.findViewById(R.id.emoji_pages);
        emojiTabGroup = (RadioGroup) view.findViewById(R.id.emoji_tabs);

        audioRecordVolume = (ImageView) view.findViewById(R.id.audio_record_volume);

        recordAudioLogView = (RelativeLayout) view.findViewById(R.id.recode_view);
        audio_record_time = (TextView) view.findViewById(R.id.audio_record_time);

        inputPart = view.findViewById(R.id.input_part);
        hide = view.findViewById(R.id.hide);

        actionGrid = (GridView) view.findViewById(R.id.action_grid);
        actionAdapter = new ActionAdapter(getContext());
        actionGrid.setAdapter(actionAdapter);
        actionGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Each grid item carries an InputAction whose type picks the behaviour: built-in screens
        // for photo, image, location and file, the emoji panel, or a call to the matching listener
        // when one is set.
        actionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                InputAction action = (InputAction) parent.getItemAtPosition(position);

                switch (action.type) {

                    case TAKE_PHOTO:
                        PhotoUtility.takePhotoWithPreview((Activity) getContext());

                        break;
                    case PICK_IMAGE:
                        PhotoUtility.pickImage((Activity) getContext(), getContext().getString(R.string.pick_image), actionBarStyle, false, true);
                        break;
                    case EMOJI:
                        // Without any emoji group there is no pager to show, so the emoji action
                        // does nothing.
                        if (emojiPagers == null || emojiPagers.size() == 0) {
                            return;
                        }

                        actionGrid.setVisibility(GONE);
                        emojis.setVisibility(VISIBLE);
                        editView.setVisibility(VISIBLE);
                        sendAudioButton.setVisibility(GONE);
                        audioSwitchButton.setImageResource(R.drawable.talk_detail_audio_btn);

                        // Shows the first group's pager and first page dot; the first radio tab is
                        // then given the selected background. Unlike the emoji button, this does
                        // not call open, because the panel is already expanded when the grid is
                        // visible.
                        switchEmojiTab(0);
                        showIndexMark(0);
                        if (emojiTabGroup.getChildCount() > 0) {
                            View child = emojiTabGroup.getChildAt(0);
                            if (child != null && child instanceof RadioButton) {
                                RadioButton radioButton = (RadioButton) child;
                                radioButton.setBackgroundResource(R.drawable.emoji_tab_selected);
                            }
                        }

                        break;
                    case LOCATION:
                        Intent intentLocation = new Intent(getContext(), LocationActivity.class);
                        // The action bar style travels as an int so the started activity can
                        // rebuild it from the extra.
                        intentLocation.putExtra("ActionBarStyle", ActionBarStyle.toInt(actionBarStyle));
                        ((Activity) getContext()).startActivityForResult(intentLocation, GET_LOCATION_ACTION);
                        break;
                    case PICK_FILE:
                        Intent intent = new Intent(getContext(), ChooseFileActivity.class);
                        // The chosen path comes back in the result intent's "filePath" extra, read
                        // by gotFilePath.
                        intent.putExtra("allowedMaxFileSize", allowedFileMaxSize);
                        ((Activity) getContext()).startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
                        break;
                    case MEDAL:
                        if (onClickIssueMedalListener != null) {
                            onClickIssueMedalListener.onIssueMedal();
                        }
                        break;
                    case SKYPE:
                        if (onClickSkypeListener != null) {
                            onClickSkypeListener.onSkypeType();
                        }
                        break;
                    case SKYPEVIDEO:
                        if (mOnClickSkypeVideoListener != null) {
                            mOnClickSkypeVideoListener.onSkypeVideoType();
                        }
                        break;
                    case SKYPEAUDIO:
                        if (onClickSkypeAudioListener != null) {
                            onClickSkypeAudioListener.onSkypeAudioType();
                        }
                        break;
                    case CARD:
                        if (onClickCardListener != null) {
                            onClickCardListener.onCardType();
                        }
                        break;
                    default:
                        // Any action type not listed above stops with an ApplicationException
                        // rather than being ignored.
                        throw new ApplicationException("AudioRecordingView", "Action type is not supported.");
                }

            }
        });

        // The inflated layout was created without a parent, so it only becomes part of this view
        // here.
        addView(view);


        // Initial state: recording overlay hidden, action grid as the panel's content, emoji pages
        // hidden.
        recordAudioLogView.setVisibility(GONE);
        actionGrid.setVisibility(VISIBLE);
        emojis.setVisibility(GONE);

        // Toggles between text mode and voice mode by swapping the edit area and the hold-to-talk
        // button.
        audioSwitchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are ignored during a recording. If RECORD_AUDIO was declined, the
                // permission listener is asked to request it and the mode does not change.
                if (recording) {
                    return;
                }
                //判断是否有权限,已拒绝则直接申请
                if (PermissionHelper.isPermissionDeclined(CollaborationHeart.getAppContext(), Manifest.permission.RECORD_AUDIO)) {
                    if (_onRequestRecordPermissionListener != null) {
                        _onRequestRecordPermissionListener.requestRecordPermission();
                    }
                    return;
                }
                // Switching to voice mode hides the keyboard and collapses the panel to zero
                // height, so neither covers the hold-to-talk button.
                if (sendAudioButton.getVisibility() == GONE) {
                    editView.setVisibility(GONE);
                    sendAudioButton.setVisibility(VISIBLE);
                    audioSwitchButton.setImageResource(R.drawable.talk_detail_keyboard_btn);
                    KeyboardManager.hideKeyboard(getContext(), sendEdit);
                    sendEdit.clearFocus();

                    isOpen = false;
                    // Called without a null check, so the keyboard-opened listener must be set
                    // before this button is used.
                    _onKeyboardOpenedListener.close(hideHeight);

                    actionView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
                } else {
                    // Back to text mode: the field is made focusable again and focused before
                    // showKeyboard, which needs a focused field to attach the keyboard to.
                    editView.setVisibility(VISIBLE);
                    sendAudioButton.setVisibility(GONE);
                    audioSwitchButton.setImageResource(R.drawable.talk_detail_audio_btn);
                    sendEdit.setFocusable(true);
                    sendEdit.setFocusableInTouchMode(true);
                    sendEdit.requestFocus();
                    sendEdit.requestFocusFromTouch();
                    KeyboardManager.showKeyboard(getContext(), sendEdit);
                }
            }
        });

        // With the action grid as content, the button toggles the panel. With emoji pages as
        // content, it only swaps the content back to the grid and leaves the panel open.
        addMoreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionGrid.getVisibility() == VISIBLE) {
                    if (isOpen) {
                        close();
                    } else {
                        if (addMoreOpenListener != null) {
                            addMoreOpenListener.onAddMoreOpen();
                        }
                        // Opening the panel from voice mode returns to text mode first, so the
                        // send button and edit field are visible with the panel.
                        if (sendAudioButton.getVisibility() != GONE) {
                            editView.setVisibility(VISIBLE);
                            sendAudioButton.setVisibility(GONE);
                            audioSwitchButton.setImageResource(R.drawable.talk_detail_audio_btn);
                        }
                        open();
                    }
                } else {
                    // Does not call open or close; the panel keeps its current height with new
                    // content.
                    actionGrid.setVisibility(VISIBLE);
                    emojis.setVisibility(GONE);
                }
            }
        });

        // Shows emoji pages in the panel, opening it when closed; a second press while emojis are
        // showing closes it.
        emojiBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emojiPagers == null || emojiPagers.size() == 0) {
                    return;
                }

                // When the panel is already open with the action grid, only the content swaps;
                // open is not called again.
                if (isOpen) {
                    if (emojis.getVisibility() == VISIBLE) {
                        close();
                    } else {
                        actionGrid.setVisibility(GONE);
                        emojis.setVisibility(VISIBLE);
                        editView.setVisibility(VISIBLE);
                        sendAudioButton.setVisibility(GONE);
                        audioSwitchButton.setImageResource(R.drawable.talk_detail_audio_btn);

                        switchEmojiTab(0);
                        showIndexMark(0);
                        if (emojiTabGroup.getChildCount() > 0) {
                            View child = emojiTabGroup.getChildAt(0);
                            if (child != null && child instanceof RadioButton) {
                                RadioButton radioButton = (RadioButton) child;
                                radioButton.setBackgroundResource(R.drawable.emoji_tab_selected);
                            }
                        }
                    }
                } else {
                    // Closed panel: the emoji content is set up first and open then animates the
                    // panel in with it.
                    actionGrid.setVisibility(GONE);
                    emojis.setVisibility(VISIBLE);
                    editView.setVisibility(VISIBLE);
                    sendAudioButton.setVisibility(GONE);
                    audioSwitchButton.setImageResource(R.drawable.talk_detail_audio_btn);

                    switchEmojiTab(0);
                    showIndexMark(0);
                    if (emojiTabGroup.getChildCount() > 0) {
                        View child = emojiTabGroup.getChildAt(0);
                        if (child != null && child instanceof RadioButton) {
                            RadioButton radioButton = (RadioButton) child;
                            radioButton.setBackgroundResource(R.drawable.emoji_tab_selected);
                        }
                    }
                    open();
                }
            }
        });

        // Sends the field's text to the send listener unless it is empty or only whitespace.
        send.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String sendTextString = sendEdit.getText().toString();
                // The second check catches whitespace-only input: "   " is not empty, but its trim
                // is.
                if (TextUtils.isEmpty(sendTextString) || TextUtils.isEmpty(sendTextString.trim())) {//如果消息内容是空格或为空
                    Toast.makeText(getContext(), R.string.dit_not_send_empty_message, Toast.LENGTH_SHORT).show();
                } else {
                    // The untrimmed text is passed on; the send listener is called without a null
                    // check and must be set.
                    _onSendButtonClickedListener.onClicked(v, sendTextString);
                }
            }
        });

        sendEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // The send button and the add-more button share a spot: with any text the send button
            // shows, with none the add-more button shows.
            @Override
            public void afterTextChanged(Editable s) {
                String nowInputStr = sendEdit.getText().toString();
                if (TextUtils.isEmpty(nowInputStr)) {
                    send.setVisibility(View.INVISIBLE);
                    addMoreBtn.setVisibility(VISIBLE);
                } else {
                    send.setVisibility(VISIBLE);
                    addMoreBtn.setVisibility(INVISIBLE);
                }
            }
        });

        //表情，gif 和 emoji
        OnEmojiSelectedListener onEmojiSelectedListener = new OnEmojiSelectedListener() {

            // Shared by every emoji adapter built in the loop at the end of initialize: picking an
            // emoji inserts text or forwards a GIF, and the delete key removes one emoji token or
            // one character.
            @Override
            public void onEmojiSelected(Emoji emoji) {

                sendEdit.requestFocus();

                // GIFs are not inserted as text; they go straight to the GIF listener, which has
                // no null check here.
                if (emoji.type == Emoji.EmojiType.GIF) {
                    _onGifSelectedListener.onEmojiSelected(emoji);
                } else {

                    if (TextUtils.isEmpty(emoji.text)) {
                        return;
                    }

                    // The emoji is inserted as "[text]" at the cursor and the cursor moves to just
                    // after it.
                    int index = sendEdit.getSelectionStart();
                    String text = sendEdit.getText().toString();
                    String startString = text.substring(0, index);
                    String endString = text.substring(index, text.length());
                    String emojiText = "[" + emoji.text + "]";

                    // Only the cursor position and the token length are checked: with the cursor
                    // at 495, a seven-character token such as "[smile]" gives 502, so nothing is
                    // inserted.
                    if (emojiText.length() + index < 500) {//不能超过500
                        sendEdit.setText(startString + emojiText + endString);
                        sendEdit.setSelection(emojiText.length() + index);
                    }
                }
            }


            // Looks only at the end of the text: if it ends with a bracketed name that matches a
            // known emoji, the whole token goes; otherwise one character before the cursor goes.
            @Override
            public void onEmojiDeleted() {
                int index = sendEdit.getSelectionStart();
                String text = sendEdit.getText().toString();

                // Example: for "hi[smile]" the last "[" is at 2, "smile" is looked up and, if
                // found, the text becomes "hi" with the cursor at the end.
                if (text.endsWith("]") && text.lastIndexOf("[") >= 0) {
                    int position = text.lastIndexOf("[");
                    String emojiString = text.substring(position);
                    Emoji emoji = Emoji.getEmojiByTextInEmojiGroups(emojiString.substring(1, emojiString.length() - 1));
                    if (emoji != null) {
                        sendEdit.setText(text.substring(0, text.length() - emojiString.length()));
                        sendEdit.setSelection(sendEdit.getText().length());
                    } else {
                        // A bracketed text that is not a known emoji is treated as plain text and
                        // loses a single character.
                        delete(text, index);
                    }
                } else {
                    delete(text, index);
                }
            }
        };

        // Computed once per view, so every recording made with this view uses this one path.
        final String recorderPath = AttachmentDirectory.getFilePath(Guid.newGuid(), "audio/collaboration.amr");

        // Hold-to-talk gesture: press starts recording, moving off the button marks a cancel,
        // release stops and sends or drops the clip.
        sendAudioButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    //判断是否有权限,已拒绝则直接申请
                    if (PermissionHelper.isPermissionDeclined(CollaborationHeart.getAppContext(), Manifest.permission.RECORD_AUDIO)) {
                        if (_onRequestRecordPermissionListener != null) {
                            _onRequestRecordPermissionListener.requestRecordPermission();
                        }
                        return false;
                    }

                    // A second ACTION_DOWN during a recording is ignored, so only one recording
                    // runs at a time.
                    if (!recording) {
                        // Start time in milliseconds; the release handler uses it for the
                        // too-short check and for the reported duration in seconds.
                        recordStartTime = System.currentTimeMillis();
                        recording = true;
                        isInside = true;
                        sendAudioButton.setBackgroundResource(R.drawable.rounded_pressed);
                        sendAudioButton.setText(R.string.button_release_to_end);

                        // Captured in the parent's coordinates, which is why ACTION_MOVE adds the
                        // view's left and top to the touch position.
                        rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        recordAudioLogView.setVisibility(VISIBLE);

                        // The listener runs when the recorder reports that the maximum duration
                        // has passed; a false return from newRecord means no recording started.
                        if (!recorder.newRecord(recorderPath, new RecordUtility.OverMaxDurationListener() {
                            @Override
                            public void overDuration() {
                                // Only acts if the finger has not already released; it stops the
                                // timer, resets the button and overlay, stops the recorder and
                                // clears the flag.
                                if (recording) {

                                    onStop();


                                    sendAudioButton.setBackgroundResource(R.drawable.rounded_edit);
                                    sendAudioButton.setText(R.string.button_hold_to_record);

                                    recordAudioLogView.setVisibility(View.GONE);

                                    recorder.stopAndReleaseRecord();

                                    recording = false;

                                    // A clip that hit the limit is sent with a fixed duration of
                                    // 60, but only if the finger is still on the button and the
                                    // file has data.
                                    if (isInside && isAudioFileValid(recorderPath)) {
                                        _onRecordCompletedListener.sendRecord(recorderPath, 60);
                                    }

                                    recordStartTime = 0;
                                }
                            }
                        })) {
                            // The recorder did not start: the button goes back to idle and a
                            // release sends nothing.
                            recording = false;
                            sendAudioButton.setBackgroundResource(R.drawable.rounded_edit);
                            sendAudioButton.setText(R.string.button_hold_to_record);
                            recordAudioLogView.setVisibility(View.GONE);
                            return false;
                        }

                        // Starts the one-second countdown timer only after the recorder has
                        // started.
                        onStart();

                        //确保UI一致
                        recordAudioLogView.findViewById(R.id.out_view).setVisibility(View.GONE);
                        recordAudioLogView.findViewById(R.id.in_view).setVisibility(View.VISIBLE);
                    }

                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // Touch coordinates are relative to the button; adding its left and top moves
                    // them into the parent's coordinates to compare with rect.
                    if (!rect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                        isInside = false;
                        recordAudioLogView.findViewById(R.id.out_view).setVisibility(View.VISIBLE);
                        recordAudioLogView.findViewById(R.id.in_view).setVisibility(View.GONE);
                        sendAudioButton.setBackgroundResource(R.drawable.rounded_edit);
                        sendAudioButton.setText(R.string.button_hold_to_record);
                    } else {
                        isInside = true;
                        recordAudioLogView.findViewById(R.id.out_view).setVisibility(View.GONE);
                        recordAudioLogView.findViewById(R.id.in_view).setVisibility(View.VISIBLE);
                        sendAudioButton.setBackgroundResource(R.drawable.rounded_pressed);
                        sendAudioButton.setText(R.string.button_release_to_end);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // The button is reset on every release, even when no recording was running.
                    sendAudioButton.setBackgroundResource(R.drawable.rounded_edit);
                    sendAudioButton.setText(R.string.button_hold_to_record);
                    if (recording) {
                        recordAudioLogView.setVisibility(View.GONE);

                        recorder.stopAndReleaseRecord();

                        recording = false;

                        if (isInside) {
                            // Whole seconds decide: 950 ms gives 0 and shows the too-short toast,
                            // 1500 ms gives 1 and sends a clip reported as 1 second long.
                            if ((System.currentTimeMillis() - recordStartTime) / 1000 < 1) {

                                Toast.makeText(CollaborationHeart.getAppContext(), R.string.record_too_short, Toast.LENGTH_SHORT).show();
                            } else if (isAudioFileValid(recorderPath)) {
                                // A file of zero length is not sent; the listener is called
                                // without a null check and must be set.
                                _onRecordCompletedListener.sendRecord(recorderPath, (System.currentTimeMillis() - recordStartTime) / 1000);
                            }
                        }
                        //取消则不处理


                        onStop();
                        // Cleared so a later duration callback or release cannot reuse the old
                        // start time.
                        recordStartTime = 0;
                    }
                }
                // Returning false lets the button's own touch handling run after this listener.
                return false;
            }
        });


        // Starts polling the recorder level 200 ms after the view is attached to its window.
        volumePoller = new Runnable() {
            public void run() {
                if (recording) {
                    int volume = recorder.getVisualizer();
                    if (volume != 0) {
                        // Scales the recorder level to an image index: 12000 gives 2 (third image)
                        // and 30000 gives 6, clamped to 4. A level of 0 leaves the current image.
                        volume /= 5000;
                        if (volume > 4) {
                            volume = 4;
                        }
                        audioRecordVolume.setImageResource(audioRecordVolumeResource[volume]);
                    }
                }

                // Reposts itself every 200 ms until the view is detached from its window, whether or
                // not a recording is active. The recording flag alone decides whether the image
                // changes.
                handler.postDelayed(this, 200);
            }
        };

        // A touch on the text field collapses the panel to zero height at once, without animation,
        // and reports the closed state before the keyboard appears.
        sendEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                actionView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
                _onKeyboardOpenedListener.close(hideHeight);
                if (mListener != null) {
                    mListener.OnCustomKeyboardChanged(false, 0);
                }
                isOpen = false;
                // Returning false lets the field still take focus and bring up the keyboard.
                return false;
            }
        });

        // Parallel lists: index i in each holds the pager, the tab and the adapter of emoji group
        // i.
        emojiPagers = new ArrayList<ViewPager>();
        emojiTabs = new ArrayList<Button>();
        emojiAdapters = new ArrayList<EmojiAdapter>();

        // One pager and one tab per entry in Emoji.emojiGroups, in the same order.
        for (int i = 0; i < Emoji.emojiGroups.size(); i++) {
            final Emoji.EmojiGroup emojiGroup = Emoji.emojiGroups.get(i);

            final ViewPager pager = new ViewPager(getContext());
            final EmojiAdapter emojiAdapter = new EmojiAdapter(getContext(), !emojiGroup.isAttachment);
            // Each adapter gets the screen width and the fixed panel height to lay out its pages,
            // plus the shared selection listener.
            emojiAdapter.initialize(screenWidth, getEmojiHeight(), emojiGroup, onEmojiSelectedListener);
            emojiAdapters.add(emojiAdapter);
            pager.setAdapter(emojiAdapter);
            // The index is stored as an Integer tag on pager and tab; onClick reads the tab's tag
            // back to switch groups.
            pager.setTag(i);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Leaves 25 px above the pages; the value is in pixels, not dp.
            lp.topMargin = 25;
            pager.setLayoutParams(lp);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(final int position) {
                    showIndexMark(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            emojiPagers.add(pager);
            emojiPagerGroup.addView(pager);

            // Each tab is added to the RadioGroup; its look is set by switchEmojiTab, which gives
            // the selected tab a separate background.
            RadioButton tab = (RadioButton) inflate(getContext(), R.layout.layout_emoji_tab_item, null);

            tab.setTag(i);
            tab.setText(emojiGroup.tabName);

            // The tab click goes to this view's onClick, which maps the tag to switchEmojiTab.
            tab.setOnClickListener(this);
            emojiTabs.add(tab);
            emojiTabGroup.addView(tab);
        }
    }

    /**
     * A clip counts as valid only when the file has data; File.length() returns 0 for a missing
     * file, so a missing file fails too.
     */
    private boolean isAudioFileValid(String recorderPath) {
        File record = new File(recorderPath);

        if (record.length() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Starts the countdown timer after cancelling any previous one, so only one timer ticks at a
     * time.
     */
    private void onStart() {
        // Calling onStop first also resets count_time, so every recording counts from 0.
        onStop();

        timer = new Timer();
        // First tick after 1000 ms, then every 1000 ms, on the Timer's own thread; UI work goes
        // through handler.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                count_time++;

                // Posts counts 51 to 60 only, so the label changes only during the last ten
                // seconds.
                if (count_time > 50 && count_time <= 60) {
                    handler.sendMessage(handler.obtainMessage(SUCCESS, count_time));
                }
                if (count_time > 60) {//60秒


                    // From the 61st tick on, onStop is posted to the UI thread, which cancels this
                    // timer and restores the label.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onStop();
                        }
                    });
                }
            }
        }, 1000, 1000);
    }

    /**
     * Always restores the hold-to-record label; count_time is reset only when a timer was running.
     */
    private void onStop() {
        audio_record_time.setText(R.string.keyboard_hold_to_record);
        if (timer != null) {
            timer.cancel();
            timer = null;
            count_time = 0;
        }
    }

    public void setSendButtonBackgroundResource(int sendBackgroundId) {
        if (send != null)
            send.setBackgroundResource(sendBackgroundId);
    }

    /**
     * Removes the one character before the cursor: "abc" with cursor 2 becomes "ac" with cursor 1.
     * With the cursor at 0 nothing changes.
     */
    private void delete(String text, int index) {
        String startString = text.substring(0, index);
        String endString = text.substring(index, text.length());

        if (!TextUtils.isEmpty(startString)) {
            startString = startString.substring(0, startString.length() - 1);
            sendEdit.setText(startString + endString);
            sendEdit.setSelection(index - 1);
        }
    }

    /**
     * Waits for the next layout pass of the input part, measures both heights, reports the one
     * matching opened, then removes the listener so it runs only once.
     */
    public void resizeInputViewHeight(final boolean opened, final OnInputViewSizeChangedListener onInputViewSizeChangedListener) {

        ViewTreeObserver vto = inputPart.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // These values are stored in the fields, so later open, close and onMeasure calls
                // report heights from this measurement.
                openHeight = getHeight() - hide.getMeasuredHeight();
                hideHeight = getHeight() - inputPart.getHeight();

                if (opened) {
                    onInputViewSizeChangedListener.onChanged(opened, openHeight);
                } else {
                    onInputViewSizeChangedListener.onChanged(opened, hideHeight);
                }

                // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older devices need
                // the older, renamed method.
                ViewTreeObserver obs = inputPart.getViewTreeObserver();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * All three overloads pass their flags straight to the action adapter, which decides which
     * grid items exist.
     */
    public void setActions(boolean showPickFile, boolean showLocation, boolean isShowSkype, boolean showSkypeFrame) {
        actionAdapter.setActions(showPickFile, showLocation, isShowSkype, showSkypeFrame);
    }


    public void setActions(boolean showPickFile, boolean showLocation, boolean showMedal, boolean isShowSkype, boolean showSkypeFrame) {
        actionAdapter.setActions(showPickFile, showLocation, showMedal, isShowSkype, showSkypeFrame);
    }

    public void setActions(boolean showPickFile, boolean showLocation, boolean showMedal, boolean isShowSkype, boolean isShowSkypeVideo, boolean isShowSkypeAudio) {
        actionAdapter.setActions(showPickFile, showLocation, showMedal, isShowSkype, isShowSkypeVideo, isShowSkypeAudio);
    }


    /**
     * Reads the chosen file path from the file chooser result.
     */
    public String gotFilePath(Intent data) {
        return data.getStringExtra("filePath");
    }

    public String gotLocationAddress(Intent data) {
        return data.getStringExtra("Address");
    }

    /**
     * Returns {latitude, longitude}; a missing extra yields 0 for that entry.
     */
    public double[] gotLocationLat(Intent data) {
        return new double[]{data.getDoubleExtra("Lat", 0), data.getDoubleExtra("Lon", 0)};
    }

    /**
     * Redraws one dot per page of the current group; the dot at mark gets circlePoint and the rest
     * circlePointPressed.
     */
    private void showIndexMark(int mark) {

        // Reads currentPageIndex, so switchEmojiTab must set it before calling this.
        int pageSize = emojiAdapters.get(currentPageIndex).getCount();

        indexGroup.removeAllViews();
        for (int i = 0; i < pageSize; i++) {
            ImageView imageView = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            lp.topMargin = 5;
            lp.bottomMargin = 25;
            // Both drawables stay null until setInputAudioButtonTextColor runs, and the dots then
            // show no image.
            if (mark == i) {
                imageView.setImageDrawable(circlePoint);
            } else {
                imageView.setImageDrawable(circlePointPressed);
            }

            imageView.setLayoutParams(lp);
            indexGroup.addView(imageView);
        }
    }

    /**
     * Hides all pagers, shows the chosen one on its first page, records the index, redraws the
     * dots and marks the matching tab.
     */
    private void switchEmojiTab(int index) {
        for (ViewPager pager : emojiPagers) {
            pager.setVisibility(GONE);
        }

        ViewPager pager = emojiPagers.get(index);
        pager.setVisibility(VISIBLE);

        pager.setCurrentItem(0);

        // Set before showIndexMark, which uses it to count the pages of the newly shown group.
        currentPageIndex = index;
        showIndexMark(emojiPagers.get(index).getCurrentItem());

        for (int i = 0; i < emojiTabs.size(); i++) {
            if (i == index) {
                emojiTabs.get(i).setBackgroundResource(R.drawable.emoji_tab_selected);
            } else {
                emojiTabs.get(i).setBackgroundResource(R.drawable.emoji_tab_normal);
            }
        }
    }

    /**
     * Animates the panel from the emoji height down to 0 and reports the closed state with
     * hideHeight.
     */
    public void close() {
        PushAnimation animation = new PushAnimation(actionView, getEmojiHeight(), 0);
        actionView.startAnimation(animation);

        isOpen = false;
        _onKeyboardOpenedListener.close(hideHeight);
        if (mListener != null) {
            mListener.OnCustomKeyboardChanged(false, 0);
        }
        requestLayout();
    }

    /**
     * Same result as close without the animation: the panel's height is set to 0 directly. The
     * layout params are cast to this class's LayoutParams, so actionView must sit in a
     * LinearLayout.
     */
    public void closeWithoutAnimation() {
        isOpen = false;
        _onKeyboardOpenedListener.close(hideHeight);
        LayoutParams layoutParams = (LayoutParams) actionView.getLayoutParams();
        layoutParams.height = 0;
        actionView.setLayoutParams(layoutParams);
        if (mListener != null) {
            mListener.OnCustomKeyboardChanged(false, 0);
        }
        requestLayout();
    }

    /**
     * Expands the panel from 1 px to the emoji height in 10 ms; the keyboard is hidden when the
     * animation starts and the open height is reported when it ends.
     */
    public void open() {
        PushAnimation animation = new PushAnimation(actionView, 1, getEmojiHeight());
        animation.setDuration(10);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                KeyboardManager.hideKeyboard(getContext(), sendEdit);
                sendEdit.clearFocus();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _onKeyboardOpenedListener.open(openHeight);
                if (mListener != null) {
                    mListener.OnCustomKeyboardChanged(true, getEmojiHeight());
                }
                requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The height is set to 0 before the animation so the panel always grows from collapsed.
        actionView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        actionView.startAnimation(animation);
        // Set at once, before the animation ends, so a second press during the 10 ms already sees
        // the panel as open.
        isOpen = true;
    }

    /**
     * Fixed panel height of 240 dp converted to pixels; used both for the animations and for the
     * emoji page layout.
     */
    private int getEmojiHeight() {
        return DensityUtils.dp2px(240);
    }

    public void setInputPartBackground(int resId) {
        inputPart.setBackgroundResource(resId);
    }

    public void setInputPartBackgroundColor(int color) {
        inputPart.setBackgroundColor(color);
    }

    /**
     * Applies the text color to the hold-to-talk button and emoji tabs, and builds the two
     * page-dot drawables from it.
     */
    public void setInputAudioButtonTextColor(int color) {

        sendAudioButton.setTextColor(color);

        for (Button emojiTab : emojiTabs) {
            emojiTab.setTextColor(color);
        }

        circlePointPressed = getContext().getResources().getDrawable(R.drawable.circle_point);
        circlePointPressed.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        circlePoint = getContext().getResources().getDrawable(R.drawable.circle_point);
        // Halves each color channel: masking clears the low bit of every byte so shifting does not
        // carry bits between channels; 0xFF2080C0 becomes 0xFF104060, with the sign shift keeping
        // alpha at 0xFF.
        int pressedColor = (0xfefefefe & color) >> 1;
        circlePoint.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * On every measure, recomputes openHeight from the offered height and reports the current
     * state to the keyboard-opened listener, which must be set before the first layout. hideHeight
     * keeps whatever resizeInputViewHeight last stored, 0 before that.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        openHeight = h - hide.getMeasuredHeight();


        if (isOpen) {
            _onKeyboardOpenedListener.open(openHeight);
        } else {
            _onKeyboardOpenedListener.close(hideHeight);
        }
    }

    /**
     * Only the emoji tabs register this listener, so the tag is always an Integer group index.
     */
    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        switchEmojiTab(index);
    }

    /**
     * Each emoji pager uses its own listener from initialize, so these interface methods are left
     * empty.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    /**
     * The volume poller runs only while attached; removing any pending post first keeps a second
     * attach from starting a second loop.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(volumePoller);
        handler.postDelayed(volumePoller, 200);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(volumePoller);
        super.onDetachedFromWindow();
    }

    /**
     * Guesses keyboard visibility from height changes and reports it to the resize listener.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.info("onSizeChanged", w + " _ " + h + "_" + oldw + " _ " + oldh);
        mIsKeyboardOpened = false;
        // Example: 1800 to 1100 stores 1100 and reports open; 1100 back to 1800 reports closed; a
        // later change to 1000 is at or below 1100, so it reports open.
        if (h < oldh) {
            if (oldh > 0 && mMenuOpenedHeight == 0) {
                mMenuOpenedHeight = h;
            }
        }
        if (h < oldh) {
            mIsKeyboardOpened = true;
        } else if (h <= mMenuOpenedHeight && mMenuOpenedHeight != 0) {
            mIsKeyboardOpened = true;
        }

        if (mListener != null) {
            mListener.OnResizeRelative(mIsKeyboardOpened);
        }
    }

    /**
     * Gets keyboard guesses from onSizeChanged and panel changes (with the panel height in pixels)
     * from open, close and the text field's touch.
     */
    public interface OnResizeRelativeListener {
        void OnResizeRelative(boolean isOpen);

        void OnCustomKeyboardChanged(boolean isOpen, int height);
    }

    private OnResizeRelativeListener mListener;
    private OnClickLssueMedalListener onClickIssueMedalListener;

    public void setOnResizeRelativeListener(OnResizeRelativeListener listener) {
        this.mListener = listener;
    }


    public void setOnClickIssueMedalListener(OnClickLssueMedalListener onClickIssueMedalListener) {
        this.onClickIssueMedalListener = onClickIssueMedalListener;
    }

    public interface OnClickLssueMedalListener {
        void onIssueMedal();
    }

    public interface OnClickSkypeListener {
        void onSkypeType();
    }

    public interface AddMoreOpenListener {
        void onAddMoreOpen();
    }

    public interface OnClickSkypeVideoListener {
        void onSkypeVideoType();
    }

    public interface OnClickSkypeAudioListener {
        void onSkypeAudioType();
    }

    public interface OnClickCardListener {
        void onCardType();
    }

    /**
     * A press on this view while some view in the activity has focus collapses an expanded panel,
     * or hides the keyboard if the panel has no height.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (activity.getCurrentFocus() != null
                        && activity.getCurrentFocus().getWindowToken() != null) {
                    // Measured height rather than isOpen decides, so a panel still on screen is
                    // collapsed even if isOpen was cleared.
                    if (actionView.getMeasuredHeight() > 0) {
                        closeWithoutAnimation();
                    } else {
                        KeyboardManager.hideKeyboard(getContext(), sendEdit);
                        sendEdit.clearFocus();
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    //向各个扩展项提供接口
    public OnClickSkypeListener getOnClickSkypeListener() {
        return onClickSkypeListener;
    }

    /**
     * Set by the host; the matching grid action calls it only when it is not null.
     */
    public void setOnClickSkypeListener(OnClickSkypeListener onClickSkypeListener) {
        this.onClickSkypeListener = onClickSkypeListener;
    }

    public AddMoreOpenListener getAddMoreOpenListener() {
        return addMoreOpenListener;
    }

    public void setAddMoreOpenListener(AddMoreOpenListener addMoreOpenListener) {
        this.addMoreOpenListener = addMoreOpenListener;
    }

    public OnClickSkypeVideoListener getOnClickSkypeVideoListener() {
        return mOnClickSkypeVideoListener;
    }

    public void setOnClickSkypeVideoListener(OnClickSkypeVideoListener onClickSkypeVideoListener) {
        this.mOnClickSkypeVideoListener = onClickSkypeVideoListener;
    }

    public OnClickSkypeAudioListener getOnClickSkypeAudioListener() {
        return onClickSkypeAudioListener;
    }

    public void setOnClickSkypeAudioListener(OnClickSkypeAudioListener onClickSkypeAudioListener) {
        this.onClickSkypeAudioListener = onClickSkypeAudioListener;
    }

    public OnClickCardListener getOnClickCardListener() {
        return onClickCardListener;
    }

    public void setOnClickCardListener(OnClickCardListener onClickCardListener) {
        this.onClickCardListener = onClickCardListener;
    }

    /**
     * Exposes the inflated text field; the watchers and touch listener added in initialize are on
     * this instance.
     */
    public EditText getSendEdit() {
        return sendEdit;
    }

    public void setSendEdit(EditText sendEdit) {
        this.sendEdit = sendEdit;
    }
}
