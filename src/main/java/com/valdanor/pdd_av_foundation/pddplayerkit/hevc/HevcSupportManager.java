package com.valdanor.pdd_av_foundation.pddplayerkit.hevc;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide HEVC switch: once a session finds that an H.265 source cannot be decoded, HEVC
 * stays off for the rest of the process.
 */
public class HevcSupportManager {

    private static final HevcSupportManager INSTANCE = new HevcSupportManager();

    private final AtomicBoolean disabled = new AtomicBoolean(false);

    public static HevcSupportManager getInstance() {
        return INSTANCE;
    }

    public void disableHevc() {
        disabled.set(true);
    }
}
