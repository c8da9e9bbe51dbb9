/*
 * Translates native player callback codes into the kit's event codes. mapEvent takes a what code,
 * an int extra and an optional object, and returns a Pair of the mapped code and a Bundle that
 * carries the extra, and sometimes the object, under case-specific keys; codes with no payload get
 * a null Bundle. Codes it does not handle return null instead of a Pair, so callers must check for
 * it. onEvent is the instance callback for implementers, and createResult only wraps the two
 * values.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;
import android.util.Pair;

import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

/**
 * 事件映射接口
 * 提供事件映射功能
 */
public interface EventMapper {
    /**
     * 事件回调
     * @param what 事件类型
     * @param message 消息内容
     */
    void onEvent(int what, Bundle message);

    /**
     * 映射事件
     * @param what 事件类型
     * @param extra 附加信息
     * @param obj 附加对象
     * @return 映射结果
     */
    static Pair<Integer, Bundle> mapEvent(int what, int extra, Object obj) {
        Bundle bundle = null;
        switch (what) {
            // Lifecycle return codes store extra as an int under a key for that operation; for
            // example what -2010 with extra 0 gives (-99083, {int_seek_to_ret: 0}).
            case -2012:
                bundle = new Bundle();
                bundle.putInt("int_release_ret", extra);
                return createResult(-99085, bundle);
            case -2011:
                bundle = new Bundle();
                bundle.putInt("int_release_ret", extra);
                return createResult(-99084, bundle);
            case -2010:
                bundle = new Bundle();
                bundle.putInt("int_seek_to_ret", extra);
                return createResult(-99083, bundle);
            case -2009:
                bundle = new Bundle();
                bundle.putInt("int_pause_ret", extra);
                return createResult(-99081, bundle);
            case -2008:
                bundle = new Bundle();
                bundle.putInt("int_stop_ret", extra);
                return createResult(-99082, bundle);
            case -2007:
                bundle = new Bundle();
                bundle.putInt("int_start_ret", extra);
                return createResult(-99080, bundle);
            case -2006:
                bundle = new Bundle();
                bundle.putInt("int_prepare_ret", extra);
                return createResult(-99079, bundle);
            // This and the other cases without a payload return a Pair whose Bundle is null.
            case -2005:
                return createResult(-99055, null);
            case -2004:
                return createResult(-99054, null);
            case 3: {
                bundle = new Bundle();
                try {
                    // The cast needs obj to be a Long: a null obj stores 0, and any other type
                    // throws inside the try, is logged, and leaves this key out, while the event
                    // is still mapped to -99015.
                    bundle.putLong("long_video_render_start_real_time", obj == null ? 0 : (long) obj);
                } catch (Exception e) {
                    PlayerLogger.e("OnPlayerEventListener", "", "case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {\n LongToBundle failed");
                }
            }
            return createResult(-99015, bundle);
            case 4:
                return createResult(-99072, null);
            case 5:
                bundle = new Bundle();
                bundle.putInt("int_data", extra);
                return createResult(-99074, bundle);
            // For example what 701 with extra 2 gives (-99010, {buffer_type: 2}).
            case 701:
                bundle = new Bundle();
                bundle.putInt("buffer_type", extra);
                return createResult(-99010, bundle);
            case 702: {
                bundle = new Bundle();
                bundle.putInt("int_buffer_end_result", extra);
                // stall_end is added only when obj is a Long; otherwise the bundle carries just
                // the buffer-end result.
                if (obj instanceof Long)
                    bundle.putLong("stall_end", UnboxGuard.unboxLong((Long) obj));
            }
            return createResult(-99011, bundle);
            case 800:
                return createResult(-99025, null);
            case 801:
                return createResult(-99026, null);
            case 802:
                return createResult(-99027, null);
            case 900:
                return createResult(-99028, null);
            case 901:
                return createResult(-99029, null);
            case 902:
                return createResult(-99030, null);
            case 10001:
                // Unlike the other cases this one uses BundlePool, so the Bundle returned here is
                // one of the pooled instances whenever one of them is empty.
                bundle = BundlePool.obtain();
                bundle.putInt("int_data", extra);
                return createResult(-99020, bundle);
            case 10002:
                return createResult(-99021, null);
            case 10003:
                return createResult(-99022, null);
            case 10006:
                return createResult(-99094, null);
            case 10009:
                return createResult(-99023, null);
            case 10010:
                return createResult(-99032, null);
            // The Bundle filled here is not returned, because the break reaches the null return
            // below.
            case 10011: {
                bundle = new Bundle();
                if (obj instanceof Long)
                    bundle.putLong("seek_buffering_duration", UnboxGuard.unboxLong((Long) obj));
                bundle.putInt("seek_buffering_dst_pos", extra);
            }
            // 此事件不产生映射结果
            break;
            case 10012: {
                bundle = new Bundle();
                try {
                    // Same cast rule as for what 3: null gives 0, and a non-Long obj is logged and
                    // leaves the key out.
                    bundle.putLong("long_really_start", obj == null ? 0 : (long) obj);
                } catch (Exception e) {
                    PlayerLogger.e("OnPlayerEventListener", "", "MEDIA_INFO_VIDEO_REALLY_STARTED LongToBundle failed");
                }
            }
            return createResult(-99075, bundle);
            case 10013:
                return createResult(-99077, null);
            case 10100: {
                bundle = new Bundle();
                bundle.putInt("accurate_seek_result", extra);
                // The duration key is present only for a Long obj, while the seek result is stored
                // in every case.
                if (obj instanceof Long)
                    bundle.putLong("accurate_seek_duration", UnboxGuard.unboxLong((Long) obj));
            }
            return createResult(-99096, bundle);
            case 10200:
                return createResult(-99095, null);
            case 10500:
                return createResult(-99070, null);
            case 10600:
                return createResult(-99078, null);
            case 11101:
                return createResult(-99076, null);
            case 20004:
                return createResult(-99056, null);
        }
        // Any what not listed above, and also 10011, returns null rather than a Pair.
        return null;
    }

    /**
     * Pairs the mapped code with the bundle, which may be null.
     */
    static Pair<Integer, Bundle> createResult(int what, Bundle bundle) {
        return new Pair<>(what, bundle);
    }
}
