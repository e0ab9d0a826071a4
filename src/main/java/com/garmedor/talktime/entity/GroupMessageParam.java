package com.garmedor.talktime.entity;

import android.common.Guid;

/**
 * Asks for the messages of one talk newer than timestamp (UTC, "yyyy-MM-dd HH:mm:ss.SSS").
 */
public class GroupMessageParam {
    public Guid talkId;
    public String timestamp;
}
