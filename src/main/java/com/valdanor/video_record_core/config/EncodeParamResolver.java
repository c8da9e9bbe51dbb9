/*
 * Decides the final codec type, 1080p flag, PSNR flag and bitrate for a recording from a
 * ResolverInput. The constructor runs a fixed chain of stages over one EncodeParams object: the
 * caller's value, the JSON override, device limits, an experiment switch, online flags, allow
 * switches, a RecordAbility check and a capture bitrate table. Each stage may overwrite what
 * earlier ones set, so later stages win. Hardware HEVC probing is cached in static fields shared
 * by every instance.
 */
package com.valdanor.video_record_core.config;

import android.media.MediaFormat;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter.data.EffectFilter;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.CodecQuery;
import com.valdanor.pdd_av_foundation.softwarevencoder.Soft264VideoEncoder;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.video_record_core.util.ConfigSwitch;
import com.valdanor.video_record_core.util.RecordAbility;

public class EncodeParamResolver {
    private String logTag = "VolantisParam";
    /**
     * -1 means no table bitrate was found; getBitrate then falls back to input.originalBitrate.
     */
    private int bitrate = -1;
    private boolean hevcDowngraded = false;
    private boolean softDowngraded = false;
    private EncodeParams params = new EncodeParams();
    private final ResolverInput input;
    private boolean allow1080p = true;
    private boolean allowPsnr = true;

    /**
     * The order is significant: applyOnline can turn HEVC back on after applyFixExp turned it off
     * (when codecType is 0, HEVC is supported and onlineHevc > 0), and applyHistory forces
     * software H.264 after every earlier choice.
     */
    public EncodeParamResolver(ResolverInput input) {
        this.input = input;

        applyOriginal();
        applyHuston();
        applyLocal();
        applyFixExp();
        applyOnline();
        applySwitch();
        applyHistory();
        applyCaptureConfig();
    }

    // codecType: 0 = hardware H.264, 1 = software H.264, 2 = HEVC
    private void applyOriginal() {
        params.codecType = input.codecType;
        logParams("original");
    }

    /**
     * Only applies when hustonConfig is non-empty and parses. It can set 1080p but never clears
     * it, and it always overwrites openPsnr with the parsed value.
     */
    private void applyHuston() {
        Logger.i(logTag, "hustonConfig: " + input.hustonConfig);
        if (!TextUtils.isEmpty(input.hustonConfig)) {
            HustonParam hustonParam = null;
            try {
                hustonParam = JSONFormatUtils.fromJson(input.hustonConfig, HustonParam.class);
            } catch (Exception e) {
                Logger.e(logTag, "parseHustonParam error: " + e.toString());
                hustonParam = null;
            }

            if (hustonParam != null) {
                // The shorter side must be exactly 1080, so both 1920x1080 and 1080x1920 qualify,
                // but 1280x720 does not.
                if ((hustonParam.getVideoWidth() > 0 && hustonParam.getVideoHeight() > 0
                        && Math.min(hustonParam.getVideoHeight(), hustonParam.getVideoWidth()) == 1080)) {
                    params.is1080p = true;
                }

                // The HEVC flag takes precedence over the hardware flag; otherwise a hardware flag
                // of 1 maps to 0 and anything else maps to software (1).
                if (hustonParam.isHevcEncoder()) {
                    params.codecType = 2;
                } else {
                    params.codecType = hustonParam.isHardwareEncoder() ? 0 : 1;
                }

                params.openPsnr = hustonParam.isOpenPsnr();
            }
        }
        logParams("huston");
    }

    /**
     * Drops choices the device cannot honor, falling back to hardware H.264 (0) for both
     * unsupported HEVC and missing software encoder libraries.
     */
    private void applyLocal() {
        // fix 1080
        if (params.is1080p && !input.support1080) {
            Logger.i(logTag, "device not support 1080");
            params.is1080p = false;
        }

        if (params.codecType == 2) {
            // 确保硬解存在
            if (!isHevcSupported()) {
                Logger.w(logTag, "device not support hevc, downgrade to HW_H264");
                params.codecType = 0;
                hevcDowngraded = true;
            }
        } else if (params.codecType == 1) {
            if (!Soft264VideoEncoder.isLibrariesLoaded()) {
                Logger.w(logTag, "libraries not loaded, use HW_H264 instead");
                params.codecType = 0;
                softDowngraded = true;
            }
        }

        logParams("local");
    }

    /**
     * HEVC survives this stage only while the config switch is enabled.
     */
    private void applyFixExp() {
        if (params.codecType == 2) {
            if (!ConfigSwitch.isConfigEnabled("ab_media_record_enable_hevc_6520")) {
                params.codecType = 0;
            }
        }
        logParams("fixExp");
    }

