package cn.sharesdk.system.text;

import cn.sharesdk.framework.Platform;

/**
 * Plain stand-in for the sharing SDK's text message platform (the sharing services are not rebuilt): its
 * name and share parameters; ShareSDK.getPlatform gives the platform, whose shares fail.
 */
public class ShortMessage {

    public static final String NAME = "ShortMessage";

    public static class ShareParams extends Platform.ShareParams {
    }
}
