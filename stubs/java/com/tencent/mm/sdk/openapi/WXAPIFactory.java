package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * Plain stand-in for the WeChat SDK's factory (WeChat sign-in is not rebuilt). The API it gives
 * passes requests to the WeChat app, when one is installed, in an intent to its package; the WeChat
 * app answers by starting the calling app's &lt;package&gt;.wxapi.WXEntryActivity with the response
 * in the intent's extras (BaseResp.toBundle), which handleIntent reads back.
 */
public class WXAPIFactory {

    /** The WeChat app's package. */
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    /** The action of the intent that carries a request to the WeChat app. */
    public static final String ACTION_REQUEST = "com.tencent.mm.sdk.ACTION_REQUEST";
    /** The extra naming the kind of response an intent to WXEntryActivity carries. */
    public static final String EXTRA_RESPONSE = "wechat_response";
    public static final String RESPONSE_SEND_AUTH = "SendAuth";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return isWXAppInstalled();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Intent intent = new Intent(ACTION_REQUEST);
            intent.setPackage(WECHAT_PACKAGE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            req.toBundle(bundle);
            bundle.putString("wechat_app_id", appId);
            bundle.putString("wechat_caller_package", context.getPackageName());
            intent.putExtras(bundle);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || !RESPONSE_SEND_AUTH.equals(extras.getString(EXTRA_RESPONSE))) {
                return false;
            }
            BaseResp resp = new SendAuth.Resp();
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
