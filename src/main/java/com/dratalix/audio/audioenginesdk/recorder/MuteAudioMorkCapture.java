/*
 * Stands in for a microphone by producing silent 16-bit PCM, two bytes per sample. A config flag
 * read at construction chooses one of two paths. On the new path, read sleeps to pace the caller
 * and returns zeros directly. On the old path, startCapture runs a producer thread that appends
 * zero bytes into audioDataRemaining in step with elapsed time. read then blocks on lock until
 * enough bytes are queued, copies them out and trims the queue. stopCapture clears running, wakes
 * any waiters and joins the producer thread.
 */
package com.dratalix.audio.audioenginesdk.recorder;

import android.os.Process;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Arrays;

public class MuteAudioMorkCapture extends AudioCapture {
    private final String TAG = "audio_engine_MuteCap";
    /**
     * Queue of generated bytes not yet read, guarded by lock; append grows it and
     * removeReadAudioData shrinks it.
     */
    private byte[] audioDataRemaining;
    /**
     * Producer start time in microseconds and total bytes generated since then; setting both to 0
     * restarts the timing.
     */
    private long fistMuteAudioTime;
    private long totalMuteAudioCount;
    private int sampleRate;
    private int channels;
    private final Object lock = new Object();
    /**
     * Volatile because read and startCapture check it outside lock while the producer thread loops
     * on it.
     */
    private volatile boolean running;
    private Thread innerThread = null;
    private Thread muteAudioThread;
    /**
     * Chooses the pacing path (true) or the producer-thread path (false), once per instance.
     */
    private boolean mAbNewMuteCaptureData = BoolConfigShell.getInstance().getBoolean("ab_audio_engine_new_mute_capture_data_6400",true);
    /**
     * State for the new path: the millisecond time of the first read and the samples per channel
     * handed out since start.
     */
    private long lastTimeStamp = 0;
    private long totalSampleCount = 0;

    /**
     * 产生0数据
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            fistMuteAudioTime = 0;
            totalMuteAudioCount = 0;
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (running) {
                synchronized (lock) {
                    // 10ms写入对应的pcm数据量
                    int dataLimit = sampleRate * channels *2 / 100;
                    byte[] dataZero = null;
                    // The first pass records the start time and queues one 10 ms chunk
                    // immediately; a new Java array is already zero-filled.
                    if (fistMuteAudioTime == 0) {
                        fistMuteAudioTime = getPTSUs();
                        dataZero = new byte[dataLimit];
                    } else {
                        long currentTime = getPTSUs();
                        // The expected total is derived from elapsed time. For example, 25 ms at
                        // 48000 Hz mono gives 0.025*48000*2 = 2400 bytes. If 960 bytes were
                        // counted before, 1440 new bytes are queued.
                        float deltaTime = (currentTime - fistMuteAudioTime) / 1000000.0f;
                        long expectTotalDataCount = (long) (deltaTime * sampleRate * channels *2);
                        // continue leaves the synchronized block and loops again without waiting
                        // until at least 10 ms worth has elapsed.
                        if (expectTotalDataCount < dataLimit) {
                            continue;
                        }
                        long requsetDataCount = expectTotalDataCount - totalMuteAudioCount;
                        dataZero = new byte[(int) requsetDataCount];
                        Arrays.fill(dataZero, (byte) 0);

                        totalMuteAudioCount = expectTotalDataCount;
                    }
                    appendAudioData(dataZero);
                    // Wakes a read blocked for data, then waits up to 1 ms, releasing lock so
                    // readers can run.
                    lock.notifyAll();
                    try {
                        lock.wait(1);
                    } catch (InterruptedException e) {
                        Logger.e(TAG, " get exeption", e);
                        running=false;
                    }
                }
            }
        }
    };

    MuteAudioMorkCapture(AudioCaptureConfig config) {
        this.sampleRate = config.getSampleRate();
        this.channels = config.getChannels();
        audioDataRemaining = new byte[0];
    }

    /**
     * Drops the incoming chunk when the queue would exceed 5 s of audio (480000 bytes at 48000 Hz
     * mono) and restarts the timing from now; otherwise it copies into a new, larger array.
     */
    private void appendAudioData(byte[] data) {
        int newSize = data.length + audioDataRemaining.length;
        if (newSize > sampleRate * channels * 2 * 5) {
            // buffer过大，执行drop逻辑
            Logger.i(TAG, "newSize is :" + newSize);
            fistMuteAudioTime = 0;
            totalMuteAudioCount = 0;
            return;
        }
        byte[] tmpBuffer = new byte[newSize];
        System.arraycopy(audioDataRemaining, 0, tmpBuffer, 0, audioDataRemaining.length);
        System.arraycopy(data, 0, tmpBuffer, audioDataRemaining.length, data.length);
        audioDataRemaining = tmpBuffer;
    }

