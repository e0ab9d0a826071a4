package android.common.threads;

import android.os.AsyncTask;

/**
 * Base of the program's background tasks: an AsyncTask, started with execute() or, to run beside
 * other tasks, with ParallelAsyncTask.executeAsyncTask.
 */
public abstract class BOAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
