package mimeno.app.login;

import java.io.Serializable;

/**
 * The outcome of a WeChat sign-in, broadcast by WXEntryActivity under the extra
 * "WechatLoginResult" to the lookup or the capture screen: on SUCCESS the WeChat account's ids,
 * token, nickname and portrait; on ERROR the WeChat app's message.
 */
public class WechatLoginResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        SUCCESS,
        CANCEL,
        ERROR,
        MAYBE_NETWORD_DISABLE
    }

    public Status code;
    public String openId;
    public String unionId;
    public String accessToken;
    public String nickName;
    public String headImageUrl;
    public String errorStr;
}