    /**
     * Microseconds from the monotonic System.nanoTime clock.
     */
    private long getPTSUs() {
        return System.nanoTime() / 1000L;
    }

    /**
     * The caller must hold lock, and removedSize must not exceed the queued length.
     */
    private void removeReadAudioData(int removedSize) {
        int newSize = audioDataRemaining.length - removedSize;
        byte[] tmpBuffer = new byte[newSize];
        System.arraycopy(audioDataRemaining, removedSize, tmpBuffer, 0, newSize);
        audioDataRemaining = tmpBuffer;
    }

    @Override
    public CaptureMode getCaptureMode() {
        return CaptureMode.MUTE_AUDIO_MORK_CAPTURE;
    }

    @Override
    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        // Returns 0 whenever capture is stopped, on both paths.
        if (!running) {
            return 0;
        }
        if(mAbNewMuteCaptureData) {//返回空数据
            // time is taken from bytes, not samples. For example, 1920 bytes at 48000 Hz gives
            // 1920*1000/48000 = 40 ms.
            int samplesPerChannel = sizeInBytes/channels/2;
            long time  = sizeInBytes * 1000 / sampleRate;
            long currentTime = getPTSUs() / 1000;
            if(lastTimeStamp == 0){
                lastTimeStamp = currentTime;
            }
            totalSampleCount += samplesPerChannel;
            // The audio already handed out, in milliseconds. For example, 9600 mono samples at
            // 48000 Hz is 200 ms.
            long codec_time = totalSampleCount * 1000L / sampleRate;
            long delay_time = 2;
            // If less wall time has passed since the first read than audio delivered, it sleeps
            // 2*time (80 ms in the example above); otherwise it sleeps 2 ms.
            if(currentTime-lastTimeStamp < codec_time){
                delay_time = 2 * time;
            }
            try{
                Thread.sleep(delay_time);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Zeroes the whole array, not only the offset range, and always reports sizeInBytes
            // read.
            Arrays.fill(audioData, (byte)0);
            return sizeInBytes;
        }else{
            synchronized (lock) {
                // Blocks until enough bytes are buffered. If stopped while waiting, nothing is
                // copied and 0 is returned.
                while (running && audioDataRemaining.length < sizeInBytes) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Logger.e(TAG, " read get exeption", e);
                        return -1;
                    }
                }
                if (audioDataRemaining.length < sizeInBytes) {
                    return 0;
                }
                System.arraycopy(audioDataRemaining, 0, audioData, offsetInBytes, sizeInBytes);
                removeReadAudioData(sizeInBytes);
                // Wakes the producer thread waiting on lock after space is freed.
                lock.notifyAll();
            }
            return sizeInBytes;
        }

    }

    @Override
    public void release() {
        stopCapture();
    }

    @Override
    public boolean startCapture() {
        // Calling it again while running returns true without creating another thread.
        if (running) {
            return true;
        }
        Logger.e(TAG, "startCapture ");
        running = true;
        if(mAbNewMuteCaptureData){
            return true;
        }
        // Keeps the returned thread so stopCapture can join it.
        innerThread = ThreadPool.getInstance().createSubBizThread(SubThreadBiz.AudioEngine,runnable);
        Logger.i(TAG, "thread pool");
        return true;
    }

    @Override
    public void stopCapture() {
        if (!running) {
            return;
        }
        Logger.e(TAG, "stopCapture start");
        running = false;
        // The new path has no thread; resetting the pacing counters makes the next start measure
        // time afresh.
        if(mAbNewMuteCaptureData){
            totalSampleCount = 0;
            lastTimeStamp = 0;
            return;
        }
        // Wakes a read blocked in wait so it can see running false and return 0.
        synchronized (lock) {
            lock.notifyAll();
        }
        try {
            // Waits for the producer loop to notice running is false and exit.
            innerThread.join();
            innerThread = null;
        } catch (InterruptedException e) {
            Logger.e(TAG, " join exeption", e);
        }
        Logger.e(TAG, "stopCapture finish");
    }
}
