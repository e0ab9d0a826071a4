package cn.sharesdk.wechat.utils;

/**
 * Plain stand-in for the sharing SDK's WeChat message (sharing through WeChat is not rebuilt): a
 * message the WeChat app passes to the app, with the object it carries.
 */
public class WXMediaMessage {

    /** What a message carries. */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public IMediaObject mediaObject;
}
