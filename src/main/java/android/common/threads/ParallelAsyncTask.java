package android.common.threads;

import android.os.AsyncTask;

/**
 * Starts tasks on the thread pool, so that they run in parallel rather than one after another.
 */
public class ParallelAsyncTask {

	@SafeVarargs
	public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeAsyncTask(AsyncTask<Params, Progress, Result> task, Params... params) {
		return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
