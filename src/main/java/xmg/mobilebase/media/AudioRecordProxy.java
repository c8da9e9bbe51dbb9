package xmg.mobilebase.media;

import android.media.AudioRecord;

/**
 * The one way the app starts and releases an AudioRecord, so microphone use goes through a
 * single place.
 */
public class AudioRecordProxy {

    public static void startRecording(AudioRecord record) {
        record.startRecording();
    }

    public static void release(AudioRecord record) {
        record.release();
    }
}
