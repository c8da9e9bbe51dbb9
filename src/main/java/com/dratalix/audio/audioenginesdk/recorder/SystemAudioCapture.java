/*
 * Records 16-bit PCM from the device with AudioRecord; every public method is synchronized on the
 * instance. startCapture restarts an existing initialised recorder. Otherwise it sizes a buffer
 * and tries the listed audio sources in order until one initialises and starts recording.
 * stopCapture stops recording but keeps the recorder for a later restart, and release frees it.
 */
package com.dratalix.audio.audioenginesdk.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.valdanor.core.log.Logger;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class SystemAudioCapture extends AudioCapture {

    private final String TAG = "audio_engine_sysCap";
    /**
     * Fallback order tried by startCapture when creating a recorder.
     */
    private final int[] AUDIO_SOURCES = new int[]{
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
    };
    private int sampleRate;
    private int channels;
    private int audioChannel;
    private boolean communication;
    private AudioRecord audioRecord = null;
    /**
     * The default buffer is 1024*25 = 25600 bytes.
     */
    public static final int SAMPLES_PER_FRAME = 1024;
    public static final int FRAMES_PER_BUFFER = 25;

    public SystemAudioCapture(AudioCaptureConfig config) {
        sampleRate = config.getSampleRate();
        channels = config.getChannels();
        audioChannel = config.getAudioChannel();
        communication = config.communication();
        Logger.i(TAG, "sr:" + sampleRate + ", channels:" + channels+",audioChannel:" + audioChannel+",com:"+communication);
    }

    @Override
    public CaptureMode getCaptureMode() {
        return CaptureMode.SYSTEM_AUDIO_CAPTURE;
    }

    @Override
    public synchronized int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        // Returns AudioRecord's own read result, or 0 when no recorder exists.
        return null != audioRecord ? audioRecord.read(audioData, offsetInBytes, sizeInBytes) : 0;
    }

    @Override
    public synchronized void release() {
        if (null != audioRecord) {
            Logger.i(TAG, "release start");
            SensitiveApiGuard.releaseAudioRecord(audioRecord);
            Logger.i(TAG, "release finish");
            audioRecord = null;
        }
    }

    @Override
    public synchronized boolean startCapture() {
        // Reuses the existing recorder; a restart failure is only logged, and the method still
        // returns true.
        if (null != audioRecord && audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
            try {
                SensitiveApiGuard.startRecording(audioRecord);
            } catch (IllegalStateException e) {
                Logger.e(TAG, "Audio record restart error: " + e.getMessage());
            }
        } else {
            // The minimum is queried for mono 16-bit at the configured rate.
            final int min_buffer_size = AudioRecord.getMinBufferSize(
                    sampleRate,
                    android.media.AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            Logger.i(TAG, "init audioRecord min_buffer_size:" + min_buffer_size);
            int buffer_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
            // Rounds up when too small. For example, a minimum of 30000 gives (29+1)*1024*2 =
            // 61440 bytes.
            if (buffer_size < min_buffer_size)
                buffer_size = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;
            for (int source : AUDIO_SOURCES) {
                try {
                    // When communication is set, this override applies on every pass, so all five
                    // attempts use the voice-communication source.
                    if (communication) {
                        source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                    }
                    Logger.i(TAG,"init audioRecord source:%d samplerate:%d buffer_size:%d", source,sampleRate,buffer_size);
                    audioRecord = new AudioRecord(source, sampleRate,
                            audioChannel, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
                    // A recorder that failed to initialise is released and cleared so the next
                    // source is tried.
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        Logger.e(TAG,"audio recorder error:"+audioRecord.getState());
                        SensitiveApiGuard.releaseAudioRecord(audioRecord);
                        audioRecord = null;
                    }

                    if (null != audioRecord) {
                        Logger.i(TAG, "startRecording");
                        SensitiveApiGuard.startRecording(audioRecord);
                    }
                } catch (Exception e) {
                    Logger.e(TAG,"Audio record start error: " + e.getMessage());
                    if (null != audioRecord) SensitiveApiGuard.releaseAudioRecord(audioRecord);
                    audioRecord = null;
                }
                // Stops at the first recorder that initialised and started.
                if (null != audioRecord) break;
            }
            Logger.e(TAG,"startCapture " + (null != audioRecord));
            // false only when every attempt failed, leaving audioRecord null.
            return !(null == audioRecord);
        }
        return true;
    }

    @Override
    public synchronized void stopCapture() {
        if (null != audioRecord) {
            Logger.i(TAG, "stopCapture start");
            try {
                SensitiveApiGuard.stopRecording(audioRecord);
            } catch (IllegalStateException e) {
                Logger.e(TAG,"Audio record stop error: " + e.getMessage());
            }
            Logger.i(TAG, "stopCapture finish");
        }
    }
}
