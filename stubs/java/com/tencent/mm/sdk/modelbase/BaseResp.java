package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/**
 * Plain stand-in for the WeChat SDK's response base (WeChat sign-in is not rebuilt): the WeChat
 * app's answer to a request, read back from the intent that brings it to the app's entry screen.
 */
public abstract class BaseResp {

    /** The outcomes the WeChat app reports. */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }

    public int errCode;
    public String errStr;
    public String transaction;

    /** Writes the response into the extras of the intent that carries it. */
    public void toBundle(Bundle bundle) {
        bundle.putInt("wechat_resp_err_code", errCode);
        bundle.putString("wechat_resp_err_str", errStr);
        bundle.putString("wechat_transaction", transaction);
    }

    /** Reads the response back from the extras written by toBundle. */
    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wechat_resp_err_code");
        errStr = bundle.getString("wechat_resp_err_str");
        transaction = bundle.getString("wechat_transaction");
    }
}
