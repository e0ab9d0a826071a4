/*
 * Plain stand-in for the Skype for Business meeting SDK, which is not served; the meeting service
 * is not rebuilt. Only the members the app calls are here.
 */
package com.microsoft.office.sfb.appsdk;

/**
 * The user's sound in a meeting: muted or not (property 16) and on hold or not (property 17). A
 * meeting is joined muted.
 */
public class AudioService extends Observable {
    static final int MUTE_STATE_PROPERTY = 16;
    static final int HOLD_PROPERTY = 17;

    public enum MuteState {
        UNMUTED,
        MUTED
    }

    private final Conversation conversation;
    private MuteState muteState = MuteState.MUTED;
    private boolean onHold;

    AudioService(Conversation conversation) {
        this.conversation = conversation;
    }

    public MuteState getMuteState() {
        return muteState;
    }

    public boolean canToggleMute() {
        return conversation.getState() == Conversation.State.ESTABLISHED;
    }

    public void toggleMute() throws SFBException {
        if (!canToggleMute()) {
            throw new SFBException("The meeting is not joined");
        }
        muteState = muteState == MuteState.MUTED ? MuteState.UNMUTED : MuteState.MUTED;
        notifyPropertyChanged(MUTE_STATE_PROPERTY);
    }

    public boolean isOnHold() {
        return onHold;
    }

    public boolean canSetHold() {
        return conversation.getState() == Conversation.State.ESTABLISHED;
    }

    public void setHold(boolean hold) throws SFBException {
        if (!canSetHold()) {
            throw new SFBException("The meeting is not joined");
        }
        onHold = hold;
        notifyPropertyChanged(HOLD_PROPERTY);
    }
}
