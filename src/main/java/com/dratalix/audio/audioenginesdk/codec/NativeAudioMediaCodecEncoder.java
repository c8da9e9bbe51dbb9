/*
 * Runs an Android MediaCodec AAC encoder. initEncode configures and starts the codec, sets
 * running, and creates a pool thread whose loop calls drainEncoder until running turns false.
 * encode fills codec input buffers with PCM on the caller's thread. On the drain thread, each
 * output buffer is copied to the heap and passed to the registered callback as an
 * EncodedAudioFrame, and format changes go to the same callback. release either queues
 * end-of-stream or clears running, then waits for the drain thread.
 */
package com.dratalix.audio.audioenginesdk.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.dratalix.audio.audioenginesdk.base.ThreadUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 原生硬编
 */
public class NativeAudioMediaCodecEncoder implements IAEAudioEncoder {

    private static final String TAG = "audio_engine_NativeEncoder";

    private static final String MIME_TYPE = "audio/mp4a-latm";
    /**
     * 100 ms, in microseconds; used both for the input wait in encode and for the output wait in
     * each drainEncoder call.
     */
    private static final int TIMEOUT_USEC = 100000;
    private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 5000;
    /**
     * Five seconds, in microseconds; the wait for a free input buffer that carries the
     * end-of-stream flag.
     */
    private static final int SIGNAL_IN_BUFFER_TIMEOUT_USEC = 5 * 1000 * 1000;

    private ByteBuffer[] inputBuffers;
    /**
     * Indexed by the output index; refreshed before the loop and again on
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] outputBuffers;
    private volatile MediaCodec mediaCodec;
    private EncodedAudioCallback encodedAudioCallback;
    /**
     * Read by the drain thread. Written by initEncode, release, signalEndOfStream and drainEncoder
     * when end-of-stream is seen.
     */
    private volatile boolean running = false;
    private Thread innerThread = null;

