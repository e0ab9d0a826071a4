package mimeno.app.mossui.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

import org.apache.http.Header;

/**
 * Hears how a download into a file goes: its start, the bytes written so far of the whole, and
 * how it ended (done, failed with the HTTP status, 0 when there was none, or cancelled). Each is
 * heard on the main thread.
 */
public abstract class FileAsyncHttpResponseHandler {

    private final File file;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FileAsyncHttpResponseHandler(File file) {
        this.file = file;
    }

    /** The file the answer is written into. */
    public File getTargetFile() {
        return file;
    }

    public void onStart() {
    }

    /** totalSize is -1 when the service did not tell the length. */
    public void onProgress(int bytesWritten, int totalSize) {
    }

    public void onCancel() {
    }

    public abstract void onSuccess(int statusCode, Header[] headers, File file);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, File file);

    void sendStartMessage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    void sendProgressMessage(final int bytesWritten, final int totalSize) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onProgress(bytesWritten, totalSize);
            }
        });
    }

    void sendSuccessMessage(final int statusCode, final Header[] headers) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, headers, file);
            }
        });
    }

    void sendFailureMessage(final int statusCode, final Header[] headers, final Throwable throwable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, throwable, file);
            }
        });
    }

    void sendCancelMessage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onCancel();
            }
        });
    }
}
