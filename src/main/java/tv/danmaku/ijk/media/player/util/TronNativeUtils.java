/*
 * Answers requests from native player code. onNativeInvoke picks a branch by api type, reads its
 * inputs from the Bundle and writes results back into that same Bundle, returning true when the
 * request was handled. Config strings come from a layered lookup: business-specific experiment
 * keys, then business configuration keys, then player_base defaults. The device performance level
 * is worked out once from the SDK version against configurable thresholds and then cached.
 */
package tv.danmaku.ijk.media.player.util;

import android.net.Proxy;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.common.AbTestManager;
import com.valdanor.pdd_av_foundation.common.ExpConfigManager;
import com.valdanor.pdd_av_foundation.common.ExpTestReporter;
import com.valdanor.pdd_av_foundation.common.NtpTimeProvider;
import com.valdanor.pdd_av_foundation.common.ReportManager;
import com.valdanor.pdd_av_foundation.common.XlogUploadCallback;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.net.PlayerDNSProxy;
import tv.danmaku.ijk.media.player.net.PlayerNetChangeReceiver;
import tv.danmaku.ijk.media.player.net.PlayerNetManager;

public class TronNativeUtils {

    /**
     * Api type codes sent in by native callers. Each branch of onNativeInvoke shows which Bundle
     * keys that type reads and writes.
     */
    interface CommonApiType {
        int COMMON_API_GET_NET_CONFIG = 1;
        int COMMON_API_GET_AB = 2;
        int COMMON_API_IS_ENABLE_IPV6 = 3;
        int COMMON_API_REPORT_ERR = 4;
        int COMMON_API_GET_NET_TIME = 5;
        int COMMON_API_GREY_TRANSPORT = 6;
        int COMMON_API_GET_CONSUME_AUDIO_CONFIG = 8;
        int COMMON_API_GET_MODEL_CONFIG = 9;
        int COMMON_API_GET_MODEL_PERFORMANCE_LEVEL = 10;
        int COMMON_API_GET_VOLANTIS_CONFIG = 11;
        int COMMON_API_GET_EXP_CONFIG = 12;
        int COMMON_API_GET_NET_TYPE = 13;
        int COMMON_API_GET_MODEL_LEVEL = 14;
        int COMMON_API_SHOW_DEBUG_TOAST = 15;
        int COMMON_API_GET_USER_AGENT = 16;
        int COMMON_API_IS_USING_PROXY = 17;
        int COMMON_API_REPORT_SOCKET_CONN = 18;
        int COMMON_API_REPORT_SOCKET_IO = 19;
    }

    /**
     * Sent to native code as ordinal(), so the order defines the wire values UnKnown=0, Low=1,
     * Medium=2, High=3. Reordering or inserting constants changes what native code receives.
     */
    public enum ModelPerformanceLevel {
        UnKnown,
        Low,
        Medium,
        High
    }

    private static final String TAG = "TronNativeUtils";

    public static final ReentrantLock mAbTestOnceLock = new ReentrantLock();
    public static boolean setChangeReportKey = false;
    public static boolean abChangeReportKey = false;

    /**
     * Null until the first getModelPerformanceLevel call, and not guarded by any lock, so
     * concurrent first calls may each compute and store a value.
     */
    public static ModelPerformanceLevel sModelPerformanceLevel = null;

    /**
     * Four lookups in order; the first non-empty result wins. With bizId "live", subBizId "feed"
     * and key "buf", it tries the prefixed experiment "live.buf_feed", then "live.buf", then
     * configuration "live.buf_feed" and "live.buf". Null ids are concatenated as the text "null".
     */
    private static String getBizConfig(String bizId, String subBizId, String configKey) {
        String exp = "pinduoduo_Android." + bizId + "." + configKey + "_" + subBizId;
        String config = ExpConfigManager.getInstance().getExpValue(exp, "");
        if (TextUtils.isEmpty(config)) {
            exp = "pinduoduo_Android." + bizId + "." + configKey;
            config = ExpConfigManager.getInstance().getExpValue(exp, "");
        }
        if (TextUtils.isEmpty(config)) {
            exp = bizId + "." + configKey + "_" + subBizId;
            config = Configuration.getInstance().getConfiguration(exp, "");
            if (TextUtils.isEmpty(config)) {
                exp = bizId + "." + configKey;
                config = Configuration.getInstance().getConfiguration(exp, "");
            }
        }
        return config;
    }

