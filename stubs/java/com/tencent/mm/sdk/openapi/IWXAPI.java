package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Plain stand-in for the WeChat SDK's API (WeChat sign-in is not rebuilt): WXAPIFactory gives it.
 */
public interface IWXAPI {

    boolean registerApp(String appId);

    /** Whether the WeChat app is installed on the device. */
    boolean isWXAppInstalled();

    /** Whether the installed WeChat app takes requests from other apps. */
    boolean isWXAppSupportAPI();

    /** Hands the request to the WeChat app; false when no WeChat app takes it. */
    boolean sendReq(BaseReq req);

    /** Reads the WeChat app's answer from the intent and hands it to the handler. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
