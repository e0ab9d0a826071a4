/*
 * Plain stand-in for the Skype for Business meeting SDK, which is not served; the meeting service
 * is not rebuilt. Only the members the app calls are here.
 */
package com.microsoft.office.sfb.appsdk;

/**
 * One of the device's cameras, by the way it faces.
 */
public class Camera {

    public enum Type {
        FRONTFACING,
        BACKFACING
    }

    private final Type type;

    Camera(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
