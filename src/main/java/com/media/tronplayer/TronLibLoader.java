/*
 * Single-method hook for loading a native library by its name.
 */
package com.media.tronplayer;

public interface TronLibLoader {
    void loadLibrary(String libName);
}
