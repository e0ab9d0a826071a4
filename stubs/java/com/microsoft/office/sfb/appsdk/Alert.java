/*
 * Plain stand-in for the Skype for Business meeting SDK, which is not served; the meeting service
 * is not rebuilt. Only the members the app calls are here.
 */
package com.microsoft.office.sfb.appsdk;

/**
 * Something the meeting reports to the user, such as a failure to join.
 */
public class Alert {
    private final String message;

    Alert(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