    /**
     * Fallback lookup under player_base, trying the prefixed experiment key before the
     * configuration key.
     */
    private static String getDefaultConfig(String configKey) {
        String exp = "pinduoduo_Android.player_base." + configKey;
        String defaultConfig = ExpConfigManager.getInstance().getExpValue(exp, "");
        if (TextUtils.isEmpty(defaultConfig)) {
            exp = "player_base." + configKey;
            defaultConfig = Configuration.getInstance().getConfiguration(exp, "");
        }
        return defaultConfig;
    }

    public static String getConfig(String bizId, String subBizId, String configKey) {
        String config = getBizConfig(bizId, subBizId, configKey);
        // The default is consulted only when the business lookup gives null or an empty string.
        return TextUtils.isEmpty(config) ? getDefaultConfig(configKey) : config;
    }

    /**
     * Returns true whenever a bundle is present, even when no config was found. In that case
     * config_json is written only if the result is non-null, which may be an empty string.
     */
    private static boolean setConfigForBundle(int apiType, Bundle bundle, String tag) {
        if (bundle != null) {
            String bizId = bundle.getString("biz_id");
            String subBizId = bundle.getString("sub_biz_id");
            String configKey = bundle.getString("func_name");
            if (apiType == CommonApiType.COMMON_API_GET_NET_CONFIG) {
                // Net config is looked up per network type. For example, func_name "buf" on a
                // network whose type name is "wifi" becomes the key "buf_wifi".
                configKey = configKey + "_" + PlayerNetChangeReceiver.getInstance().getNetTypeName();
            }
            Logger.info(TAG, tag + " " + bizId + " " + subBizId + " func " + configKey);
            String config = getConfig(bizId, subBizId, configKey);
            if (config != null) {
                bundle.putString("config_json", config);
            }
            return true;
        }
        return false;
    }

