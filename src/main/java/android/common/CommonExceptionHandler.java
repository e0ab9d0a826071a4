package android.common;

import android.common.log.Logger;

/**
 * Uncaught exception handler installed by Heart: writes the crash to the log (so it lands in the
 * crash log file), then hands the exception to the handler that was there before.
 */
public class CommonExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler _previousHandler;

	public CommonExceptionHandler() {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A second Heart.initialize must not chain this handler to itself.
		_previousHandler = previous instanceof CommonExceptionHandler ? ((CommonExceptionHandler) previous)._previousHandler : previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Logger.error("CommonExceptionHandler", "Uncaught exception in thread " + thread.getName(), throwable);
		if (_previousHandler != null) {
			_previousHandler.uncaughtException(thread, throwable);
		}
	}
}
