/*
 * Plain stand-in for the Skype for Business meeting SDK, which is not served; the meeting service
 * is not rebuilt. Only the members the app calls are here.
 */
package com.microsoft.office.sfb.appsdk;

import android.view.TextureView;

import com.microsoft.media.MMVRSurfaceView;

/**
 * The user's video in a meeting: whether it can start and is started, paused or not, the active
 * camera, the view showing the user's own picture and the one showing the others'. Every change
 * is reported as property 1.
 */
public class VideoService extends Observable {
    static final int VIDEO_PROPERTY = 1;

    private final Conversation conversation;
    private final ConfigurationManager configurationManager;
    private boolean started;
    private boolean paused;
    private Camera activeCamera;
    private TextureView previewView;
    private MMVRSurfaceView participantView;

    VideoService(Conversation conversation, ConfigurationManager configurationManager) {
        this.conversation = conversation;
        this.configurationManager = configurationManager;
    }

    public boolean canStart() {
        return !started && conversation.getState() == Conversation.State.ESTABLISHED
                && configurationManager.isVideoLicenseAccepted();
    }

    public void start() throws SFBException {
        if (!canStart()) {
            throw new SFBException("Video can't start");
        }
        started = true;
        notifyPropertyChanged(VIDEO_PROPERTY);
    }

    public boolean isStarted() {
        return started;
    }

    public boolean canSetPaused() {
        return started;
    }

    public boolean getPaused() {
        return paused;
    }

    public void setPaused(boolean paused) throws SFBException {
        if (!canSetPaused()) {
            throw new SFBException("Video is not started");
        }
        this.paused = paused;
        notifyPropertyChanged(VIDEO_PROPERTY);
    }

    public boolean canSetActiveCamera() {
        return conversation.getState() == Conversation.State.ESTABLISHED;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setActiveCamera(Camera camera) throws SFBException {
        if (camera == null || !canSetActiveCamera()) {
            throw new SFBException("The camera can't be used");
        }
        activeCamera = camera;
        notifyPropertyChanged(VIDEO_PROPERTY);
    }

    public void showPreview(TextureView view) {
        previewView = view;
    }

    public void displayParticipantVideo(MMVRSurfaceView view) {
        participantView = view;
    }
}