    /**
     * Can only switch features on: each online value greater than 0 enables its feature. HEVC is
     * offered only when the codec is currently hardware H.264, never when it is software.
     */
    private void applyOnline() {
        if (!params.is1080p && input.support1080) {
            if (input.online1080p > 0) {
                params.is1080p = true;
            }
        }

        if (params.codecType == 0) {
            if (isHevcSupported() && input.onlineHevc > 0) {
                params.codecType = 2;
            }
        }
        if (!params.openPsnr) {
            if (input.onlinePsnr > 0) {
                params.openPsnr = true;
            }
        }

        logParams("onLine");
    }

    private void applySwitch() {
        if (!allow1080p) {
            params.is1080p = false;
        }

        if (!allowPsnr) {
            params.openPsnr = false;
        }

        logParams("switch");
    }

    /**
     * Runs after every other codec stage, so a false RecordAbility.isSupported() forces software
     * H.264 regardless of earlier choices.
     */
    private void applyHistory() {
        if (!RecordAbility.isSupported()) {
            params.codecType = 1;
        }

        logParams("history");
    }

    /**
     * Only the "pdd_capture" and "magic_video" sources use the dynamic bitrate table, keyed by the
     * final codec and 1080p flag; a result of 0 leaves bitrate at -1.
     */
    private void applyCaptureConfig() {
        if (!TextUtils.isEmpty(input.source) && (TextUtils.equals("pdd_capture", input.source) || TextUtils.equals("magic_video", input.source))) {
            boolean codecIsSoft = params.codecType == 1;
            boolean codecIs1080p = params.is1080p;
            boolean codecIsHevc = params.codecType == 2;
            int configBitrate = RecordDynamicConfigManager.getInstance().getConfig()
                    .getBitrate(codecIsSoft, codecIs1080p, codecIsHevc);
            if (configBitrate > 0) {
                bitrate = configBitrate;
            }
            Logger.i(logTag, "original videoBitRate:" + input.originalBitrate + ", final videoBitrate: " + bitrate);
        }
    }


    /**
     * The first call on any instance queries the system for an HEVC encoder and logs how long that
     * took; later calls reuse the cached answer.
     */
    private boolean isHevcSupported() {
        if (!hevcChecked) {
            long start = SystemClock.elapsedRealtime();
            if (CodecQuery.findCodec(MediaFormat.MIMETYPE_VIDEO_HEVC) == null) {
                Logger.w(logTag, "supportUseHevc false ,machine not support");
                hevcSupported = false;
            } else {
                Logger.i(logTag, "supportUseHevc true");
                hevcSupported = true;
            }

            Logger.i(logTag, "test hevc support cost: " + (SystemClock.elapsedRealtime() - start));
            hevcChecked = true;
        }
        return hevcSupported;
    }

    private void logParams(String msg) {
        Logger.i(logTag, "[" + msg + "]printParam codecType:" + params.codecType + ", is1080p:" + params.is1080p + ", openPsnr:" + params.openPsnr);
    }

    public int getCodecType() {
        return params.codecType;
    }

    /**
     * 1080p always yields landscape 1920x1080, whatever the orientation of input.size.
     */
    public Size getPreviewSize() {
        if (params.is1080p) {
            return new Size(1920, 1080);
        }
        return input.size;
    }

    public EffectFilter getFilter() {
        return input.filter;
    }

    public boolean isPsnrEnabled() {
        return params.openPsnr;
    }

    public int getBitrate() {
        if (bitrate > 0) {
            return bitrate;
        }
        return input.originalBitrate;
    }

    /**
     * Filled by the caller (RecordConfigFactory sets hustonConfig, size, codecType and
     * originalBitrate). The online values enable their feature when greater than 0.
     */
    public static class ResolverInput {
        public String source;
        public int codecType = 0;
        public Size size;
        public int originalBitrate;
        public EffectFilter filter;

        public String hustonConfig;
        public boolean support1080;
        public int online1080p;
        public int onlineHevc;
        public int onlinePsnr;
    }

    /**
     * Mutable working values that every stage reads and overwrites; codecType uses the same 0, 1,
     * 2 scheme as ResolverInput.
     */
    public class EncodeParams {
        public int codecType = 0;
        public boolean is1080p;
        public boolean openPsnr;
    }

    /**
     * Static, so the HEVC probe runs at most once per process until hevcChecked is set, rather
     * than once per resolver.
     */
    private static boolean hevcChecked = false;
    private static boolean hevcSupported = false;

    public boolean is1080p() {
        return params.is1080p;
    }
}
