package cn.maketion.uploadSdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * Plain stand-in for the business-card scanning SDK's server (its recognition service is not
 * rebuilt). It keeps the calls' shape: an account is authorized with the app's key and signature,
 * and a photo of a card is sent to be read. The stand-in authorizes no account and reads no card:
 * both answer FAILED on the main thread, so the app's screens go on by hand.
 */
public class MkxServer {
    /** The answer of a call that worked. */
    public static final int SUCCEEDED = 0;
    /** The answer of a call that did not work. */
    public static final int FAILED = -1;

    private static MkxServer server;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private MkxServer() {
    }

    public static synchronized MkxServer getServer(Application application) {
        if (server == null) {
            server = new MkxServer();
        }
        return server;
    }

    /**
     * Authorizes the account with the app's key and signature; the stand-in answers FAILED.
     */
    public void auth(String pkey, String psign, String account, final MkxBackAuth back) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                back.onBack(FAILED, null);
            }
        });
    }

    /**
     * Sends the photo of a card to be read; the stand-in reads none and answers FAILED with no card.
     */
    public void uploadCard(String imagePath, final MkxBackUpload back) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                back.onBack(FAILED, null);
            }
        });
    }
}
