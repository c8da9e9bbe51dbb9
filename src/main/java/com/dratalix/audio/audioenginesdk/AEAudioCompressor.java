/*
 * Wraps a native compressor handle that works on PCM byte buffers. The constructor creates the
 * handle, processData hands each buffer to it, and release frees it. Every method first makes sure
 * the engine library is loaded and does nothing if it is not.
 */
package com.dratalix.audio.audioenginesdk;

class AEAudioCompressor {

    private int sampleRate_;
    private int channel_;

    public AEAudioCompressor(int sr, int ch) {

        AudioEngineAPI.loadLibrariesOnce(null);

        if (!AudioEngineAPI.isAudioEngineSoLoaded()) return;

        sampleRate_ = sr;
        channel_ = ch;

        compressor_ = JNIInit(sampleRate_, channel_);
    }

    public void processData(final byte[] data, final int size) {

        AudioEngineAPI.loadLibrariesOnce(null);

        if (!AudioEngineAPI.isAudioEngineSoLoaded()) return;

        JNIProcessData(compressor_, data, size);
    }

    public void release() {

        AudioEngineAPI.loadLibrariesOnce(null);

        if (!AudioEngineAPI.isAudioEngineSoLoaded()) return;

        JNIRelease(compressor_);
    }

    /**
     * Native handle from JNIInit; it stays 0 if the library was missing at construction.
     */
    private long compressor_;


    private native long JNIInit(int sr, int ch);

    private native int JNIProcessData(long handle, byte[] data, int size);

    private native int JNIRelease(long handle);

}
