/*
 * Plain stand-in for the Skype for Business meeting SDK, which is not served; the meeting service
 * is not rebuilt. Only the members the app calls are here.
 */
package com.microsoft.office.sfb.appsdk;

/**
 * The speaker the meeting's sound plays on: the loudspeaker or the earpiece.
 */
public class Speaker {

    public enum Endpoint {
        LOUDSPEAKER,
        NONLOUDSPEAKER
    }

    private Endpoint activeEndpoint = Endpoint.NONLOUDSPEAKER;

    public Endpoint getActiveEndpoint() {
        return activeEndpoint;
    }

    public void setActiveEndpoint(Endpoint endpoint) {
        activeEndpoint = endpoint;
    }
}
