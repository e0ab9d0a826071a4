/*
 * Plain stand-in for Google Play services app indexing, which is not served; the indexing service
 * is not rebuilt, so what a screen reports to it goes nowhere. Only the members the app calls are
 * here.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

/**
 * The app indexing interface of Play services.
 */
public class AppIndex {
    public static final Api API = new Api("AppIndex.API");
    public static final AppIndexApi AppIndexApi = new AppIndexApi();
}
