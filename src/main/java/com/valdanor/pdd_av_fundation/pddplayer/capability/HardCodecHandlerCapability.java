/*
 * Counts decoder exceptions in a sliding time window. When too many arrive close together, it
 * tells the caller to refresh, or, after a configured number of refreshes, to fall back to
 * software decoding. Thresholds come from HardCodecConfig, loaded once per instance from dynamic
 * configuration. setEnable must switch handling on before addExceptionCount returns anything but
 * 0, which means no action.
 */
package com.valdanor.pdd_av_fundation.pddplayer.capability;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.PddLogger;
import com.valdanor.pinduoduo.basekit.util.JsonUtil;

import java.util.LinkedList;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class HardCodecHandlerCapability {

    private static final String TAG = "HardCodecHandlerCapability";

    private boolean mIsUseExceptionRefresh = AbTest.instance().isFlowControl("ab_is_use_exception_refresh_5160", false);
    private LinkedList<Long> mTimeFlagList = new LinkedList<>();
    private HardCodecConfig mHardCodecConfig;
    private boolean mIsUseExceptionHandle;

    /**
     * Counts refreshes granted; reset() leaves it alone, so once it reaches the retry count, every
     * later burst yields DOWNGRADE_SOFT.
     */
    private int mRetryCount;

    public HardCodecHandlerCapability() {
        mHardCodecConfig = HardCodecConfig.getDynamicConfig();
        PddLogger.i(TAG, mHardCodecConfig.toString());
    }

    public void reset() {
        mTimeFlagList.clear();
    }

    public int addExceptionCount() {
        if (!mIsUseExceptionHandle) {
            return 0;
        }
        long time = System.currentTimeMillis();
        mTimeFlagList.add(time);
        if (mTimeFlagList.size() >= mHardCodecConfig.getMaxExceptionCount()) {
            PddLogger.i(TAG, "exception count " + mTimeFlagList.size());
            // Window too wide: drop the oldest timestamp, leaving max-1 entries, so the next
            // exception is checked again. With defaults, five exceptions spread over more than
            // 10000 ms give 0.
            if (mTimeFlagList.getLast() - mTimeFlagList.getFirst() > mHardCodecConfig.getTimeGap()) {
                mTimeFlagList.removeFirst();
                return 0;
            }
            PddLogger.i(TAG, "in time gap " + mRetryCount);
            mTimeFlagList.clear();
            // Traced with defaults: five exceptions within 10 s return KEEP_REFRESH (count 1), the
            // next such burst KEEP_REFRESH (count 2), and the third and later bursts
            // DOWNGRADE_SOFT; clearing the list makes each burst count from zero.
            int ret = ExceptionHandleWay.KEEP_REFRESH;
            if (mRetryCount >= mHardCodecConfig.getRetryCount()) {
                ret = ExceptionHandleWay.DOWNGRADE_SOFT;
            } else {
                mRetryCount++;
            }
            return ret;
        }
        return 0;
    }


    public void setEnable(IjkMediaPlayer ijkMediaPlayer) {
        // On only when the player reports video decoder 2, the stream is not HEVC and the
        // ab_is_use_exception_refresh_5160 switch, read at construction, is on.
        mIsUseExceptionHandle = ijkMediaPlayer.getVideoDecoder() == 2 && !ijkMediaPlayer.isHevc() && mIsUseExceptionRefresh;
    }

    public void setEnable(boolean enable) {
        mIsUseExceptionHandle = enable;
    }

    /**
     * 读取动态参数 live.hw_codec_handler_config 中的 hw_codec_handler_config 字段（time_gap、retry_count、max_exception_count），
     * 缺失或解析失败时使用默认值
     */
    public static class HardCodecConfig {

        @SerializedName("time_gap")
        private long timeGap = 10_000;

        @SerializedName("retry_count")
        private int retryCount = 2;

        @SerializedName("max_exception_count")
        private int maxExceptionCount = 5;

        public long getTimeGap() {
            return timeGap;
        }

        public int getRetryCount() {
            return retryCount;
        }

        public int getMaxExceptionCount() {
            return maxExceptionCount;
        }

        @Override
        public String toString() {
            return JsonUtil.toJson(this);
        }

        /**
         * The nested field's text is parsed again into a HardCodecConfig; an empty setting, a null
         * parse result or any exception yields an instance holding the field defaults.
         */
        public static HardCodecConfig getDynamicConfig() {
            String cfg = Configuration.getInstance().getConfiguration("live.hw_codec_handler_config", "");
            if (TextUtils.isEmpty(cfg)) {
                return new HardCodecConfig();
            }
            try {
                JSONObject jsonObject = new JSONObject(cfg);
                String value = jsonObject.optString("hw_codec_handler_config");
                HardCodecConfig hardCodecConfig = JsonUtil.fromJson(value, HardCodecConfig.class);
                if (hardCodecConfig != null) {
                    return hardCodecConfig;
                }
            } catch (Exception e) {
                PddLogger.e(TAG, Log.getStackTraceString(e));
                e.printStackTrace();
            }
            return new HardCodecConfig();
        }
    }

    public interface ExceptionHandleWay {
        int KEEP_REFRESH = 1;
        int DOWNGRADE_SOFT = 2;
    }
}
