package mimeno.app.login;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

/**
 * Exchanges the one-time code the WeChat app gave for the sign-in with the global directory service,
 * which answers with the WeChat account's access token, open id and union id.
 */
public class WechatAuthenticate extends HttpInvokeItem {

    public WechatAuthenticate(String appId, String code) {
        setRelativeUrl(UrlUtility.format("Accounts/WechatAuthenticate?appId={0}&code={1}", appId, code));
        setMethod("GET");
    }

    public WechatAuthenticateResult getOutput() {
        return (WechatAuthenticateResult) getResultObject();
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject json = new JSONObject(responseBody);
        WechatAuthenticateResult output = new WechatAuthenticateResult();
        output.code = json.optInt("Code");
        JSONObject account = json.optJSONObject("Result");
        if (account != null) {
            output.result = new WechatAccount();
            output.result.accessToken = account.optString("AccessToken");
            output.result.openId = account.optString("OpenId");
            output.result.unionid = account.optString("UnionId");
        }
        return output;
    }

    public class WechatAuthenticateResult {
        public int code;
        public WechatAccount result;
    }

    public class WechatAccount {
        public String accessToken;
        public String openId;
        public String unionid;
    }
}
