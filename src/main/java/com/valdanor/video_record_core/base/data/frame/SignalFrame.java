/*
 * Frame carrying a single integer signal; its timestamp stays 0.
 */
package com.valdanor.video_record_core.base.data.frame;

public class SignalFrame extends MediaFrame {

    public int signal;

    public SignalFrame(int signal) {
        super.type = MediaFrameType.SIGNAL_FRAME;
        this.signal = signal;
    }
}
