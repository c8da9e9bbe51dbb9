/*
 * Muxer variant that builds an Android MediaMuxer from the config and sets its orientation hint;
 * any construction failure returns false.
 */
package com.valdanor.video_record_core.muxer;

import android.media.MediaMuxer;
import android.util.Log;

import com.valdanor.core.log.Logger;

/**
 * <pre>
 *     desc        : 使用硬混合
 * </pre>
 */
public class HwMediaMuxer extends BaseMediaMuxer {

    public HwMediaMuxer(String recordIdentify) {
        super(recordIdentify);
        name = recordIdentify + "#" + "HwMediaMuxer";
    }

    @Override
    protected boolean createMuxer() {
        try {
            // config.codec goes in as MediaMuxer's output path and config.flags as its output
            // format.
            mediaMuxer = new MediaMuxer(config.codec, config.flags);
            // config.quality is the rotation hint in degrees; MediaMuxer rejects values other than
            // 0, 90, 180 or 270, which lands in the catch below.
            mediaMuxer.setOrientationHint(config.quality);
            return true;
        } catch (Exception e) {
            Logger.i(name, Log.getStackTraceString(e));
            return false;
        }
    }
}
