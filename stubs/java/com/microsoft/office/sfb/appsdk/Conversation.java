/*
 * Plain stand-in for the Skype for Business meeting SDK, which is not served; the meeting service
 * is not rebuilt. Only the members the app calls are here.
 */
package com.microsoft.office.sfb.appsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * A meeting the user takes part in. Its state (property 2) goes from ESTABLISHING to ESTABLISHED
 * once the user is in, and to IDLE when the user leaves. With the service not rebuilt, the user is
 * let in at once, alone; the state change is reported on the main thread after the join returns.
 */
public class Conversation extends Observable {
    static final int STATE_PROPERTY = 2;

    public enum State {
        IDLE,
        ESTABLISHING,
        INLOBBY,
        ESTABLISHED
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AudioService audioService;
    private final VideoService videoService;
    private State state = State.ESTABLISHING;
    private AlertObserver.OnAlertCallback alertCallback;

    Conversation(ConfigurationManager configurationManager) {
        audioService = new AudioService(this);
        videoService = new VideoService(this, configurationManager);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == State.ESTABLISHING) {
                    setState(State.ESTABLISHED);
                }
            }
        });
    }

    public State getState() {
        return state;
    }

    public AudioService getAudioService() {
        return audioService;
    }

    public VideoService getVideoService() {
        return videoService;
    }

    public boolean canLeave() {
        return state != State.IDLE;
    }

    public void leave() throws SFBException {
        if (!canLeave()) {
            throw new SFBException("The meeting was left already");
        }
        setState(State.IDLE);
    }

    public void setAlertCallback(AlertObserver.OnAlertCallback callback) {
        alertCallback = callback;
    }

    private void setState(State newState) {
        state = newState;
        notifyPropertyChanged(STATE_PROPERTY);
        audioService.notifyPropertyChanged(AudioService.MUTE_STATE_PROPERTY);
        videoService.notifyPropertyChanged(VideoService.VIDEO_PROPERTY);
    }
}
