package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Plain stand-in for the sharing SDK (the sharing services are not rebuilt): told how a share
 * ended.
 */
public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
