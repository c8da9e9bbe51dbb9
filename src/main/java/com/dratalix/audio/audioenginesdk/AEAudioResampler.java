/*
 * Wraps a native resampler that converts PCM from one sample rate and channel count to another.
 * The constructor creates and initializes the handle, process converts one chunk per call, and
 * releaseResampler frees the handle and sets it to 0. The public fields keep the source and target
 * formats; they stay 0 if the library was not loaded at construction, and every method then
 * returns -1.
 */
package com.dratalix.audio.audioenginesdk;

import com.valdanor.core.log.Logger;

import java.nio.ByteBuffer;

public class AEAudioResampler  {

    private static final String TAG = "audio_engine AEAudioReSampler";
    public int _orgSamplerate = 0;
    public int _orgChannel = 0;

    public int _tarSampleRate = 0;
    public int _tarChannel = 0;

    private long _hanlder = 0;

    public AEAudioResampler(int orgSr, int orgCh, int tarSr, int tarCh) {
        AudioEngineAPI.loadLibrariesOnce(null);

        if (!AudioEngineAPI.isAudioEngineSoLoaded()) return;

        _orgSamplerate = orgSr;
        _orgChannel = orgCh;
        _tarSampleRate = tarSr;
        _tarChannel = tarCh;

        _hanlder = JNICreateReSampler();

        JNIInit(_hanlder, orgSr, orgCh, tarSr, tarCh);


        Logger.i(TAG, "org:" + orgSr + " orgC:" + orgCh + " tarS:" + tarSr + " tarC:" + tarCh);
    }

    public int process(ByteBuffer org, int orgLength, ByteBuffer tar, int tarLength) {

        if (!AudioEngineAPI.isAudioEngineSoLoaded()) return -1;

        // Only org decides the path: if org is a heap buffer, tar.array() is used too, so tar must
        // be heap-backed as well; orgLength is the only length passed on, and tarLength is unused.
        if (org.isDirect()) {
            return JNIDirectProcess(_hanlder, org, tar, orgLength);
        } else {
            return JNIProcess(_hanlder, org.array(), tar.array(), orgLength);
        }
    }

    public int releaseResampler() {
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) return -1;

        Logger.i(TAG, "release");
        JNIRelease(_hanlder);
        // Clears the handle after the native release.
        _hanlder = 0;
        return 0;
    }

    private native long JNICreateReSampler();

    private native int JNIInit(long handler, int orgSr, int orgCh, int tarSr, int tarCh);

    private native int JNIDirectProcess(long handler, ByteBuffer orgData, ByteBuffer tarData, int orgLength);

    private native int JNIProcess(long handler, byte[] orgData, byte[] tarData, int orgLength);

    private native int JNIRelease(long handler);

}
