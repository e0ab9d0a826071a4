package mimeno.app.talktime.skype;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.app.R;

import com.microsoft.office.sfb.appsdk.AudioService;
import com.microsoft.office.sfb.appsdk.Conversation;
import com.microsoft.office.sfb.appsdk.DevicesManager;
import com.microsoft.office.sfb.appsdk.Observable;
import com.microsoft.office.sfb.appsdk.SFBException;
import com.microsoft.office.sfb.appsdk.Speaker;

import java.util.Locale;

/**
 * An audio meeting joined from a talk, shown over the message list: the name the user joined
 * under, how long the meeting has run, and mute, speaker, hold, minimise and hang-up buttons. The
 * screen is told when the user minimises or hangs up, and when the meeting ends by itself; the
 * minimised bubble is told whether the user is muted. isGo marks that a meeting is shown.
 */
public class AudioView extends LinearLayout implements DragMuneClickListener {
    private static final String TAG = "AudioView";
    /** the conversation's state property */
    private static final int CONVERSATION_STATE = 2;
    /** the audio service's mute state property */
    private static final int AUDIO_MUTE_STATE = 16;

    public static boolean isGo = false;

    public enum AudioViewOperationType {
        CLOSE,
        NARROW
    }

    public interface AudioViewOperationListener {
        void onAudioViewOperationListener(AudioViewOperationType type);

        void onServiceDisconnected();
    }

    public interface AudioViewMenuOperationResultListener {
        void onMuteStateChanged(AudioService.MuteState state);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView nameView;
    private final TextView timeView;
    private final ImageView muteButton;
    private final ImageView speakerButton;
    private final TextView holdButton;
    private Conversation conversation;
    private DevicesManager devicesManager;
    private AudioViewOperationListener operationListener;
    private AudioViewMenuOperationResultListener menuOperationResultListener;
    private long startedAt;

    private final Observable.OnPropertyChangedCallback conversationCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            if (propertyId == CONVERSATION_STATE && conversation != null
                    && conversation.getState() == Conversation.State.IDLE && isGo) {
                if (operationListener != null) {
                    operationListener.onServiceDisconnected();
                }
            }
        }
    };

    private final Observable.OnPropertyChangedCallback audioCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            if (propertyId == AUDIO_MUTE_STATE) {
                showAudioState();
            }
        }
    };

    private final Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            long seconds = (System.currentTimeMillis() - startedAt) / 1000;
            timeView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    public AudioView(Context context) {
        this(context, null);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.skype_audio_view, this, true);
        nameView = (TextView) findViewById(R.id.skype_audio_name);
        timeView = (TextView) findViewById(R.id.skype_audio_time);
        muteButton = (ImageView) findViewById(R.id.skype_audio_mute);
        speakerButton = (ImageView) findViewById(R.id.skype_audio_speaker);
        holdButton = (TextView) findViewById(R.id.skype_audio_hold);
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute();
            }
        });
        speakerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSpeaker();
            }
        });
        holdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHold();
            }
        });
        findViewById(R.id.skype_audio_narrow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (operationListener != null) {
                    operationListener.onAudioViewOperationListener(AudioViewOperationType.NARROW);
                }
            }
        });
        findViewById(R.id.skype_audio_hang_up).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (operationListener != null) {
                    operationListener.onAudioViewOperationListener(AudioViewOperationType.CLOSE);
                }
            }
        });
    }

    public void setAudioViewOperationListener(AudioViewOperationListener listener) {
        operationListener = listener;
    }

    public void setAudioViewMenuOperationResultListener(AudioViewMenuOperationResultListener listener) {
        menuOperationResultListener = listener;
    }

    /**
     * Shows the meeting just joined under userName.
     */
    public void setConversationAndDevice(Conversation conversation, DevicesManager devicesManager, String userName, String meetingUrl) {
        exit();
        this.conversation = conversation;
        this.devicesManager = devicesManager;
        nameView.setText(userName);
        conversation.addOnPropertyChangedCallback(conversationCallback);
        conversation.getAudioService().addOnPropertyChangedCallback(audioCallback);
        startedAt = System.currentTimeMillis();
        handler.post(timeTicker);
        showAudioState();
    }

    /**
     * Puts the meeting on hold, or takes it off hold.
     */
    public void toggleHold() {
        if (conversation == null) {
            return;
        }
        AudioService audioService = conversation.getAudioService();
        if (audioService.canSetHold()) {
            try {
                audioService.setHold(!audioService.isOnHold());
            } catch (SFBException e) {
                Log.e(TAG, "The hold state did not change", e);
            }
        }
        showAudioState();
    }

    /**
     * The meeting is over for this view: it lets go of it and stops its clock.
     */
    public void exit() {
        handler.removeCallbacks(timeTicker);
        if (conversation != null) {
            conversation.removeOnPropertyChangedCallback(conversationCallback);
            conversation.getAudioService().removeOnPropertyChangedCallback(audioCallback);
        }
        conversation = null;
        devicesManager = null;
        timeView.setText("");
    }

    /**
     * The bubble was tapped to open the meeting again: its state is shown afresh.
     */
    @Override
    public void onClickMethod(DragView.DragMenuType type) {
        if (type == DragView.DragMenuType.OPEN) {
            showAudioState();
        }
    }

    private void toggleMute() {
        if (conversation == null) {
            return;
        }
        AudioService audioService = conversation.getAudioService();
        if (audioService.canToggleMute()) {
            try {
                audioService.toggleMute();
            } catch (SFBException e) {
                Log.e(TAG, "The mute state did not change", e);
            }
        }
    }

    private void toggleSpeaker() {
        if (devicesManager == null) {
            return;
        }
        Speaker speaker = devicesManager.getSelectedSpeaker();
        speaker.setActiveEndpoint(speaker.getActiveEndpoint() == Speaker.Endpoint.LOUDSPEAKER
                ? Speaker.Endpoint.NONLOUDSPEAKER : Speaker.Endpoint.LOUDSPEAKER);
        showAudioState();
    }

    private void showAudioState() {
        if (conversation == null) {
            return;
        }
        AudioService audioService = conversation.getAudioService();
        AudioService.MuteState muteState = audioService.getMuteState();
        muteButton.setImageResource(muteState == AudioService.MuteState.MUTED ? R.drawable.skype_mute : R.drawable.skype_nonmute);
        if (devicesManager != null) {
            speakerButton.setImageResource(devicesManager.getSelectedSpeaker().getActiveEndpoint() == Speaker.Endpoint.LOUDSPEAKER
                    ? R.drawable.speaker : R.drawable.skype_nonspeaker);
        }
        holdButton.setText(audioService.isOnHold() ? R.string.skype_audio_resume : R.string.skype_audio_hold_call);
        if (menuOperationResultListener != null) {
            menuOperationResultListener.onMuteStateChanged(muteState);
        }
    }
}