    /**
     * Handles one dequeue per call, waiting up to 100 ms. Negative indices other than the two
     * handled here, such as try-again-later, fall through and the loop simply calls again.
     */
    private void drainEncoder() {

        ByteBuffer aBuffer;
        MediaCodec.BufferInfo bufferInfo;
        try {
            bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mediaCodec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Logger.i(TAG, "this callback:" + encodedAudioCallback + ",codec:" + mediaCodec);
                // The callback must already be registered; it is used here and in
                // onAudioFrameEncoded without a null check, and any exception only reaches the
                // catch below.
                encodedAudioCallback.onEncodedReady(mediaCodec.getOutputFormat());
            } else if (outputBufferIndex >= 0) {
                aBuffer = outputBuffers[outputBufferIndex];
                // Clearing running ends the drain loop after this last buffer is delivered.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    running = false;
                }
                onAudioFrameEncoded(aBuffer, bufferInfo);
                // The buffer goes back to the codec only after the callback, which holds its own
                // copy.
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed; the loop goes on while running is still true.
            Logger.i(TAG, "drainEncoder failed: " + e + ",message:" + e.getMessage());
        }

    }

    /**
     * Copies the whole codec buffer from position 0, so offsets stay valid in the copy, then
     * windows both buffers to offset through offset+size. Example: capacity 8192, offset 0, size
     * 371 gives 8192 copied bytes and a limit of 371. The frame is given the capacity as its
     * length and presentationTimeUs in both timestamp slots.
     */
    private void onAudioFrameEncoded(ByteBuffer aBuffer, MediaCodec.BufferInfo bufferInfo) {
        aBuffer.rewind();
        ByteBuffer encodedBuffer = ByteBuffer.allocate(aBuffer.capacity());
        encodedBuffer.put(aBuffer);

        // put moved aBuffer's position to its end, so the payload window is set again.
        aBuffer.position(bufferInfo.offset);
        aBuffer.limit(bufferInfo.offset + bufferInfo.size);

        encodedBuffer.position(bufferInfo.offset);
        encodedBuffer.limit(bufferInfo.offset + bufferInfo.size);

        MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
        outputBufferInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);


        EncodedAudioFrame frame = new EncodedAudioFrame(encodedBuffer, encodedBuffer.capacity(), bufferInfo.presentationTimeUs,
                bufferInfo.presentationTimeUs, TronAudioCodec.AudioCodecType.MEDIA_CODEC_AAC, outputBufferInfo);
        encodedAudioCallback.onEncodedAudioFrame(frame);
    }

    /**
     * Stops before releasing, as MediaCodec requires. Nulling the field makes a second call do
     * nothing.
     */
    private void releaseMediaCodec() {
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
    }

    private Runnable threadRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaCodec != null) {
                // Takes a current output array before the first drainEncoder indexes into it.
                outputBuffers = mediaCodec.getOutputBuffers();
            }
            Logger.i(TAG, "drain begin");
            while (running) {
                drainEncoder();
            }
        }
    };


    /**
     * Queues an empty input buffer flagged end-of-stream, so the codec flushes and the drain loop
     * stops when that flag comes out. If no input buffer is available, or an IllegalStateException
     * is thrown, running is cleared instead.
     */
    private void signalEndOfStream() {
        try {
            int indexInput = mediaCodec.dequeueInputBuffer(SIGNAL_IN_BUFFER_TIMEOUT_USEC);
            if (indexInput < 0) {
                Logger.i(TAG, "can not get in put buffer dequeueInputBuffer = " + indexInput);
                running = false;
            }
            mediaCodec.queueInputBuffer(indexInput, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);//告知结束的消息，不能漏
        } catch (IllegalStateException e) {
            Logger.i(TAG, "signalEndOfStream:" + e);
            running = false;
        }
    }
    @Override
    public int encode(AudioFrame frame) {
        // Returns -1 only when no input buffer frees up within 100 ms. It returns 0 otherwise,
        // even after a logged IllegalStateException.
        try {
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputBufferIndex < 0) {
                return -1;
            }
            inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            // Writes from position 0 of the input buffer.
            inputBuffer.rewind();
            inputBuffer.put(frame.getData());
            // The frame's full capacity is queued as the size, and its timestamp becomes the codec
            // presentation time.
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, frame.getData().capacity(), frame.getTimeStamp(), 0);
        } catch (IllegalStateException e) {
            Logger.i(TAG, "encode frame error:" + e + ", message:" + e.getMessage());
        }

        return 0;
    }

    protected long getPTSUs() {
        // Microseconds since boot; for example, 5,000,000,000 ns gives 5,000,000 µs.
        return (SystemClock.elapsedRealtimeNanos() / 1000L);
    }

    @Override
    public int initEncode(AudioEncodeConfig audioEncodeConfig) {
        Logger.i(TAG, "init encoder");

        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, audioEncodeConfig.getAudioSampleRate(), audioEncodeConfig.getChannelCount());
        // AAC-LC profile. The channel mask comes from getAudioChannel, separate from the channel
        // count above.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, audioEncodeConfig.getAudioChannel());
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioEncodeConfig.getAudioBitRate());
        // judge your encoded data size
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);

        try {
            mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            // Set before the thread is created so the drain loop does not exit at once.
            running = true;
            innerThread = ThreadPool.getInstance().createSubBizThread(SubThreadBiz.AudioEngine, threadRunnable);
            Logger.i(TAG,"thread pool");

        } catch (IOException e) {
            e.printStackTrace();
            Logger.i(TAG, "initEncode error = " + e);
            return -1;
        }

        return 0;
    }

    @Override
    public void registerEncodedAudioFrameCallback(EncodedAudioCallback callback) {
        Logger.i(TAG, "registerEncodedAudioFrameCallback :" + callback);
        // Read later on the drain thread by drainEncoder and onAudioFrameEncoded.
        encodedAudioCallback = callback;
        Logger.i(TAG, "registerEncodedAudioFrameCallback  this:" + encodedAudioCallback);
    }

    @Override
    public void release(boolean forceStop) {
        Logger.i(TAG, "release wait:" + forceStop);
        // forceStop lets the codec flush pending output through end-of-stream. Otherwise the loop
        // ends after its current dequeue, which waits at most 100 ms.
        if (forceStop) {
            signalEndOfStream();
        } else {
            running = false;
        }
        if (innerThread != null) {
            // Waits at most 5 s for the drain thread, then clears the codec and thread references.
            ThreadUtils.joinUninterruptibly(innerThread, MEDIA_CODEC_RELEASE_TIMEOUT_MS);
            mediaCodec = null;
            innerThread = null;
        }
        Logger.i(TAG, "release end wait:" + forceStop);
    }

}
