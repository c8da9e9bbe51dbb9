/*
 * Muxer variant that builds a TronMuxer from the config's codec, flags and profile and sets its
 * rotation; construction exceptions are not caught here.
 */
package com.valdanor.video_record_core.muxer;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronMuxer;

/**
 * <pre>
 *     desc        : 软混合
 * </pre>
 */
public class SwMediaMuxer extends BaseMediaMuxer {

    public SwMediaMuxer(String recordIdentify) {
        super(recordIdentify);
        name = recordIdentify + "#" + "SwMediaMuxer";
    }

    @Override
    protected boolean createMuxer() {
        tronMuxer = new TronMuxer(config.codec, config.flags, config.profile);
        // Uses the same config.quality value that HwMediaMuxer passes as its orientation hint.
        tronMuxer.setRotation(config.quality);
        return true;
    }
}
