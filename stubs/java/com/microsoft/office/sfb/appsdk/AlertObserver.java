/*
 * Plain stand-in for the Skype for Business meeting SDK, which is not served; the meeting service
 * is not rebuilt. Only the members the app calls are here.
 */
package com.microsoft.office.sfb.appsdk;

/**
 * Where alerts are reported.
 */
public class AlertObserver {

    public static abstract class OnAlertCallback {
        public abstract void onAlert(Alert newAlert);
    }
}
