package mimeno.app.talktime.skype;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;

import com.microsoft.media.MMVRSurfaceView;
import com.microsoft.office.sfb.appsdk.AudioService;
import com.microsoft.office.sfb.appsdk.Camera;
import com.microsoft.office.sfb.appsdk.Conversation;
import com.microsoft.office.sfb.appsdk.DevicesManager;
import com.microsoft.office.sfb.appsdk.MessageActivityItem;
import com.microsoft.office.sfb.appsdk.Observable;
import com.microsoft.office.sfb.appsdk.SFBException;
import com.microsoft.office.sfb.appsdk.Speaker;
import com.microsoft.office.sfb.appsdk.VideoService;

/**
 * Runs the video of a meeting for its screen: shows the user's own picture and the others' video,
 * mutes and unmutes, switches the speaker and the camera, and tells the screen what changes in the
 * meeting, each change once. What the meeting is when the helper is made is told on the main thread right after, so
 * the screen has the helper in hand by then.
 */
public class ConversationHelper {
    private static final String TAG = "ConversationHelper";
    /** the conversation's state property */
    private static final int CONVERSATION_STATE = 2;
    /** the audio service's mute state property */
    private static final int AUDIO_MUTE_STATE = 16;

    public interface ConversationCallback {
        void onConversationStateChanged(Conversation.State newState);

        void onCanSendMessage(boolean value);

        void onMessageReceived(MessageActivityItem messageActivityItem);

        void onSelfAudioMuteChanged(AudioService.MuteState state);

        void onCanStartVideoServiceChanged(boolean value);

        void onCanSetPausedVideoServiceChanged(boolean value);

        void onCanSetActiveCameraChanged(boolean value);
    }

    private final Conversation conversation;
    private final DevicesManager devicesManager;
    private final TextureView previewView;
    private final MMVRSurfaceView participantView;
    private final ConversationCallback callback;
    private final AudioService audioService;
    private final VideoService videoService;
    private Boolean canStartVideo;
    private Boolean canSetPausedVideo;
    private Boolean canSetCamera;
    private Observable.OnPropertyChangedCallback conversationCallback, audioCallback, videoCallback;

    public ConversationHelper(Conversation conversation, DevicesManager devicesManager, TextureView previewView,
                              MMVRSurfaceView participantView, ConversationCallback callback) {
        this.conversation = conversation;
        this.devicesManager = devicesManager;
        this.previewView = previewView;
        this.participantView = participantView;
        this.callback = callback;
        audioService = conversation.getAudioService();
        videoService = conversation.getVideoService();

        conversation.addOnPropertyChangedCallback(conversationCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int propertyId) {
                if (propertyId == CONVERSATION_STATE) {
                    ConversationHelper.this.callback.onConversationStateChanged(ConversationHelper.this.conversation.getState());
                }
            }
        });
        audioService.addOnPropertyChangedCallback(audioCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int propertyId) {
                if (propertyId == AUDIO_MUTE_STATE) {
                    ConversationHelper.this.callback.onSelfAudioMuteChanged(audioService.getMuteState());
                }
            }
        });
        videoService.addOnPropertyChangedCallback(videoCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int propertyId) {
                reportVideoService();
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ConversationHelper.this.callback.onConversationStateChanged(ConversationHelper.this.conversation.getState());
                ConversationHelper.this.callback.onSelfAudioMuteChanged(audioService.getMuteState());
                reportVideoService();
            }
        });
    }

    /**
     * Stops telling the screen of changes, once the screen is gone.
     */
    public void release() {
        conversation.removeOnPropertyChangedCallback(conversationCallback);
        audioService.removeOnPropertyChangedCallback(audioCallback);
        videoService.removeOnPropertyChangedCallback(videoCallback);
    }

    /**
     * Tells what the video service can do now, each only when it changed since last told.
     */
    private void reportVideoService() {
        boolean canStart = videoService.canStart();
        if (canStartVideo == null || canStartVideo != canStart) {
            canStartVideo = canStart;
            callback.onCanStartVideoServiceChanged(canStart);
        }
        boolean canSetPaused = videoService.canSetPaused();
        if (canSetPausedVideo == null || canSetPausedVideo != canSetPaused) {
            canSetPausedVideo = canSetPaused;
            callback.onCanSetPausedVideoServiceChanged(canSetPaused);
        }
        boolean canSetActiveCamera = videoService.canSetActiveCamera();
        if (canSetCamera == null || canSetCamera != canSetActiveCamera) {
            canSetCamera = canSetActiveCamera;
            callback.onCanSetActiveCameraChanged(canSetActiveCamera);
        }
    }

    /**
     * Shows the user's own picture and sends it, when the video can start.
     */
    public void startOutgoingVideo() {
        videoService.showPreview(previewView);
        if (videoService.canStart()) {
            try {
                videoService.start();
            } catch (SFBException e) {
                Log.e(TAG, "The video did not start", e);
            }
        }
    }

    /**
     * Shows the other participants' video.
     */
    public void startIncomingVideo() {
        videoService.displayParticipantVideo(participantView);
    }

    /**
     * Starts the video if it has not started, and resumes it if it is paused.
     */
    public void ensureVideoIsStartedAndRunning() {
        try {
            if (!videoService.isStarted() && videoService.canStart()) {
                videoService.start();
            }
            if (videoService.canSetPaused() && videoService.getPaused()) {
                videoService.setPaused(false);
            }
        } catch (SFBException e) {
            Log.e(TAG, "The video did not resume", e);
        }
    }

    public void toggleMute() {
        if (audioService.canToggleMute()) {
            try {
                audioService.toggleMute();
            } catch (SFBException e) {
                Log.e(TAG, "The mute state did not change", e);
            }
        }
    }

    /**
     * Plays the meeting on the other speaker: the loudspeaker instead of the earpiece, or back.
     */
    public void changeSpeakerEndpoint() {
        Speaker speaker = devicesManager.getSelectedSpeaker();
        speaker.setActiveEndpoint(speaker.getActiveEndpoint() == Speaker.Endpoint.LOUDSPEAKER
                ? Speaker.Endpoint.NONLOUDSPEAKER : Speaker.Endpoint.LOUDSPEAKER);
    }

    public void setFrontCamera(Camera frontCamera) {
        if (frontCamera != null && videoService.canSetActiveCamera()) {
            try {
                videoService.setActiveCamera(frontCamera);
            } catch (SFBException e) {
                Log.e(TAG, "The front camera could not be used", e);
            }
        }
    }
}
