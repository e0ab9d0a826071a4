package collaboration.infrastructure.ui.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import collaboration.infrastructure.CollaborationHeart;

/**
 * Writes a log of one run of a long job (such as a directory sync) to logcat, to a file of its
 * own in the app storage's Logs folder, or to both.
 */
public class LogWriteInDiscUtil {

    public enum LogType {
        LogCat, Disc, LogCatAndDisc
    }

    private static final String TAG = "LogWriteInDisc";

    /**
     * Writes the message and gives the name of the file it went to: the one given, or, when
     * none is, a new one named by the time, to pass in again for the rest of the run.
     */
    public static synchronized String e(LogType type, String message, String logFileName) {
        if (logFileName == null) {
            logFileName = "log_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".txt";
        }
        if (type == LogType.LogCat || type == LogType.LogCatAndDisc) {
            Log.e(TAG, message);
        }
        if (type == LogType.Disc || type == LogType.LogCatAndDisc) {
            File file = new File(CollaborationHeart.getAppStorage().buildExternalPath("Logs/"), logFileName);
            try {
                FileWriter writer = new FileWriter(file, true);
                try {
                    writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                            + " " + message + "\n");
                } finally {
                    writer.close();
                }
            } catch (IOException ex) {
                Log.e(TAG, "could not write " + file, ex);
            }
        }
        return logFileName;
    }
}
