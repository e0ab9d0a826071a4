/*
 * Plays recorded audio files one at a time through a single lazily created MediaPlayer, using the
 * shared _currentPlayRecord to remember what is playing. Calling playRecord with the record that
 * is already current stops it instead of restarting it, so the same call acts as a play/stop
 * toggle. The OnRecordPlayCompleted callback fires when playback ends on its own, when another
 * record interrupts it, and on release. After release, the next playRecord builds a new player.
 */
package android.common.audio;

import android.common.Guid;
import android.common.exception.ApplicationException;
import android.common.log.Logger;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;

public class RecordPlayer {
    private MediaPlayer _mediaPlayer;
    private Record _currentPlayRecord;

    /**
     * Receives the record that stopped, which can be null when release is called with nothing
     * playing.
     */
    private OnRecordPlayCompleted _completed;

    public RecordPlayer(OnRecordPlayCompleted callback) {
        _completed = callback;
    }

    public Record getCurrentPlayRecord() {
        return _currentPlayRecord;
    }

    public void playRecord(final Record record) {
        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
            // The listener is attached once, when the player is created, and stays for the
            // player's lifetime.
            _mediaPlayer.setOnCompletionListener(completionListener);
        }
        if (_mediaPlayer.isPlaying()) {
            // The interrupted record is reported before stopping, while _currentPlayRecord still
            // names it.
            _completed.playCompleted(_currentPlayRecord);
            _mediaPlayer.stop();
        }
        // Matching by id means a second tap on the playing record only stops it and clears the
        // current record.
        if (_currentPlayRecord != null && _currentPlayRecord.id.equals(record.id)) {
            _currentPlayRecord = null;
        } else {
            // Reset returns the player to its idle state, which is required before a new data
            // source can be set after an earlier play or stop.
            _mediaPlayer.reset();
            try {
                java.io.File file = new java.io.File(record.path);
                FileInputStream fis = new FileInputStream(file);
                _mediaPlayer.setDataSource(fis.getFD());
                _mediaPlayer.prepare();
            } catch (Exception e) {
                Logger.error("RecordPlayer", "Failed to play record : " + record.id + " " + record.path, e);
                // On a load failure the current record is cleared and no callback is sent for the
                // new record.
                _currentPlayRecord = null;
                return;
            }
            // This runs only when loading succeeded above, so start always follows a prepared
            // player.
            _mediaPlayer.start();
            _currentPlayRecord = record;
        }
    }

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The current record is cleared before the callback, so getCurrentPlayRecord returns
            // null inside it.
            Record completedRecord = _currentPlayRecord;
            _currentPlayRecord = null;
            _completed.playCompleted(completedRecord);
        }
    };

    public boolean isPlaying() {
        return _mediaPlayer != null && _mediaPlayer.isPlaying();
    }

    public void release() {
        _completed.playCompleted(_currentPlayRecord);
        if (_mediaPlayer != null) {
            if (_mediaPlayer.isPlaying()) {
                _mediaPlayer.stop();
            }
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        _currentPlayRecord = null;
    }

    public interface OnRecordPlayCompleted {
        void playCompleted(Record currentPlayRecord);
    }

    /**
     * Selects the audio stream: EAR maps to the voice-call stream and SPEAKER_PHONE to the music
     * stream.
     */
    public enum AudioPlayType {
        EAR,
        SPEAKER_PHONE;

        public static int getValue(AudioPlayType playType) {
            int result;
            switch (playType) {
                case EAR:
                    result = AudioManager.STREAM_VOICE_CALL;
                    break;
                case SPEAKER_PHONE:
                    result = AudioManager.STREAM_MUSIC;
                    break;
                default:
                    throw new ApplicationException("RecordPlayer", "No Support type : " + playType.toString());
            }
            return result;
        }
    }

    /**
     * Identity for the toggle check in playRecord is the id, compared with equals, not the path.
     */
    public static class Record {
        private Guid id;
        private String path;

        public Record(Guid id, String path) {
            this.id = id;
            this.path = path;
        }

        public Guid getId() {
            return id;
        }
    }
}
