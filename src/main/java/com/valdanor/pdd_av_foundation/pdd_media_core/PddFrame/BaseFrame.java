/*
 * Base of the frame types here, carrying a frameType that each shown subclass leaves at 0.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

public class BaseFrame {

    protected int frameType;

    public int getFrameType() {
        return frameType;
    }
}
