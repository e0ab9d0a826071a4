/*
 * Receives callbacks from the WeChat SDK, turns a login authorization response into a
 * WechatLoginResult, and broadcasts it to the rest of the app. onCreate hands the launching intent
 * to IWXAPI.handleIntent, which calls back onReq or onResp. A successful SendAuth response starts
 * two chained asynchronous calls: WechatAuthenticate on the global engine exchanges the code, then
 * GetWechatInfo on the wechat engine fetches the profile using that call's token and open id.
 * Every ending that produces a result goes through sendWechatLoginFinishNotification, whose
 * broadcast action depends on the static LOOKUP_OR_CAPTURE flag read at send time.
 */
package mimeno.app.wxapi;

import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import mimeno.app.LookupFragment;
import mimeno.app.R;
import mimeno.app.login.GetWechatInfo;
import mimeno.app.login.WechatAuthenticate;
import mimeno.app.login.WechatLoginResult;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Activity opened by the WeChat SDK; as a WechatHandlerActivity it also receives message requests
 * in onGetMessageFromWXReq and onShowMessageFromWXReq.
 */
public class WXEntryActivity extends WechatHandlerActivity implements IWXAPIEventHandler {
    /**
     * Created in onCreate and used only there to dispatch the launching intent.
     */
    private IWXAPI api;
    private static final String WE_CHAT_APP_ID = "YOUR_WECHAT_APP_ID";//微信登录appid
    /**
     * Static, so one value is shared by every instance: true sends results with
     * LookupFragment.WECHAT_LOGIN_TAG, false with "capture_wechat_login_tag". It is read only when
     * a result is sent, after both network calls, so it must keep the intended value until then.
     */
    public static boolean LOOKUP_OR_CAPTURE = true;//true：通知LookupFragment，false：通知capture登录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WE_CHAT_APP_ID, true);
        // Parses the intent the SDK started this activity with and calls onReq or onResp on this
        // handler; without it no response is processed.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        //启动应用自身
        Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Opens this app's own launch entry when a message request arrives.
        startActivity(iLaunchMyself);
    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        // Only WXAppExtendObject media is shown, as a short toast of its extInfo; a null message,
        // null media or any other media type shows nothing.
        if (msg != null && msg.mediaObject != null
                && (msg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Requests from WeChat are ignored; only responses are acted on.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only authorization responses are handled; other response types, and error codes not
        // listed in the switch, send no broadcast at all.
        if (baseResp instanceof SendAuth.Resp) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK: {
                    // The one-time code returned by authorization is exchanged in
                    // getWechatAuthenticate.
                    String result = ((SendAuth.Resp) baseResp).code;
                    this.getWechatAuthenticate(result);
                }
                break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                // Cancel and denial both become CANCEL with no error text.
                case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                    WechatLoginResult wechatLoginResultCancel = new WechatLoginResult();
                    wechatLoginResultCancel.code = WechatLoginResult.Status.CANCEL;
                    sendWechatLoginFinishNotification(wechatLoginResultCancel);
                }
                break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                // These three failures become ERROR and carry the SDK's errStr.
                case BaseResp.ErrCode.ERR_COMM: {
                    WechatLoginResult wechatLoginResultError = new WechatLoginResult();
                    wechatLoginResultError.code = WechatLoginResult.Status.ERROR;
                    wechatLoginResultError.errorStr = baseResp.errStr;
                    sendWechatLoginFinishNotification(wechatLoginResultError);
                }
                break;
            }
        }
    }

    /**
     * Exchanges the authorization code through WechatAuthenticate on the global engine. A server
     * code of 0 moves on to getWechatUserInfo; a nonzero code shows a toast and broadcasts
     * MAYBE_NETWORD_DISABLE; a call failure broadcasts the same status without that toast.
     */
    private void getWechatAuthenticate(String result) {
        WechatAuthenticate wechatAuthenticate = new WechatAuthenticate(WE_CHAT_APP_ID, result);
        CollaborationHeart.getGlobalEngineInstance()
                .invokeAsync(wechatAuthenticate, 3, true,
                        new HttpEngineHandleStatusCallBack(this,
                                R.string.login_failed, true, new Integer[] {}) {
                            @Override
                            public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean containKeyActionFault) {
                                WechatAuthenticate.WechatAuthenticateResult wechatAuthenticateResult = ((WechatAuthenticate) invokeItem).getOutput();
                                // Only code 0 counts as success; for example a code of 1 takes the
                                // else branch even though the call itself succeeded.
                                if (wechatAuthenticateResult.code == 0) {
                                    getWechatUserInfo(wechatAuthenticateResult);
                                } else {
                                    Toast.makeText(WXEntryActivity.this, R.string.wechat_login_failed, Toast.LENGTH_LONG).show();
                                    WechatLoginResult wechatLoginResultFailed = new WechatLoginResult();
                                    wechatLoginResultFailed.code = WechatLoginResult.Status.MAYBE_NETWORD_DISABLE;
                                    sendWechatLoginFinishNotification(wechatLoginResultFailed);
                                }
                            }

                            @Override
                            public void handleStatusFailure(HttpInvokeItem invokeItem, boolean containKeyActionFault) {
                                WechatLoginResult wechatLoginResultFailed = new WechatLoginResult();
                                wechatLoginResultFailed.code = WechatLoginResult.Status.MAYBE_NETWORD_DISABLE;
                                sendWechatLoginFinishNotification(wechatLoginResultFailed);
                            }
                        });
    }

    /**
     * Every login ending is delivered here as one broadcast carrying the result under the extra
     * key "WechatLoginResult", which receivers must read by that exact name.
     */
    private void sendWechatLoginFinishNotification(WechatLoginResult wechatLoginResult) {
        Intent intent = new Intent();

        if(LOOKUP_OR_CAPTURE){
            intent.setAction(LookupFragment.WECHAT_LOGIN_TAG);
        } else{
            intent.setAction("capture_wechat_login_tag");
        }

        intent.putExtra("WechatLoginResult", wechatLoginResult);
        // Restricts delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }


    /**
     * Second step: uses the accessToken and openId from the authentication result and runs on the
     * wechat engine rather than the global one.
     */
    private void getWechatUserInfo(final WechatAuthenticate.WechatAuthenticateResult authenticateResult) {
        GetWechatInfo getWechatInfo = new GetWechatInfo(
                authenticateResult.result.accessToken, authenticateResult.result.openId);
        CollaborationHeart.getWechatEngineInstance()
                .invokeAsync(getWechatInfo, 3, true,
                        new HttpEngineHandleStatusCallBack(this,
                                R.string.login_failed, true, new Integer[]{}) {
                            @Override
                            public void handleStatusSuccess(HttpInvokeItem invokeItem,
                                                            boolean containKeyActionFault) {
                                GetWechatInfo.GetWechatInfoResult getWechatInfoResult = ((GetWechatInfo) invokeItem).getOutput();

                                // The success result merges accessToken, unionId and openId from
                                // the authentication step with nickname and headImageUrl from this
                                // step, so both calls must succeed before SUCCESS is sent.
                                WechatLoginResult wechatLoginResultSuccess = new WechatLoginResult();
                                wechatLoginResultSuccess.code = WechatLoginResult.Status.SUCCESS;
                                wechatLoginResultSuccess.accessToken = authenticateResult.result.accessToken;
                                wechatLoginResultSuccess.unionId = authenticateResult.result.unionid;
                                wechatLoginResultSuccess.openId = authenticateResult.result.openId;
                                wechatLoginResultSuccess.nickName = getWechatInfoResult.nickname;
                                wechatLoginResultSuccess.headImageUrl = getWechatInfoResult.headImageUrl;
                                sendWechatLoginFinishNotification(wechatLoginResultSuccess);
                            }

                            @Override
                            public void handleStatusFailure(HttpInvokeItem invokeItem, boolean containKeyActionFault) {
                                // Same status as a failed authentication, so a receiver cannot
                                // tell which of the two steps failed.
                                WechatLoginResult wechatLoginResultFailed = new WechatLoginResult();
                                wechatLoginResultFailed.code = WechatLoginResult.Status.MAYBE_NETWORD_DISABLE;
                                sendWechatLoginFinishNotification(wechatLoginResultFailed);
                            }
                        });

    }
}
