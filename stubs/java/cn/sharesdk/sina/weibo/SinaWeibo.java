package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

/**
 * Plain stand-in for the sharing SDK's Sina Weibo platform (the sharing services are not rebuilt):
 * its name and share parameters; ShareSDK.getPlatform gives the platform, whose shares fail.
 */
public class SinaWeibo {

    public static final String NAME = "SinaWeibo";

    public static class ShareParams extends Platform.ShareParams {
    }
}
