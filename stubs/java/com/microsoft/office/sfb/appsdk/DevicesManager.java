/*
 * Plain stand-in for the Skype for Business meeting SDK, which is not served; the meeting service
 * is not rebuilt. Only the members the app calls are here.
 */
package com.microsoft.office.sfb.appsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's cameras (a front and a back one) and its speaker.
 */
public class DevicesManager {
    private final ArrayList<Camera> cameras = new ArrayList<Camera>();
    private final Speaker selectedSpeaker = new Speaker();

    DevicesManager() {
        cameras.add(new Camera(Camera.Type.FRONTFACING));
        cameras.add(new Camera(Camera.Type.BACKFACING));
    }

    public List<Camera> getCameras() {
        return cameras;
    }

    public Speaker getSelectedSpeaker() {
        return selectedSpeaker;
    }
}
