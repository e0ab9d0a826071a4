package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

/**
 * Plain stand-in for the sharing SDK's WeChat moments platform (the sharing services are not rebuilt): its
 * name and share parameters; ShareSDK.getPlatform gives the platform, whose shares fail.
 */
public class WechatMoments {

    public static final String NAME = "WechatMoments";

    public static class ShareParams extends Platform.ShareParams {
    }
}
