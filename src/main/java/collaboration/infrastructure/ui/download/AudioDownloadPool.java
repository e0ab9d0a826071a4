package collaboration.infrastructure.ui.download;

import android.common.Guid;
import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import collaboration.infrastructure.utilities.DirectoryConfiguration;

/**
 * Downloads a module's voice records on a few threads; a record already being downloaded is not
 * asked for twice. The listener hears the end on the downloading thread.
 */
public class AudioDownloadPool {

    private final Context context;
    private final Guid appId;
    private final ExecutorService executor;
    private final Set<Guid> pending = Collections.synchronizedSet(new HashSet<Guid>());

    public AudioDownloadPool(Context context, int threadCount, Guid appId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appId = appId;
        this.executor = Executors.newFixedThreadPool(Math.max(1, threadCount));
    }

    public void addTask(final Guid audioId, final AudioDownloader.AudioDownloaderListener listener) {
        if (audioId == null || !pending.add(audioId)) {
            return;
        }
        final AudioDownloader downloader = new AudioDownloader(DirectoryConfiguration.getDefaultAudioService(context),
                DirectoryConfiguration.getAccessToken(context), appId, audioId, listener);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    downloader.run();
                } finally {
                    pending.remove(audioId);
                }
            }
        });
    }
}