    /**
     * Branches that need input data return false for a null bundle by falling through to the end.
     * The net-type, model-level, debug-toast, user-agent, proxy and socket-report branches return
     * true even when the bundle is null.
     */
    private static boolean onNativeInvoke(int apiType, Bundle bundle) {
        if (apiType == CommonApiType.COMMON_API_GET_NET_CONFIG) {
            if (setConfigForBundle(apiType, bundle, "getNetConfig")) {
                return true;
            }
        } else if (apiType == CommonApiType.COMMON_API_GET_CONSUME_AUDIO_CONFIG) {
            if (setConfigForBundle(apiType, bundle, "getConsumeAudioConfig")) {
                return true;
            }
        } else if (apiType == CommonApiType.COMMON_API_GET_MODEL_CONFIG) {
            if (setConfigForBundle(apiType, bundle, "getModelConfig")) {
                return true;
            }
        } else if (apiType == CommonApiType.COMMON_API_GET_AB) {
            if (bundle != null) {
                String key = bundle.getString("ab_key");
                // Native callers pass flags as ints; any positive value means true, and a missing
                // key means false.
                boolean val = bundle.getInt("default_val", 0) > 0;
                boolean isExp = bundle.getInt("is_exp", 0) > 0;
                boolean isProcessSame = bundle.getInt("is_proc_same", 0) > 0;
                boolean ab = false;
                // is_proc_same takes precedence over is_exp, so a bundle with both set to 1 uses
                // the cached per-process value. With neither set, flow control decides.
                if (isProcessSame)
                    ab = InnerPlayerGreyUtil.isABWithMemCache(key, val);
                else if (isExp)
                    ab = InnerPlayerGreyUtil.isAB(key, val);
                else
                    ab = AbTestManager.getInstance().isFlowControl(key, val);

                bundle.putInt("ab_val", ab ? 1 : 0);
                return true;
            }
        } else if (apiType == CommonApiType.COMMON_API_IS_ENABLE_IPV6) {
            if (bundle != null) {
                int enableIpv6 = PlayerDNSProxy.isEnableIPV6() ? 1 : 0;
                bundle.putInt("enable_ipv6", enableIpv6);
                return true;
            }
        } else if (apiType == CommonApiType.COMMON_API_REPORT_ERR) {
            if (bundle != null) {
                int errorCode = bundle.getInt("err_code", 0);
                // A zero or absent error code is ignored but still reported as handled.
                if (errorCode != 0) {
                    PlayerNetManager.getInstance().handleError(errorCode);
                }
                return true;
            }
        } else if (apiType == CommonApiType.COMMON_API_GET_NET_TIME) {
            if (bundle != null) {
                long ntpTime = NtpTimeProvider.getInstance().getNtpTime();
                bundle.putLong("ntpTime", ntpTime);
                return true;
            }
        } else if (apiType == CommonApiType.COMMON_API_GREY_TRANSPORT) {
            if (bundle != null) {
                // Both thresholds are passed to the parser with a fallback of 10000 and 20000
                // respectively.
                String checkTimeWhenError = Configuration.getInstance().getConfiguration("live.abnormal_checktime_when_error", "10000");
                int ErrorThreshold = NumberUtils2.parseInt(checkTimeWhenError, 10000);
                String checkTimeWhenComplete = Configuration.getInstance().getConfiguration("live.abnormal_checktime_when_complete", "20000");
                int CompleteThreshold = NumberUtils2.parseInt(checkTimeWhenComplete, 20000);
                bundle.putInt("CompleteThreshold", CompleteThreshold);
                bundle.putInt("ErrorThreshold", ErrorThreshold);
                return true;
            }
        } else if (apiType == CommonApiType.COMMON_API_GET_MODEL_PERFORMANCE_LEVEL) {
            if (bundle != null) {
                // Triggers the one-time level computation if it has not run yet.
                bundle.putInt("model_performance_level", getModelPerformanceLevel().ordinal());
                return true;
            }
        } else if (apiType == CommonApiType.COMMON_API_GET_VOLANTIS_CONFIG) {
            if (bundle != null) {
                // The key is always prefixed with "player_base.", so a missing configExpKey looks
                // up "player_base.null".
                String configExpKey = "player_base." + bundle.getString("configExpKey");
                String config = Configuration.getInstance().getConfiguration(configExpKey, "");
                if (config != null) {
                    bundle.putString("config_json", config);
                }
                return true;
            }
        } else if (apiType == CommonApiType.COMMON_API_GET_EXP_CONFIG) {
            if (bundle != null) {
                String configExpKey = bundle.getString("configExpKey");
                String config = ExpConfigManager.getInstance().getExpValue(configExpKey, "");
                if (config != null) {
                    bundle.putString("config_json", config);
                }
                return true;
            }
        } else if (apiType == CommonApiType.COMMON_API_GET_NET_TYPE) {
            if (bundle != null) {
                // Same "type" key as the model-level branch below, but here it carries the network
                // type.
                bundle.putInt("type", PlayerNetChangeReceiver.getInstance().getNetType());
            }
            return true;
        } else if (apiType == CommonApiType.COMMON_API_GET_MODEL_LEVEL) {
            if (bundle != null) {
                bundle.putInt("type", getModelPerformanceLevel().ordinal());
            }
            return true;
        } else if (apiType == CommonApiType.COMMON_API_SHOW_DEBUG_TOAST) {
            // The toast appears only in debug mode, yet the request counts as handled either way.
            if (XlogUploadCallback.getInstance().isDebugMode()) {
                ExpTestReporter.getInstance().showToast("EXPTEST");
            }
            return true;
        } else if (apiType == CommonApiType.COMMON_API_GET_USER_AGENT) {
            if (bundle != null) {
                bundle.putString("ua", PlayerNetManager.getInstance().getUserAgent());
            }
            return true;
        } else if (apiType == CommonApiType.COMMON_API_IS_USING_PROXY) {
            if (bundle != null) {
                // A proxy counts only when a default host exists and the port is positive; a host
                // with port 0 or -1 reports 0.
                int isUseProxy = Proxy.getDefaultHost() != null && Proxy.getDefaultPort() > 0 ? 1 : 0;
                bundle.putInt("use_proxy", isUseProxy);
            }
            return true;
        } else if (apiType == CommonApiType.COMMON_API_REPORT_SOCKET_CONN) {
            if (bundle != null) {
                // The "url" entry is forwarded as the stats string for the socket-connect report.
                String stats = bundle.getString("url");
                ReportManager.getInstance().reportSocketConnect(stats);
                Logger.info(TAG, "COMMON_API_REPORT_SOCKET_CONN " + bundle);
            }
            return true;
        } else if (apiType == CommonApiType.COMMON_API_REPORT_SOCKET_IO) {
            if (bundle != null) {
                ReportManager.getInstance().reportSocketIo(bundle);
                Logger.info(TAG, "COMMON_API_REPORT_SOCKET_IO " + bundle);
            }
            return true;
        }
        return false;
    }

