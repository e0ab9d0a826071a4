package mimeno.datacube.ui.download;

/**
 * The outcome of a DownloadAsyncTask, on the main thread.
 */
public interface DownloadListener {
    /**
     * @param result the saved file's path, or the template a product preview holds
     */
    void onSuccess(Object result);

    void onFailed();
}
