package cn.sharesdk.wechat.utils;

/**
 * Plain stand-in for the sharing SDK's WeChat app-extension object (sharing through WeChat is not
 * rebuilt): the app's own information carried in a WeChat message.
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

    public String extInfo;
}
