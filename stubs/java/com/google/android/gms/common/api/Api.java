/*
 * Plain stand-in for Google Play services app indexing, which is not served; the indexing service
 * is not rebuilt, so what a screen reports to it goes nowhere. Only the members the app calls are
 * here.
 */
package com.google.android.gms.common.api;

/**
 * A Play services interface a client may use.
 */
public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
