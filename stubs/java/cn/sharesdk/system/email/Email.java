package cn.sharesdk.system.email;

import cn.sharesdk.framework.Platform;

/**
 * Plain stand-in for the sharing SDK's email platform (the sharing services are not rebuilt): its
 * name and share parameters; ShareSDK.getPlatform gives the platform, whose shares fail.
 */
public class Email {

    public static final String NAME = "Email";

    public static class ShareParams extends Platform.ShareParams {
    }
}
