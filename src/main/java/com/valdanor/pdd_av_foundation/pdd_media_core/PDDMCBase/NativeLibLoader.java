/*
 * Lets callers decide how a native library is loaded, given its name.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

public interface NativeLibLoader {
    void loadLibrary(String libName);
}
