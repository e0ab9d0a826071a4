package cn.maketion.uploadSdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Plain stand-in for the card-scanning SDK's server (the card-scanning service is not rebuilt):
 * there is no service to authorize against, so every authorization is reported as refused, and no
 * photo of a card is read.
 */
public class MkxServer {

    public static final int AUTH_OK = 0;
    public static final int AUTH_FAILED = -1;
    public static final int UPLOAD_OK = 0;
    public static final int UPLOAD_FAILED = -1;

    private static MkxServer server;

    public static synchronized MkxServer getServer(Context context) {
        if (server == null) {
            server = new MkxServer();
        }
        return server;
    }

    /** Asks the service to authorize the account for the app's key; the answer comes on the main thread. */
    public void auth(String pkey, String psign, String account, final MkxBackAuth callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onBack(AUTH_FAILED, null);
            }
        });
    }

    /** Sends the photo of a card to be read; the answer, on the main thread, never holds a card. */
    public void uploadCard(String imagePath, final MkxBackUpload callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onBack(UPLOAD_FAILED, null);
            }
        });
    }
}
