package com.garmedor.talktime.invokeitems.message;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

/**
 * Tells the service the user has read the talk's messages up to timestamp (UTC,
 * "yyyy-MM-dd HH:mm:ss.SSS"). It answers the standard {"Code","Description"}.
 */
public class MessageMarkRead extends HttpInvokeItem {

    public MessageMarkRead(Guid userId, Guid talkId, String timestamp) {
        setRelativeUrl(UrlUtility.format("Users/{0}/Talks/{1}/Messages/MarkRead?timestamp={2}", userId, talkId, timestamp));
        setMethod("POST");
    }
}
