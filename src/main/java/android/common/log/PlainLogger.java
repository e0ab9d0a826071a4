package android.common.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger that appends every message as plain text to one file, and to the Android log. The file
 * is what the feedback and crash-log screens send.
 */
public class PlainLogger extends Logger {

	private static PlainLogger _instance;

	private final Object _sync = new Object();
	private final SimpleDateFormat _format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private String _filePath;

	private PlainLogger(String filePath) {
		_filePath = filePath;
	}

	/**
	 * Returns the one PlainLogger, made on the first call; a non-null path sets the file it writes
	 * to, null keeps the one it has.
	 */
	public static synchronized PlainLogger instance(String filePath) {
		if (_instance == null) {
			_instance = new PlainLogger(filePath);
		} else if (filePath != null) {
			_instance._filePath = filePath;
		}
		return _instance;
	}

	public String getFileAbsolutePath() {
		return _filePath == null ? null : new File(_filePath).getAbsolutePath();
	}

	@Override
	protected void write(int level, String tag, String message, Throwable throwable) {
		writeToAndroidLog(level, tag, message, throwable);
		if (_filePath == null) {
			return;
		}
		synchronized (_sync) {
			PrintWriter writer = null;
			try {
				File file = new File(_filePath);
				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
				writer.print(_format.format(new Date()));
				writer.print(' ');
				writer.print(levelName(level));
				writer.print(' ');
				writer.print(tag);
				writer.print(": ");
				writer.println(message);
				if (throwable != null) {
					throwable.printStackTrace(writer);
				}
			} catch (IOException e) {
				writeToAndroidLog(ERROR, "PlainLogger", "Failed to write log file " + _filePath, e);
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}
	}

	private static String levelName(int level) {
		switch (level) {
			case ERROR:
				return "ERROR";
			case WARNING:
				return "WARNING";
			default:
				return "INFO";
		}
	}
}
