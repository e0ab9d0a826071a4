package cn.sharesdk.wechat.utils;

import android.app.Activity;

/**
 * Plain stand-in for the sharing SDK's WeChat entry screen (sharing through WeChat is not rebuilt):
 * the base of the app's wxapi.WXEntryActivity, which the WeChat app opens; messages the WeChat app
 * brings are handed to the two methods below, which do nothing unless the app overrides them.
 */
public class WechatHandlerActivity extends Activity {

    /** The WeChat app asks the app for a message. */
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    /** The WeChat app asks the app to show a message. */
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
