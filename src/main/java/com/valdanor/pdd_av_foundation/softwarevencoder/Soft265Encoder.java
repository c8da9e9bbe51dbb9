/*
 * Declares only a static native handle getter and an initialization flag.
 */
package com.valdanor.pdd_av_foundation.softwarevencoder;

public class Soft265Encoder {
    private static native long getNativeHandle();

    private static volatile boolean initialized = false;
}
