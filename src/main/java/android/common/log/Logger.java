package android.common.log;

import android.util.Log;

/**
 * The log of the whole program. Messages go to the logger set by SetLogger; until one is set they
 * go to the Android log.
 */
public abstract class Logger {

	public static final int INFO = Log.INFO;
	public static final int WARNING = Log.WARN;
	public static final int ERROR = Log.ERROR;

	private static volatile Logger _logger = new Logger() {
		@Override
		protected void write(int level, String tag, String message, Throwable throwable) {
			writeToAndroidLog(level, tag, message, throwable);
		}
	};

	public static void SetLogger(Logger logger) {
		if (logger != null) {
			_logger = logger;
		}
	}

	public static void info(String tag, String message) {
		_logger.write(INFO, tag, message, null);
	}

	public static void warning(String tag, String message) {
		_logger.write(WARNING, tag, message, null);
	}

	public static void error(String tag, String message) {
		_logger.write(ERROR, tag, message, null);
	}

	public static void error(String tag, String message, Throwable throwable) {
		_logger.write(ERROR, tag, message, throwable);
	}

	protected abstract void write(int level, String tag, String message, Throwable throwable);

	protected static void writeToAndroidLog(int level, String tag, String message, Throwable throwable) {
		String text = String.valueOf(message);
		if (throwable != null) {
			text = text + '\n' + Log.getStackTraceString(throwable);
		}
		Log.println(level, String.valueOf(tag), text);
	}
}
