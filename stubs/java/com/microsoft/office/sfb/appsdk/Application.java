/*
 * Plain stand-in for the Skype for Business meeting SDK, which is not served; the meeting service
 * is not rebuilt. Only the members the app calls are here.
 */
package com.microsoft.office.sfb.appsdk;

import android.content.Context;
import android.text.TextUtils;

import java.net.URI;

/**
 * The SDK's entry: one per process, with the device's cameras and speaker and the meeting
 * settings. Joining a meeting needs a name and an http(s) meeting address.
 */
public class Application {
    private static Application instance;

    private final DevicesManager devicesManager = new DevicesManager();
    private final ConfigurationManager configurationManager = new ConfigurationManager();
    private AlertObserver.OnAlertCallback alertCallback;

    public static synchronized Application getInstance(Context context) {
        if (instance == null) {
            instance = new Application();
        }
        return instance;
    }

    public DevicesManager getDevicesManager() {
        return devicesManager;
    }

    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    public void setAlertCallback(AlertObserver.OnAlertCallback callback) {
        alertCallback = callback;
    }

    public AnonymousSession joinMeetingAnonymously(String displayName, URI meetingUri) throws SFBException {
        if (TextUtils.isEmpty(displayName) || meetingUri == null || meetingUri.getScheme() == null
                || !meetingUri.getScheme().startsWith("http")) {
            SFBException exception = new SFBException("Not a meeting address: " + meetingUri);
            if (alertCallback != null) {
                alertCallback.onAlert(new Alert(exception.getMessage()));
            }
            throw exception;
        }
        return new AnonymousSession(new Conversation(configurationManager));
    }
}
