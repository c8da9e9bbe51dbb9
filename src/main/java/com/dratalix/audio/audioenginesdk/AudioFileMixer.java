/*
 * Java front for a native file mixer. The constructor creates the native context and sets the
 * output format, and every later call passes that context to native code. Files are attached to
 * numbered buses: loadFile only registers a file, while addFile also starts mixing on its bus.
 * startMixer begins the mix, probeAudioData pulls mixed data into a caller buffer and isFinish
 * reports completion. stopMixer stops the native mixer and zeroes the context, so any later call
 * passes 0 to native code. An experiment config value can switch the native mixer to its AE
 * resources option.
 */
package com.dratalix.audio.audioenginesdk;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;

import java.nio.ByteBuffer;

public class AudioFileMixer {

    private static native boolean JNIIsSoftDecoderReady();
    private native long JNIAudioFileMixer();
    private native void JNISetFormat(long mixer, int sampleRate, int channelCount);
    private native int JNIAddFile(long mixer, String filePath, int bus, boolean interruptOtherBus, boolean repeat);
    private native int JNIRemoveFile(long mixer, int fileId);
    private native void JNIRemoveAllFiles(long mixer);
    private native int JNISetVolume(long mixer, int fileId, float volume);
    private native void JNISeekTo(long mixer, int bus, long time);
    private native int JNIStartFileMix(long mixer, int bus);
    private native int JNIBegin(long mixer);
    private native void JNIStop(long mixer);
    private native void JNIResume(long mixer);
    private native void JNIPause(long mixer);
    private native boolean JNIIsFinish(long mixer);
    private native int JNIGetMixedByteData(long mixer, byte[] mixedData, int size);
    private native int JNIGetMixedDirectByteBufferData(long mixer, ByteBuffer buffer, int capacity);
    private native long JNIGetDuration(long mixer);
    private native boolean JNIPlayRatio(long mixer, float ratio);
    private native void JNIABUseAERes(long mixer, boolean useAERes);


    /**
     * Native mixer handle; it is 0 after stopMixer.
     */
    private long context_;

    public AudioFileMixer(int sampleRate, int channelCount) {
        context_ = JNIAudioFileMixer();
        JNISetFormat(context_, sampleRate, channelCount);
        // parseBoolean is true only for "true" in any case, so a missing value or any other text
        // leaves the option off.
        boolean aBUseAERes = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ae_sound_pool_use_c_thread_6900", "false"));
        Logger.i("audio_engine_afMix", "ae_sound_pool_use_c_thread_6900:" + aBUseAERes);
        if (aBUseAERes) {
            JNIABUseAERes(context_, true);
        }
    }

    public static boolean isSoftDecoderReady() {
        return JNIIsSoftDecoderReady();
    }

    public int loadFile(String filePath, int bus) {
        // Registers the file without interrupting other buses or repeating, and does not start
        // mixing on the bus.
        return JNIAddFile(context_, filePath, bus, false, false);
    }

    public int loadFile(String filePath, int bus, boolean interruptOtherBus, boolean repeat) {
        return JNIAddFile(context_, filePath, bus, interruptOtherBus, repeat);
    }

    public int addFile(String filePath, int bus) {
        // The add result is returned; the result of starting the bus is dropped.
        int ret = JNIAddFile(context_, filePath, bus, false, false);
        startFileMix(bus);
        return ret;
    }

    public int addFile(String filePath, int bus, boolean interruptOtherBus, boolean repeat) {
        int ret = JNIAddFile(context_, filePath, bus, interruptOtherBus, repeat);
        startFileMix(bus);
        return ret;
    }

    public void removeFile(int bus) {
        // The bus value is passed as the file id argument of the native remove.
        JNIRemoveFile(context_, bus);
    }

    public void removeAllFiles() {
        JNIRemoveAllFiles(context_);
    }

    public void setVolume(int bus, float volume) {
        JNISetVolume(context_, bus, volume);
    }

    public void seekTo(int audioId, long pos) {
        // audioId is passed as the bus whose position is moved.
        JNISeekTo(context_,audioId, pos);
    }

    public void startFileMix(int bus) {
        JNIStartFileMix(context_, bus);
    }

    public int startMixer() {
        return JNIBegin(context_);
    }

    public boolean stopMixer() {
        JNIStop(context_);
        // The context is cleared only after the native stop, and the method reports true whatever
        // native code did.
        context_ = 0;
        return true;
    }

    public void resume() {
        JNIResume(context_);
    }

    public void pause() {
        JNIPause(context_);
    }

    public int probeAudioData(ByteBuffer buffer) {
        // Direct buffers go to native code as they are; heap buffers go through their backing
        // array, which throws for read-only or array-less buffers. Either way the full capacity is
        // the size, not position or limit.
        if (buffer.isDirect()) {
            return JNIGetMixedDirectByteBufferData(context_, buffer, buffer.capacity());
        } else {
            return JNIGetMixedByteData(context_, buffer.array(), buffer.capacity());
        }
    }

    public boolean isFinish() {
        return JNIIsFinish(context_);
    }

    public long getFileDuration() {
        return JNIGetDuration(context_);
    }

    public boolean setPlayRatio(float ratio) {
        return JNIPlayRatio(context_, ratio);
    }
}
