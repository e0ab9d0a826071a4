/*
 * Runs the video call screen for a conversation and devices manager that a caller must hand in
 * through the static setter before launch. onCreate picks the front and back cameras, registers
 * alert logging, looks up the views, and builds a ConversationHelper over the self-preview and
 * remote surfaces, which starts outgoing and incoming video. The helper then reports through the
 * ConversationCallback methods here; these restart video, select the front camera, unmute once on
 * the first mute, and close the screen on idle. The buttons toggle mute, speaker endpoint and
 * camera, or leave. A property callback on the audio service keeps the mute icon in step with the
 * service.
 */
package mimeno.app.talktime.skype;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import mimeno.app.R;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.microsoft.media.MMVRSurfaceView;
import com.microsoft.office.sfb.appsdk.Alert;
import com.microsoft.office.sfb.appsdk.AlertObserver;
import com.microsoft.office.sfb.appsdk.Application;
import com.microsoft.office.sfb.appsdk.AudioService;
import com.microsoft.office.sfb.appsdk.Camera;
import com.microsoft.office.sfb.appsdk.Conversation;
import com.microsoft.office.sfb.appsdk.DevicesManager;
import com.microsoft.office.sfb.appsdk.MessageActivityItem;
import com.microsoft.office.sfb.appsdk.Observable;
import com.microsoft.office.sfb.appsdk.Participant;
import com.microsoft.office.sfb.appsdk.SFBException;
import com.microsoft.office.sfb.appsdk.Speaker;
import com.microsoft.office.sfb.appsdk.VideoService;

import java.util.ArrayList;

