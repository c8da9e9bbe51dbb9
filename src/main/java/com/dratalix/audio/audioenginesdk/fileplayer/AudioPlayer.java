/*
 * Plays 16-bit PCM through an Android AudioTrack in stream mode, pulling 10 ms chunks from an
 * AudioFileMixDataProbe on a worker thread. Callers must run initPlay first to size the buffer and
 * build the track, then startPlay to start the track and hand the worker loop to the thread pool,
 * and finally stopPlay to end the loop, join the worker and release the track. In between, play,
 * pause, pauseThread and resumeThread flip volatile flags that the worker reads on each pass, and
 * the worker waits on mPauseWait while paused. Each buffer the worker writes is then passed to the
 * PlayDataCallback under lock, which also guards the track's stop and release.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.os.SystemClock;

import com.dratalix.audio.audioenginesdk.enginesession.AudioEngineSession;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class AudioPlayer {

    private static final String TAG = "audio_engine_AudioPlayer";

    // Default audio data format is PCM 16 bit per sample.
    private static final int BITS_PER_SAMPLE = 16;

    // Number of bytes per audio buffer. The size is derived from the number of buffers per second
    // with respect to the audio buffer size. Given 44100Hz sample rate and mono channel, the
    // byteBuffer size in bytes becomes:
    // sampleRate * (BITS_PER_SAMPLE / 8) * CALLBACK_BUFFER_SIZE_MS / 1000
    //                   = 44100 * 2 * 10 / 1000 = 882 bytes
    private static final int BUFFERS_PER_SECOND = 100;

    // Actual size of the byteBuffer, i.e. number of bytes per buffer.
    private ByteBuffer byteBuffer;

    /**
     * When true, pause, play and stopThread also drive isPause, so a paused worker blocks on
     * mPauseWait instead of spinning out silence.
     */
    public boolean mIsABAudioPlayerSilent = true;
    /**
     * Enables per-buffer amplitude tracking in the worker and a report every 500 buffers.
     */
    public boolean mIsABSoundPoolReport = BoolConfigShell.getInstance().getBoolean("ab_audio_engine_sound_pool_report_660", true);

    // Duration of one playback buffer in milliseconds.
    private static final int CALLBACK_BUFFER_SIZE_MS = 10;

    // Timeout for joining the audio track thread.
    private static final long AUDIO_TRACK_THREAD_JOIN_TIMEOUT_MS = 2000;

    /**
     * Gates whether play and pause also start and pause the AudioTrack itself, not only the
     * worker.
     */
    public boolean mIsABAudioTrack = BoolConfigShell.getInstance().getBoolean("ab_audio_engine_sound_audio_track_6290", true);
    /**
     * Parsed from a string config that defaults to "false"; when true, an exception from write is
     * logged and becomes -1, which the worker treats as a failed write and stops on.
     */
    boolean mAbTryCatchAudioWrite = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ae_audio_track_try_catch_6900", "false"));


    private AudioTrack audioTrack = null;
    /**
     * Built on the same track in initPlay; until then getCurrentPositionUs reports 0.
     */
    private AudioTrackPositionTracker audioTrackPositionTracker = null;
    private AudioPlayThread audioPlayThread = null;
    /**
     * Serialises track stop and release with callback delivery, so the callback is not cleared or
     * the track released while the worker is using them.
     */
    private Object lock = new Object();
    /**
     * Reset by play, resumeThread and startPlay so onPlayerStart fires once after the next written
     * buffer.
     */
    private boolean isFirstFrame = true;
    private PlayDataCallback playDataCallback = null;
    private Thread innerThread = null;
    /**
     * Loop condition of the worker; cleared by stopThread or by a negative write result.
     */
    private volatile boolean keepAlive = true;
    /**
     * While false the worker writes silence instead of probe data.
     */
    private volatile boolean isPlaying = true;

    private volatile boolean isPause = false;
    private Object mPauseWait = new Object();

    private AudioFileMixDataProbe audioDataProbe;
    private boolean voip;
    /**
     * Running amplitude average, peak and buffer count; only the worker thread updates them.
     */
    private int playAmplitudeAvg;
    private int playAmpMax;
    private int playCounts;

    public AudioPlayer(AudioFileMixDataProbe probe , boolean voip) {
        this.audioDataProbe = probe;
        this.voip = voip;
    }
    /**
     * A count of 1 maps to mono; any other count, including 0, maps to stereo.
     */
    private int channelCountToConfiguration(int channels) {
        return (channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
    }

    /**
     * Chooses the voice-call stream for VoIP playback and the music stream otherwise; the encoding
     * is always 16-bit PCM.
     */
    @SuppressWarnings({"deprecation","MissingPermission"})
    private AudioTrack createAudioTrack(int sampleRate, int channelOutConfig, int bufSize,boolean voip) {
        Logger.i(TAG, "createAudioTrack: " + voip);
        AudioTrack audioTrack;
        // The track is fed by repeated write() calls, sized to the platform minimum buffer.
        audioTrack = new AudioTrack(voip ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, sampleRate, channelOutConfig, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
        return audioTrack;
    }

    /**
     * Waits up to timeout ms in total, even if interrupted: after an interrupt it rejoins for the
     * time left, e.g. with a 2000 ms timeout and an interrupt at 500 ms it waits about 1500 ms
     * more. Returns whether the thread has ended.
     */
    private boolean joinUninterruptibly(Thread thread, long timeout) {
        long startTime = SystemClock.elapsedRealtime();
        long remaining = timeout;
        boolean interrupted = false;
        while (remaining > 0) {
            try {
                thread.join(remaining);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                remaining = timeout - (SystemClock.elapsedRealtime() - startTime);
            }
        }
        if (interrupted) {
            // Restores the interrupt flag that join cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    /**
     * Nulling the field makes a second call a no-op and makes later writeAudioData calls return
     * -1.
     */
    private void releaseAudioResources() {
        Logger.i(TAG, "releaseAudioResources");
        synchronized (lock) {
            if (audioTrack != null) {
                Logger.i(TAG, "releaseAudioResources audioTrack.release() begin");
                audioTrack.release();
                audioTrack = null;
                Logger.i(TAG, "releaseAudioResources audioTrack.release() end");
            }
        }
    }

    /**
     * Writes capacity bytes from the backing array starting at arrayOffset, whatever the buffer's
     * position. Returns the byte count, a negative AudioTrack error, or -1 when there is no track
     * or a caught exception.
     */
    private int writeAudioData(AudioTrack audioTrack, ByteBuffer byteBuffer, int capacity) {
        if (audioTrack == null) {
            return -1;
        }
        int write = -1;
        if (mAbTryCatchAudioWrite) {
            try {
                write = audioTrack.write(byteBuffer.array(), byteBuffer.arrayOffset(), capacity);
            }catch (Exception e){
                Logger.i(TAG,"audio track write error");
            }
        }else {
            write = audioTrack.write(byteBuffer.array(), byteBuffer.arrayOffset(), capacity);

        }
        return write;
    }

    public long getCurrentPositionUs(){
     if (audioTrackPositionTracker != null)
          return audioTrackPositionTracker.getCurrentPositionUs(false);
     return 0;
    }

    /**
     * Returns 0 on success and 1 on any failure, releasing a partly built track first.
     */
    public int initPlay(int sampleRate,int channels) {
        Logger.i(TAG, "init(" + "sampleRate=" + sampleRate + ", channels=" + channels + ")"+"mAbTryCatchAudioWrite:"+mAbTryCatchAudioWrite);
        //byteBuffer size of one audio callback at specific buffer size.
        byteBuffer = ByteBuffer.allocate(channels * 2 * (sampleRate / BUFFERS_PER_SECOND));
        Logger.i(TAG, "byteBuffer.capacity: " + byteBuffer.capacity());
        final int channelConfig = channelCountToConfiguration(channels);
        final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        Logger.i(TAG, "AudioTrack.getMinBufferSize: " + minBufferSize);

       // The platform minimum must hold at least one chunk; its negative error codes also fail
       // this check.
       if (minBufferSize < byteBuffer.capacity()) {
            Logger.e(TAG, "AudioTrack.getMinBufferSize returns an invalid value.");
            return 1;
        }
        // An existing track is never replaced, so stopPlay must run before a second initPlay.
        if (audioTrack != null) {
            Logger.e(TAG, "Conflict with existing AudioTrack.");
            return 1;
        }
        try {
            audioTrack =
                    createAudioTrack(sampleRate, channelConfig, minBufferSize, voip);
            audioTrackPositionTracker = new AudioTrackPositionTracker(audioTrack);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "create AudioTrack.", e);
            releaseAudioResources();
            return 1;
        }

        // The constructor can return a track that did not initialise, so the state is checked as
        // well.
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Logger.e(TAG, "Initialization of audio track failed.");
            releaseAudioResources();
            return 1;
        }

        return 0;
    }

    /**
     * The worker finishes its current pass, then blocks at the pause wait if
     * mIsABAudioPlayerSilent is set.
     */
    public void pause() {
        Logger.i(TAG, "pause");
        isPlaying = false;
        if (mIsABAudioPlayerSilent) {
            synchronized (mPauseWait) {
                isPause = true;
            }
        }
        if (mIsABAudioTrack && audioTrack != null) {
            Logger.i(TAG, "audio track pause");
            audioTrack.pause();
        }
    }

    /**
     * Same as pause but leaves the AudioTrack running and sets isPause whatever the flag; the
     * worker only honours isPause when mIsABAudioPlayerSilent is true.
     */
    public void pauseThread() {
        Logger.i(TAG, "pauseThread");
        isPlaying = false;
        synchronized (mPauseWait) {
            isPause = true;
        }
    }

    /**
     * The track is restarted before the worker is woken, so the worker's next write goes to a
     * playing track.
     */
    public void play(){
        Logger.i(TAG, "play");
        isPlaying = true;
        isFirstFrame = true;
        if (mIsABAudioTrack &&  audioTrack != null) {
            Logger.i(TAG, "audio track play");
            audioTrack.play();
        }
        if (mIsABAudioPlayerSilent) {
            synchronized (mPauseWait) {
                isPause = false;
                mPauseWait.notifyAll();
            }
        }
    }

    public void resumeThread(){
        Logger.i(TAG, "resumeThread");
        isPlaying = true;
        isFirstFrame = true;
        synchronized (mPauseWait) {
            isPause = false;
            mPauseWait.notifyAll();
        }
    }

    /**
     * Returns 0 on success or 2 on failure. initPlay must have succeeded first. The callback is
     * stored even when this fails.
     */
    public int startPlay(PlayDataCallback dataCallback) {
        playDataCallback = dataCallback;

        if (null == audioTrack) {
            Logger.i(TAG, "startPlay null == audio track");
            return 2;
        }

        try {
            audioTrack.play();
        } catch (IllegalStateException e) {
            Logger.e(TAG, "startPlay ", e);
            releaseAudioResources();
            return 2;
        }
        // play can return without throwing yet leave the track not playing, so the state is
        // checked.
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            Logger.e(TAG, "AudioTrack.play failed - incorrect state :"
                    + audioTrack.getPlayState());
            releaseAudioResources();
            return 2;
        }

        // Resets the flag so that an earlier stopThread does not end the new loop at once.
        keepAlive = true;
        // The returned thread is kept so that stopPlay can join it.
        innerThread = ThreadPool.getInstance().createSubBizThread(SubThreadBiz.AudioEngine,threadRunnable);

        Logger.i("audio_engine_AudioPlayer", "thread pool");
        isFirstFrame = true;
        return 0;
    }

    /**
     * Joins before releasing, so the worker can stop the track first; the release still happens if
     * the join times out after 2000 ms.
     */
    public void stopPlay() {
        Logger.i(TAG, "stopPlayout");
        if (innerThread != null) {
            stopThread();
            if (!joinUninterruptibly(innerThread, AUDIO_TRACK_THREAD_JOIN_TIMEOUT_MS)) {
                Logger.e(TAG, "Join of AudioTrackThread timed out.");
            }
            innerThread = null;
        }
        releaseAudioResources();
        synchronized (lock) {
            playDataCallback = null;
        }
    }

    /**
     * The notify wakes a paused worker so it can see keepAlive is false; it writes one more
     * buffer, then leaves the loop.
     */
    public void stopThread(){
        Logger.i(TAG, "stopThread");
        keepAlive = false;
        if (mIsABAudioPlayerSilent) {
            synchronized (mPauseWait) {
                isPause = false;
                mPauseWait.notifyAll();
            }
        }
    }

    private class AudioPlayThread extends Thread {
        public AudioPlayThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            threadRunnable.run();
        }
    }


    /**
     * Runs until keepAlive is cleared. On each pass it fills one chunk from the probe, or with
     * silence, writes it to the track, and hands it to the callback.
     */
    private Runnable threadRunnable = new Runnable() {
        @Override
        public void run() {
            int sizeInBytes = 0;
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            final int capacity = byteBuffer.capacity();
            // One chunk of silence, reused whenever there is no data or playback is paused.
            final byte[] zeroBytes = new byte[capacity];
            while (keepAlive) {
                if (isPlaying) {
                    // The probe fills byteBuffer and returns how many bytes it wrote; zero or less
                    // means there is no data.
                    sizeInBytes = audioDataProbe.probeAudioData(byteBuffer);
                    if (mIsABSoundPoolReport && sizeInBytes > 0) {
                        byte[] bufArray= byteBuffer.array();
                        // Reads little-endian 16-bit samples two bytes at a time, since the extra
                        // i++ below skips the high byte; bytes 0x10, 0xFF give (short) 0xFF10 =
                        // -240, so the amplitude is 240.
                        for (int i = 0;i < sizeInBytes;i++) {
                            int ampCount = Math.abs((short) ((bufArray[i+1] << 8) | (bufArray[i] & 0xff)));
                            if (playAmplitudeAvg == 0) {
                                playAmplitudeAvg = ampCount;
                            }
                            if (playAmpMax < ampCount) {
                                playAmpMax = ampCount;
                            }
                            // Each new sample gets half the weight: an average of 100 and a sample
                            // of 300 give 200.
                            playAmplitudeAvg = (ampCount + playAmplitudeAvg)/2;
                            i++;
                        }
                        playCounts++;
                        // Every 500 buffers, about 5 s of audio at 10 ms each, the average and
                        // peak are reported and the peak resets; the average carries on.
                        if (playCounts % 500 == 0) {
                            HashMap<String,Float> info = new HashMap<>(1);
                            info.put("sound_pool_amp_avg",new Float(playAmplitudeAvg));
                            info.put("sound_pool_amp_max",new Float(playAmpMax));
                            AudioEngineSession.shareInstance().reportPMMInfo(90703L,null,null,info);
                            Logger.i(TAG,"playCounts:" + playCounts + ",avg:" +playAmplitudeAvg);
                            playAmpMax = 0;
                        }
                    }
                }  else {
                    sizeInBytes = capacity;//pause将输出静音
                    // put starts at position 0 because each pass ends with rewind, and a fresh
                    // buffer also starts at 0.
                    byteBuffer.put(zeroBytes);
                }
                // Blocks here while paused; after being woken it writes the buffer prepared before
                // the wait, which is silence if isPlaying was false.
                if (mIsABAudioPlayerSilent) {
                    try {
                        synchronized (mPauseWait) {
                            if (isPause) {
                                Logger.i(TAG, "pause wait");
                                mPauseWait.wait();
                                Logger.i(TAG, "get notify");
                            }
                        }
                    } catch (InterruptedException e) {
                        Logger.i(TAG, "exception:" + e.getMessage());
                    }
                }
                // Silence is written instead, and the callback hears on every such pass whether
                // the probe finished or failed; the loop keeps running.
                if (sizeInBytes <= 0) {
                    byteBuffer.put(zeroBytes);
                    if (playDataCallback != null) {
                        if (audioDataProbe.isFinished()) {
                            playDataCallback.onPlayDataFinished();
                        } else {
                            playDataCallback.onPlayDataError();
                        }
                    }
                }
                // Always writes a full chunk of capacity bytes, whatever sizeInBytes was.
                final int bytesWritten = writeAudioData(audioTrack,byteBuffer, capacity);
                if (bytesWritten != capacity) {
                    Logger.e(TAG, "AudioTrack.write played invalid number of"
                            + " bytes: " + bytesWritten);
                    // A short but positive write is only logged; a negative result ends the loop.
                    if (bytesWritten < 0) {
                        keepAlive = false;
                        Logger.e(TAG, "AudioTrack.write failed: "
                                + bytesWritten);
                    }
                }
                // Moves the position back to 0, so the callback reads from the start and the next
                // pass's put begins at 0.
                byteBuffer.rewind();
                synchronized (lock) {
                    // The callback only sees the buffer while playing; onPlayerStart follows the
                    // first buffer written after each reset of isFirstFrame.
                    if (playDataCallback != null && isPlaying) {
                        playDataCallback.onPlayDataCallback(byteBuffer);
                    }
                    if (playDataCallback != null && isFirstFrame){
                        isFirstFrame = false;
                        playDataCallback.onPlayerStart();
                        Logger.i(TAG, "isFirstFrame");
                    }
                }
            }

            // Stops the track under lock so this cannot overlap releaseAudioResources. An
            // IllegalStateException from stop is logged.
            synchronized (lock) {
                if (audioTrack != null) {
                    Logger.i(TAG, "Calling AudioTrack.stop...");
                    try {
                        audioTrack.stop();
                        Logger.i(TAG, "AudioTrack.stop is done.");
                    } catch (IllegalStateException e) {
                        Logger.e(TAG, "AudioTrack.stop failed: " + e.getMessage());
                    }
                }
            }
        }
    };
}
