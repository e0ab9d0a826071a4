package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Plain stand-in for the WeChat SDK's sign-in messages (WeChat sign-in is not rebuilt): the app asks
 * the WeChat app for an authorization code for a scope, and gets the code back in the response.
 */
public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wechat_auth_scope", scope);
            bundle.putString("wechat_auth_state", state);
        }
    }

    public static class Resp extends BaseResp {
        /** The one-time authorization code the app exchanges with its server. */
        public String code;
        public String state;

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wechat_auth_code", code);
            bundle.putString("wechat_auth_state", state);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            code = bundle.getString("wechat_auth_code");
            state = bundle.getString("wechat_auth_state");
        }
    }
}