public class VideoActivity2 extends Activity
        implements ConversationHelper.ConversationCallback {
    public static boolean isGo = false;
    /**
     * Static so a caller can set them before the activity exists; onCreate reads both without a
     * null check, so they must be set first.
     */
    private static Conversation conversation = null;
    private static DevicesManager devicesManager = null;
    private GoogleApiClient client;
    private VideoService videoService = null;
    private ConversationCallbackHandler listener = null;
    private AudioService audioService = null;
    private TextureView videoPreviewTextureView = null;
    private RelativeLayout skypeMenu;
    private ImageView skypeMute;
    private ImageView skypeCamera;
    private ImageView skypeSpeaker;
    private ImageView skypeAway;
    /**
     * Filled in onCreate; if several cameras share a type, the last one in the list is kept, and a
     * type with no camera leaves its field null.
     */
    ArrayList<Camera> cameras = null;
    boolean videoPaused = false;
    /**
     * Starts as front-facing and is flipped only after setActiveCamera succeeds, so it follows the
     * last camera the service accepted.
     */
    Camera.Type currentCameraType = Camera.Type.FRONTFACING;
    Camera frontCamera = null;
    Camera backCamera = null;
    Participant dominantSpeaker = null;
    MMVRSurfaceView mmvrSurfaceView = null;
    MMVRSurfaceView mmvrSurface = null;
    RelativeLayout participantVideoLayout = null;
    ConversationAlertObserver conversationAlertObserver = null;
    private  ConversationHelper mConversationHelper;
    /**
     * Cached speaker endpoint; toggleSpeaker switches on this value and then re-reads it from the
     * selected speaker.
     */
    static Speaker.Endpoint endpoint = null;
    /**
     * Set true in onCreate and cleared on the first MUTED report, so the automatic unmute runs
     * once per created screen.
     */
    static boolean isFirst = false;

    /**
     * Call before starting the activity; the endpoint is captured here from the currently selected
     * speaker.
     */
    public static void setConversationAndDevice(Conversation conv, DevicesManager dManager) {
        conversation = conv;
        devicesManager = dManager;
        if (devicesManager != null)
            endpoint = devicesManager.getSelectedSpeaker().getActiveEndpoint();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, the away button and an idle conversation all finish with RESULT_OK, so the caller
        // sees the same result for each.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skype_video_activity_layout);
        // Reset on every creation so the first-mute handling in onSelfAudioMuteChanged applies to
        // this screen as well.
        isFirst = true;
        cameras = ((ArrayList<Camera>) devicesManager.getCameras());
        for (Camera camera : cameras) {
            if (camera.getType() == Camera.Type.FRONTFACING) {
                frontCamera = camera;
            }
            if (camera.getType() == Camera.Type.BACKFACING) {
                backCamera = camera;
            }
        }
        // One observer instance is registered on both the conversation and the application, so
        // alerts from either end up in the same log.
        conversationAlertObserver = new ConversationAlertObserver();
        conversation.setAlertCallback(conversationAlertObserver);
        Application.getInstance(getApplicationContext()).setAlertCallback(conversationAlertObserver);
        // Must run before the helper is built, because it looks up the preview texture view and
        // the remote surface that are passed to the helper.
        initView();
        mConversationHelper = new ConversationHelper(conversation, devicesManager, videoPreviewTextureView,mmvrSurface,this);
        // Video is started here and again whenever the helper reports that the video service can
        // start.
        mConversationHelper.startOutgoingVideo();
        mConversationHelper.startIncomingVideo();
        // The client is connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public void onConversationStateChanged(Conversation.State newState) {
        // Only IDLE ends the screen; every other state is ignored.
        if (newState == Conversation.State.IDLE) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCanSendMessage(boolean value) {
    }

    @Override
    public void onMessageReceived(MessageActivityItem messageActivityItem) {
    }

    @Override
    public void onSelfAudioMuteChanged(AudioService.MuteState state) {
        if(state == AudioService.MuteState.MUTED && isFirst){             //首次被静音时取消静音并切换扬声器
            // Cleared first so later MUTED reports skip this block and only change the icon
            // through ConversationCallbackHandler; example: first MUTED with isFirst true toggles
            // mute, switches the endpoint, sets the speaker and unmuted icons and shows the menu.
            isFirst = false;
            mConversationHelper.toggleMute();
            mConversationHelper.changeSpeakerEndpoint();
            skypeSpeaker.setBackgroundResource(R.drawable.speaker);
            skypeMute.setBackgroundResource(R.drawable.skype_nonmute);
            // In the shown code, the menu and camera button are made visible only here.
            setMenuVisible();
        }
    }

    @Override
    public void onCanStartVideoServiceChanged(boolean value) {
        if (value) {
            mConversationHelper.startOutgoingVideo();
            mConversationHelper.startIncomingVideo();
        }
    }

    @Override
    public void onCanSetPausedVideoServiceChanged(boolean value) {
        Log.e("VideoActivity2","onCanSetPausedVideoServiceChanged+canSetPausedVideoService:"+value);
        // A false value is ignored, so video is not paused or stopped from this callback.
        if (value) {
            mConversationHelper.ensureVideoIsStartedAndRunning();
        }
    }

    @Override
    public void onCanSetActiveCameraChanged(boolean value) {
        Log.e("VideoActivity2","onCanSetActiveCameraChanged+canSetActiveCamera:"+value);
        if (value) {
            // Uses the helper's camera selection, not this class's own setFrontCamera, so
            // currentCameraType is not updated here.
            mConversationHelper.setFrontCamera(frontCamera);
        }
    }

    private void initView() {
        // Both services come from the static conversation; audioService is shared with the mute
        // button and the property callback handler.
        videoService = conversation.getVideoService();
        audioService = conversation.getAudioService();
        listener = new ConversationCallbackHandler();
        // The listener is removed through the away button, or in onDestroy when the screen is
        // left by back key or by the conversation going idle.
        audioService.addOnPropertyChangedCallback(listener);
        skypeMenu = (RelativeLayout) findViewById(R.id.skype_menu);
        videoPreviewTextureView = (TextureView) findViewById(R.id.selfParticipantVideoView);
        skypeMute = (ImageView) findViewById(R.id.skypeMute);
        skypeMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute();
            }
        });
        skypeCamera = (ImageView) findViewById(R.id.switchCameraButtonId);
        skypeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCameraSwitch(v);
            }
        });
        skypeSpeaker = (ImageView) findViewById(R.id.skypeSpeaker);
        skypeSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSpeaker();
            }
        });
        skypeAway = (ImageView) findViewById(R.id.skypeAway);
        skypeAway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // onDestroy removes the same listener again after finish, and any exception
                    // from either removal is only printed.
                    audioService.removeOnPropertyChangedCallback(listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        participantVideoLayout = (RelativeLayout) findViewById(R.id.participantVideoLayoutId);
        mmvrSurface = (MMVRSurfaceView) findViewById(R.id.mmvrSurfaceViewId);
    }

    private void setMenuVisible() {
        skypeMenu.setVisibility(View.VISIBLE);
        skypeCamera.setVisibility(View.VISIBLE);
    }

    private void toggleSpeaker() {
        // Example: a cached LOUDSPEAKER sets NONLOUDSPEAKER and the skype_nonspeaker icon; any
        // other endpoint value leaves the speaker unchanged but still re-reads it below.
        switch (endpoint) {
            case LOUDSPEAKER:
                devicesManager.getSelectedSpeaker().setActiveEndpoint(Speaker.Endpoint.NONLOUDSPEAKER);
                skypeSpeaker.setBackgroundResource(R.drawable.skype_nonspeaker);
                break;
            case NONLOUDSPEAKER:
                devicesManager.getSelectedSpeaker().setActiveEndpoint(Speaker.Endpoint.LOUDSPEAKER);
                skypeSpeaker.setBackgroundResource(R.drawable.speaker);
                break;
        }
        // Re-reading instead of assigning keeps the cache equal to what the speaker actually
        // reports.
        endpoint = devicesManager.getSelectedSpeaker().getActiveEndpoint();
    }

    private void toggleMute() {
        // The icon is not changed here; it follows later through the mute property callback.
        if (audioService.canToggleMute()) {
            try {
                audioService.toggleMute();
            } catch (SFBException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "can't operation", Toast.LENGTH_SHORT).show();
        }
    }

    public void onPauseClick(View view) {
        // Reads the paused state from the service on each click, so the field mirrors the service;
        // if setPaused throws, the state stays as it was.
        videoPaused = videoService.getPaused();
        try {
            videoService.setPaused(!videoPaused);
        } catch (SFBException e) {
            e.printStackTrace();
        }
    }

    public void onCameraSwitch(View view) {
        Camera newCamera = null;
        Camera.Type newCameraType = null;
        // Example: FRONTFACING selects backCamera with type BACKFACING, and BACKFACING selects
        // frontCamera with type FRONTFACING.
        switch (currentCameraType) {
            case FRONTFACING:
                newCamera = backCamera;
                newCameraType = Camera.Type.BACKFACING;
                break;
            case BACKFACING:
                newCamera = frontCamera;
                newCameraType = Camera.Type.FRONTFACING;
                break;
        }
        try {
            videoService.setActiveCamera(newCamera);
            // Assigned only after the call succeeds, so a failed switch keeps the recorded type
            // matching the previous camera.
            currentCameraType = newCameraType;
        } catch (SFBException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same effect as the front branch of onCameraSwitch, but it always targets the front camera.
     */
    public void setFrontCamera() {
        try {
            videoService.setActiveCamera(frontCamera);
            currentCameraType = Camera.Type.FRONTFACING;
        } catch (SFBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the view action that is used both to start and to end the indexing session.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder().setName("VideoActivity2 Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")).build();
        return new Action.Builder(Action.TYPE_VIEW).setObject(object).setActionStatus(Action.STATUS_TYPE_COMPLETED).build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The connect call comes before start, and in onStop end comes before disconnect.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    @Override
    protected void onDestroy() {
        // The null checks cover the case where onCreate did not reach initView, so no listener was
        // registered.
        if (audioService != null && listener != null) {
            try {
                audioService.removeOnPropertyChangedCallback(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The helper is released after the listener is removed and before the superclass teardown.
        if (mConversationHelper != null)
            mConversationHelper.release();
        super.onDestroy();
    }

    /**
     * Alerts are only logged, with no effect on the call.
     */
    private class ConversationAlertObserver extends AlertObserver.OnAlertCallback {

        @Override
        public void onAlert(Alert newAlert) {
            Log.e("VideoActivity2","ConversationAlertObserver+alert:"+newAlert);
        }
    }
    /**
     * ConversationCallbackHandler extends
     * Observable.OnPropertyChangedCallback
     */
    class ConversationCallbackHandler extends Observable.OnPropertyChangedCallback {
        @Override
        public void onPropertyChanged(Observable observable, int prop) {
            // Only changes from an audio service are handled; other observables and other
            // properties are ignored.
            if (AudioService.class.isInstance(observable)) {
                switch (prop) {
                    case 16: // mute state changed
                        // The state is read from the service rather than from the callback
                        // arguments; any state other than UNMUTED shows the muted icon.
                        AudioService.MuteState muteState = audioService.getMuteState();
                        if(muteState == AudioService.MuteState.UNMUTED){
                            skypeMute.setBackgroundResource(R.drawable.skype_nonmute);
                        }else{
                            skypeMute.setBackgroundResource(R.drawable.skype_mute);
                        }
                        break;
                }
            }
        }
    }
}
