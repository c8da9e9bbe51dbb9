// Stand-in for the audio engine's native echo canceller (AECProcess over its JNI library): with no
// native library, init fails (false), process passes the input through unchanged, and the context
// handle stays 0.
package com.dratalix.audio.audioenginesdk;

import java.util.HashMap;

public class AECProcess {
    public long context = 0;

    public boolean init(int sampleRate, int channels, boolean isLinkMode, boolean isHeadSet) {
        return false;
    }

    public void setPnnParam(byte[] proto, byte[] model) {
    }

    public int process(byte[] src, byte[] dst, int numByte, int sampleRate, int channels) {
        System.arraycopy(src, 0, dst, 0, Math.min(numByte, Math.min(src.length, dst.length)));
        return numByte;
    }

    public int renderData(byte[] data, int numByte, int sampleRate, int channels) {
        return 0;
    }

    public int getInOutAmplitude(HashMap<String, Float> info) {
        return -1;
    }

    public int releaseRes() {
        return 0;
    }
}
