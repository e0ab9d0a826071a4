package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

/**
 * Plain stand-in for the sharing SDK's WeChat friends platform (the sharing services are not rebuilt): its
 * name and share parameters; ShareSDK.getPlatform gives the platform, whose shares fail.
 */
public class Wechat {

    public static final String NAME = "Wechat";

    public static class ShareParams extends Platform.ShareParams {
    }
}
