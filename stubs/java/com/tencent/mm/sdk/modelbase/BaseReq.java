package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/**
 * Plain stand-in for the WeChat SDK's request base (WeChat sign-in is not rebuilt): a request the
 * app hands to the WeChat app, written into the intent that carries it.
 */
public abstract class BaseReq {

    public String transaction;

    /** Writes the request into the extras of the intent sent to the WeChat app. */
    public void toBundle(Bundle bundle) {
        bundle.putString("wechat_transaction", transaction);
    }
}