    /**
     * The thresholds default to API levels P and Q. With these defaults, SDK 28 gives Low, 29
     * gives Medium and 30 gives High. Config
     * {"model_low_level_base":26,"model_medium_level_base":28} makes SDK 29 High.
     */
    public static ModelPerformanceLevel getModelPerformanceLevel() {
        if (sModelPerformanceLevel == null) {
            // Stays UnKnown only if no branch below matches.
            ModelPerformanceLevel level = ModelPerformanceLevel.UnKnown;
            int modelLowLevel = Build.VERSION_CODES.P;
            int modelMediumLevel = Build.VERSION_CODES.Q;
            String divisionModelLevelStr = getConfig(null, null, "division_model_level_param");
            // An empty config string makes the JSONObject constructor throw JSONException, so both
            // thresholds keep the P and Q defaults.
            if (divisionModelLevelStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(divisionModelLevelStr);
                    modelLowLevel = jsonObject.optInt("model_low_level_base", Build.VERSION_CODES.P);
                    modelMediumLevel = jsonObject.optInt("model_medium_level_base", Build.VERSION_CODES.Q);
                    // An inverted pair, such as low 30 and medium 28, is thrown away as a whole
                    // rather than partly kept.
                    if (modelLowLevel > modelMediumLevel) {
                        modelLowLevel = Build.VERSION_CODES.P;
                        modelMediumLevel = Build.VERSION_CODES.Q;
                    }
                } catch (JSONException e) {
                    // keep the default levels
                }
            }
            int SDK_INT = Build.VERSION.SDK_INT;
            if (SDK_INT <= modelLowLevel) {
                level = ModelPerformanceLevel.Low;
            } else if (SDK_INT > modelLowLevel && SDK_INT <= modelMediumLevel) {
                level = ModelPerformanceLevel.Medium;
            } else if (SDK_INT > modelMediumLevel) {
                level = ModelPerformanceLevel.High;
            }
            // Cached for the life of the process; later config changes do not alter the level.
            sModelPerformanceLevel = level;
            Logger.info(TAG, "performanceLevel low is " + modelLowLevel + " medium is " + modelMediumLevel);
        }
        return sModelPerformanceLevel;
    }
}
