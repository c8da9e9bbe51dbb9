/*
 * Decodes the audio track of a file into PCM chunks with MediaExtractor and MediaCodec.
 * initWithFilePath must run first: it selects the first audio track, records its rate, channel
 * count and duration, and starts a decoder. Each readData call then feeds at most one compressed
 * sample into the decoder and drains at most one output buffer, so callers poll it until isFinish
 * reports true. seekToPosition and readData are synchronized because both move the extractor and
 * codec, and both change the end-of-stream flags. Looping either rewinds at the end of the file or
 * ends at once, depending on a config flag read at init.
 */
package com.dratalix.audio.audioenginesdk;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * desc: 解读音频文件
 */
public class AEAudioFileDemurer {

    private static String TAG = "AEAudioFileDemurerJNI";

    /**
     * Timeout in microseconds for dequeueOutputBuffer in readData.
     */
    private static final long TIMEOUT_US = 5000;

    private File targetFile;

    /**
     * Holds MediaFormat.KEY_DURATION, which is in microseconds, not milliseconds.
     */
    private long durationMs_;

    private String filePath_;
    private int sampleRate_;
    private int channel_;
    private boolean firstFrame_ = true;
    private boolean isLoop_ = false;
    /**
     * Read from config in initWithFilePath; when true, the first empty read sets both
     * end-of-stream flags and returns, so setLoop has no effect.
     */
    private boolean mAbPlayerNewLoop = false;
    private MediaCodec mMediaDecode;
    private MediaExtractor mMediaExtractor;
    private MediaCodec.BufferInfo bufferInfo;
    private String mime = MediaFormat.MIMETYPE_AUDIO_AAC;
    private int totalSize = 0;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * Set once the extractor runs out of samples; readData then stops feeding input.
     */
    private boolean inputSawEos = false;
    /**
     * Set when the decoder emits its end-of-stream buffer, or right away in the config-flag path;
     * isFinish returns it.
     */
    private boolean outputSawEos = false;

    //创建MediaForamt对象
    //获取到音轨
    //获取到相应的采样率和声道数
    //返回MediaForamt对象
    private MediaFormat createMediaFormat() {
        // Returns the format of the first track whose mime contains "audio/", after selecting that
        // track; returns null if the file has no audio track.
        MediaFormat format = null;
        for (int i = 0; i < mMediaExtractor.getTrackCount(); i++) {
            format = mMediaExtractor.getTrackFormat(i);
            String tempMime = format.getString(MediaFormat.KEY_MIME);
            if (tempMime.contains("audio/")) {
                mMediaExtractor.selectTrack(i);
                sampleRate_ = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channel_ = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                break;
            }
            // 除了音频其他的类型暂时未进行配置
            format = null;
        }
        return format;
    }

    public int getChannel() {
        return channel_;
    }

    public long getFileDuration() {
        return durationMs_;
    }

    public int getSampleRate() {
        return sampleRate_;
    }

