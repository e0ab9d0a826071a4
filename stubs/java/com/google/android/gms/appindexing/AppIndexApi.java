/*
 * Plain stand-in for Google Play services app indexing, which is not served; the indexing service
 * is not rebuilt, so what a screen reports to it goes nowhere. Only the members the app calls are
 * here.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Tells the indexing service when the user starts and ends an action.
 */
public class AppIndexApi {

    public void start(GoogleApiClient client, Action action) {
    }

    public void end(GoogleApiClient client, Action action) {
    }
}
