/*
 * Callback for loading a native library by its name.
 */
package com.dratalix.audio.audioenginesdk;

public interface IAudioEngineSoLoader {
    public void loadLibrary(String libName);
}
