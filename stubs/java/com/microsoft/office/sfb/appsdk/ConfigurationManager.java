/*
 * Plain stand-in for the Skype for Business meeting SDK, which is not served; the meeting service
 * is not rebuilt. Only the members the app calls are here.
 */
package com.microsoft.office.sfb.appsdk;

/**
 * The settings meetings are joined with.
 */
public class ConfigurationManager {
    private boolean previewFeaturesEnabled;
    private boolean requireWiFiForVideo = true;
    private boolean requireWiFiForAudio;
    private long maxVideoChannelCount = 1;
    private boolean videoLicenseAccepted;

    public void enablePreviewFeatures(boolean enable) {
        previewFeaturesEnabled = enable;
    }

    public void setRequireWiFiForVideo(boolean require) {
        requireWiFiForVideo = require;
    }

    public void setRequireWiFiForAudio(boolean require) {
        requireWiFiForAudio = require;
    }

    public void setMaxVideoChannelCount(long count) {
        maxVideoChannelCount = count;
    }

    public void setEndUserAcceptedVideoLicense() {
        videoLicenseAccepted = true;
    }

    boolean isVideoLicenseAccepted() {
        return videoLicenseAccepted;
    }
}
