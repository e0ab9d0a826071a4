/*
 * Plain stand-in for the Skype for Business meeting SDK, which is not served; the meeting service
 * is not rebuilt. Only the members the app calls are here.
 */
package com.microsoft.office.sfb.appsdk;

/**
 * A meeting operation that could not be done.
 */
public class SFBException extends Exception {
    public SFBException(String message) {
        super(message);
    }
}
