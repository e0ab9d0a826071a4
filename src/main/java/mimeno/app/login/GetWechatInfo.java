/*
 * Asks WeChat for a user profile, passing an access token and an open id as query parameters, and
 * maps the JSON reply to a GetWechatInfoResult.
 */
package mimeno.app.login;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class GetWechatInfo extends HttpInvokeItem {

    public GetWechatInfo(String accessToken,String openId){

        String relativeUrl = "userinfo?access_token={0}&openid={1}";

        // The token fills {0} and the open id fills {1} in the query string.
        super.setRelativeUrl(UrlUtility.format(relativeUrl,accessToken,openId));
        super.setMethod("GET");
    }

    public GetWechatInfoResult getOutput() {
        return (GetWechatInfoResult)getResultObject();
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {

        JSONObject o = new JSONObject(responseBody);

        GetWechatInfoResult result = new GetWechatInfoResult();
        // getString throws a JSONException when a key is missing. If any one of the four keys is
        // absent, the whole parse fails instead of leaving that field empty.
        result.openId = o.getString("openid");
        result.nickname = o.getString("nickname");
        result.headImageUrl = o.getString("headimgurl");
        result.unionid = o.getString("unionid");
        return result;
    }

    public class GetWechatInfoResult{
        public String openId;
        public String nickname;
        public String headImageUrl;
        public String unionid;
    }
}