    /**
     * Returns 0 on success. With no audio track the null format makes getLong throw; that and any
     * other setup failure give -1 if the path is an existing regular file, else -2.
     */
    public int initWithFilePath(String filePath) {
        int ret = 0;
        targetFile = new File(filePath);
        mMediaExtractor = new MediaExtractor();
        mAbPlayerNewLoop = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_ae_file_player_loop_6940", "false"));
        Logger.i(TAG, "initWithFilePath: " + filePath + ",mAbPlayerNewLoop:" + mAbPlayerNewLoop);
        try {
            mMediaExtractor.setDataSource(targetFile.getAbsolutePath());

            MediaFormat format = createMediaFormat();
            durationMs_ = format.getLong(MediaFormat.KEY_DURATION);//微秒

            Logger.i(TAG, "initWithFilePath: duration " + durationMs_);

            String mime = format.getString(MediaFormat.KEY_MIME);
            Logger.i(TAG, "mime:" + mime);
            mMediaDecode = MediaCodec.createDecoderByType(mime);
            mMediaDecode.configure(format, null, null, 0);
            mMediaDecode.start();

            // The decoder is driven through these buffer arrays, indexed by the indexes from the
            // dequeue calls.
            inputBuffers = mMediaDecode.getInputBuffers();
            outputBuffers = mMediaDecode.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
        } catch (Exception e) {
            Logger.i(TAG, "exception: " + e + filePath);

            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                Logger.i(TAG, "file len" + file.length());
                ret = -1;
            } else {
                Logger.i(TAG, "files does not exit");
                ret = -2;
            }
            e.printStackTrace();
        }
        return ret;
    }

    public boolean isFinish() {
        return outputSawEos;
    }

    public void printSome(int size) {
        Log.i("AudioEngineTAG", "printSome" + size);
    }

    /**
     * 读取一帧音频数据并解码成pcm数据
     *
     * @return 解码得到的pcm数据
     */
    public synchronized byte[] readData() {
        //data转换成pcm返回给上层
        byte[] pcmData = new byte[0];

        SystemClock.elapsedRealtime();
        //================================初始化dequeueInputBuffer
        if (!inputSawEos) {
            // Waits up to 5000 µs for a free input buffer; if none comes, this call only drains
            // output.
            int dequeueInputBufferIndex = mMediaDecode.dequeueInputBuffer(5000);
            if (dequeueInputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[dequeueInputBufferIndex];
                int sampleSize = mMediaExtractor.readSampleData(inputBuffer, 0);

                if (mAbPlayerNewLoop && sampleSize <= 0) {
                    inputSawEos = true;//表示当前已经是最后一帧数据
                    outputSawEos = true;
                    return pcmData;
                }

                // When looping, an empty read rewinds to the start and reads once more, so the
                // end-of-stream branch below is reached only if that read is also empty.
                if (isLoop_) {
                    if (sampleSize <= 0) {
                        //回到开头重新读取
                        mMediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        sampleSize = mMediaExtractor.readSampleData(inputBuffer, 0);
                    }
                }

                // An empty read queues a zero-length buffer flagged as end of stream, so the
                // decoder can flush its remaining output.
                if (sampleSize <= 0) {
                    inputSawEos = true;//表示当前已经是最后一帧数据
                    mMediaDecode.queueInputBuffer(dequeueInputBufferIndex, 0, 0, TIMEOUT_US, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    long presentationTimeUs = mMediaExtractor.getSampleTime();
                    mMediaDecode.queueInputBuffer(dequeueInputBufferIndex, 0, sampleSize, presentationTimeUs, 0);
                    mMediaExtractor.advance();
                }
            }
        }

        int outputBufferIndex = mMediaDecode.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
        if (outputBufferIndex >= 0) {
            // Codec config buffers hold no PCM, so they are released and an empty array is
            // returned.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                mMediaDecode.releaseOutputBuffer(outputBufferIndex, false);
                Logger.i(TAG, "readData: codec config" + 0);
                return pcmData;
            }

            if (bufferInfo.size > 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                pcmData = new byte[bufferInfo.size];
                outputBuffer.get(pcmData);
                outputBuffer.clear();
            }

            mMediaDecode.releaseOutputBuffer(outputBufferIndex, false);

            //读完最后一帧数据后
            if (inputSawEos) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputSawEos = true;
                }
            }

            // An empty result becomes silence, 2048 bytes for mono and 4096 otherwise, except the
            // first time: the first empty read flips firstFrame_ and returns zero bytes.
            if (pcmData.length == 0) {
                if (!firstFrame_) {
                    if (channel_ == 1) {
                        pcmData = new byte[2048];
                    } else {
                        pcmData = new byte[4096];
                    }
                } else {
                    firstFrame_ = false;
                }
                Logger.i(TAG, "pcmData len is 0");
            }

        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // After this change the old array holds stale buffers, so it is fetched again before
            // the next dequeue.
            outputBuffers = mMediaDecode.getOutputBuffers();
            Logger.i(TAG, "INFO_OUTPUT_BUFFERS_CHANGED: " + outputBufferIndex);
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Logger.i(TAG, "INFO_OUTPUT_FORMAT_CHANGED: " + outputBufferIndex);
            mMediaDecode.getOutputFormat();
        } else {
            Logger.i(TAG, "outputBufferIndex is:" + outputBufferIndex);
        }

        SystemClock.elapsedRealtime();
        return pcmData;

    }

    /**
     * stop is wrapped on its own so release still runs if it throws, and the extractor is released
     * in finally even if the codec release fails.
     */
    public void releaseResource() {
        Logger.i(TAG, "releaseResource");
        try {
            if (mMediaDecode != null) {
                try {
                    mMediaDecode.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mMediaDecode.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mMediaExtractor != null) {
                mMediaExtractor.release();
            }
        }
    }

    /**
     * The position is in microseconds and moves to the nearest sync sample. flush drops samples
     * already queued in the decoder, and the flags are cleared so readData feeds input again.
     */
    public synchronized void seekToPosition(long position) {
        Logger.i(TAG, "getFakeCurrentPosition position:" + position);
        mMediaExtractor.seekTo(position, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        mMediaDecode.flush();

        inputSawEos = false;//重置相关标志位
        outputSawEos = false;
    }

    /**
     * Read by readData only when the config flag from initWithFilePath is false.
     */
    public void setLoop(boolean isLoopEnable) {
        isLoop_ = isLoopEnable;
    }

}
