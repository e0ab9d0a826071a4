/*
 * Plain stand-in for the Skype for Business meeting SDK, which is not served; the meeting service
 * is not rebuilt. Only the members the app calls are here.
 */
package com.microsoft.office.sfb.appsdk;

/**
 * A meeting joined without signing in, under a display name.
 */
public class AnonymousSession {
    private final Conversation conversation;

    AnonymousSession(Conversation conversation) {
        this.conversation = conversation;
    }

    public Conversation getConversation() {
        return conversation;
    }
}
