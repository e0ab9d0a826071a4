/*
 * Records microphone audio to a file as AMR narrow-band and stops on its own after 60 seconds,
 * when it notifies an OverMaxDurationListener. newRecord creates and starts a fresh MediaRecorder,
 * getVisualizer reads its level while it runs, and stopAndReleaseRecord ends it and drops the
 * reference. Failures during setup or a recorder error also go through stopAndReleaseRecord, so
 * the recorder field is null whenever no recording is active.
 */
package android.common.audio;

import android.common.log.Logger;
import android.media.MediaRecorder;
import android.os.Build;

public class RecordUtility {
    private MediaRecorder recorder;

    /**
     * Returns false when the recorder could not be started, e.g. the output path is not writable or
     * the microphone is unavailable.
     */
    public boolean newRecord(String filePath, final OverMaxDurationListener overMaxDurationListener) {
        try {
            recorder = new MediaRecorder();
            recorder.reset();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // Below API level 10 the RAW_AMR format constant is used, and from that level on
            // AMR_NB. Both are paired with the AMR_NB encoder.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            }
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(filePath);
            // The limit is in milliseconds, so 60000 is one minute. When it is reached the
            // recorder stops by itself and the info listener reports it.
            recorder.setMaxDuration(60000);
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        overMaxDurationListener.overDuration();
                    }
                }
            });
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Logger.info("RecordUtility", "recorder prepare failed");
                    // An error during recording releases the recorder, so later getVisualizer
                    // calls return 0.
                    stopAndReleaseRecord();
                }
            });
            recorder.prepare();
            recorder.start();
            return true;
        } catch (IllegalStateException e) {
            Logger.error("RecordUtility", "recorder prepare failed", e);
            // Releasing here leaves no half-configured recorder behind before false is returned.
            stopAndReleaseRecord();
        } catch (Exception e) {
            Logger.error("RecordUtility", "recorder prepare failed", e);
            stopAndReleaseRecord();
        }
        return false;
    }


    public int getVisualizer() {
        // MediaRecorder returns the highest amplitude sampled since the previous call, so polling
        // this gives a level per interval. It returns 0 when no recording is active.
        return recorder != null ? recorder.getMaxAmplitude() : 0;
    }

    public void stopAndReleaseRecord() {
        if (recorder != null) {
            try {
                // stop throws a RuntimeException when no valid audio was captured, for example
                // when it is called right after start. The catch logs it so that reset and release
                // still run.
                recorder.stop();
            } catch (RuntimeException e) {
                Logger.error("RecordUtility", "Failed to stop recorder.", e);
            }
            recorder.reset();    // You can reuse the object by going back to setAudioSource() step
            recorder.release();  // Now the object cannot be reused
            recorder = null;
        }
    }

    public interface OverMaxDurationListener {
        void overDuration();
    }
}
