/*
 * Answers requests identified by integer tags from CommonApiType; each request carries its
 * arguments in a Bundle and receives its results in the same Bundle. Also resolves layered config
 * strings for a business, a sub-business and a function name. getConfig first tries getBizConfig,
 * which goes from the most specific experiment key to broader ones and then to the extra config,
 * and falls back to getDefaultConfig's shared player base keys. getModelPerformanceLevel derives a
 * device tier from the Android SDK level against configurable thresholds and stores it in a static
 * field after the first call. isSizeInConfig checks a width and height against a configured list
 * of sizes.
 */
package com.media.tronplayer.util;

import android.net.Proxy;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.media.tronplayer.net.PlayerDNSProxy;
import com.media.tronplayer.net.PlayerNetManager;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.JSONFormatUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.LogShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.TimeStampShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.TrackerToolShell;
import com.valdanor.pinduoduo.arch.quickcall.freeflow.FreeFlowManager;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class TronNativeUtils {
    private static final String TAG = "TronNativeUtils";
    /**
     * Declaration order is part of the contract, because ordinal() is written into bundles:
     * UnKnown is 0, Low 1, Medium 2 and High 3.
     */
    public static enum ModelPerformanceLevel {
        UnKnown, Low, Medium, High
    }

    /**
     * sub_biz_id、func_name
     * 前缀pinduoduo_Android.+bizId
     *
     */
    private static String getBizConfig(String bizId, String subBizId, String funcName) {
        // The first non-empty result wins, in this order: prefixed key with the sub-business
        // suffix, prefixed key without it, extra config with the unprefixed key plus suffix, then
        // without it. Example: bizId "live", subBizId "feed" and funcName "buf" try
        // prefix.live.buf_feed, prefix.live.buf, live.buf_feed and live.buf. Null arguments are
        // concatenated as the text "null".
        String expKey = "pinduoduo_Android." + bizId + "." + funcName + "_" + subBizId;
        String config = ExpConfigShell.getInstance().getConfig(expKey, "");
        if (TextUtils.isEmpty(config)) {
            // subBizId取不到，取大业务
            expKey = "pinduoduo_Android." + bizId + "." + funcName;
            config = ExpConfigShell.getInstance().getConfig(expKey, "");
        }
        if (TextUtils.isEmpty(config)) {
            // 读取extra配置
            expKey = bizId + "." + funcName + "_" + subBizId;
            config = ExpConfigShell.getInstance().getExtraConfig(expKey, "");
            if (TextUtils.isEmpty(config)) {
                // subBizId取不到，取大业务
                expKey = bizId + "." + funcName;
                config = ExpConfigShell.getInstance().getExtraConfig(expKey, "");
            }
        }
        // May be empty when no layer matched; getConfig then applies the player base fallback.
        return config;
    }

    public static String getConfig(String bizId, String subBizId, String funcName) {
        String config = getBizConfig(bizId, subBizId, funcName);
        // Falls back on both null and empty strings, so a business value set to an empty string
        // still yields the player base value.
        if (TextUtils.isEmpty(config)) {
            // player_base默认取
            config = getDefaultConfig(funcName);
        }
        return config;
    }

    /**
     * player_base默认
     */
    private static String getDefaultConfig(String funcName) {
        // String.valueOf turns a null funcName into the text "null" instead of throwing inside
        // concat. The experiment config is tried first, then the extra config under the unprefixed
        // key.
        String config = ExpConfigShell.getInstance().getConfig("pinduoduo_Android.player_base.".concat(String.valueOf(funcName)), "");
        if (TextUtils.isEmpty(config)) {
            return ExpConfigShell.getInstance().getExtraConfig("player_base.".concat(String.valueOf(funcName)), "");
        }
        return config;
    }

    /**
     * Computed on the first call and then served from sModelPerformanceLevel; setting that public
     * field back to null forces a recompute.
     */
    public static ModelPerformanceLevel getModelPerformanceLevel() {
        if (sModelPerformanceLevel == null) {
            ModelPerformanceLevel level = ModelPerformanceLevel.UnKnown;
            // Default thresholds, kept when the config is absent, unparseable or out of order.
            int modelLowLevelBase = 28;
            int modelMediumLevelBase = 29;
            String playerBaseParam = getConfig(null, null , "division_model_level_param");
            // An empty string passes this check but makes the JSONObject constructor throw. The
            // catch below absorbs that and the defaults stay.
            if (playerBaseParam != null) {
                try {
                    JSONObject jsonObject = new JSONObject(playerBaseParam);
                    // optInt keeps the default for a missing or non-numeric field, so a partial
                    // JSON changes only the thresholds it names.
                    modelLowLevelBase = jsonObject.optInt("model_low_level_base", 28);
                    modelMediumLevelBase = jsonObject.optInt("model_medium_level_base", 29);
                    // Out-of-order thresholds are dropped as a pair, which keeps the tiers
                    // contiguous. Equal thresholds are allowed and simply leave no Medium tier.
                    if (modelLowLevelBase > modelMediumLevelBase) {
                        modelLowLevelBase = 28;
                        modelMediumLevelBase = 29;
                    }
                } catch (JSONException e) {
                    // 解析失败时使用默认值
                }
            }
            // With the defaults 28 and 29: SDK 28 or lower is Low, 29 is Medium, and 30 or higher
            // is High. Because low never exceeds medium here, one branch always matches and
            // UnKnown is never stored.
            if (Build.VERSION.SDK_INT <= modelLowLevelBase) {
                level = ModelPerformanceLevel.Low;
            } else if (Build.VERSION.SDK_INT > modelLowLevelBase && Build.VERSION.SDK_INT <= modelMediumLevelBase) {
                level = ModelPerformanceLevel.Medium;
            } else if (Build.VERSION.SDK_INT > modelMediumLevelBase) {
                level = ModelPerformanceLevel.High;
            }
            sModelPerformanceLevel = level;
            // Logged only on the call that computes the level.
            LogShell.getInstance().info(TAG, "performanceLevel low is " + modelLowLevelBase + " medium is " + modelMediumLevelBase);
        }
        return sModelPerformanceLevel;
    }


    /**
     * Returns true when the tag was handled. Some branches (REVIVE, size check, MA build, IPv6
     * stack) fill the bundle but still fall through to false.
     */
    private static boolean onNativeInvoke(int tag, Bundle bundleWrapper) {
        // The three config tags share setConfigForBundle. A null bundle makes it return false, and
        // control reaches the final return.
        if (tag == CommonApiType.COMMON_API_GET_NET_CONFIG) {
            if (setConfigForBundle(tag, bundleWrapper, "getNetConfig")) return true;
        } else if (tag == CommonApiType.COMMON_API_GET_CONSUME_AUDIO_CONFIG) {
            if (setConfigForBundle(tag, bundleWrapper, "getConsumeAudioConfig")) return true;
        } else if (tag == CommonApiType.COMMON_API_GET_MODEL_CONFIG) {
            if (setConfigForBundle(tag, bundleWrapper, "getModelConfig")) return true;
        } else if (tag == CommonApiType.COMMON_API_GET_AB) {
            if (bundleWrapper != null) {
                String abKey = bundleWrapper.getString("ab_key");
                // Flags arrive as ints: any positive value means true, and zero or negative means
                // false.
                boolean defaultValue = bundleWrapper.getInt("default_val", 0) > 0;
                boolean isExp = bundleWrapper.getInt("is_exp", 0) > 0;
                // 2.是否同一进程
                boolean isSameProcess = bundleWrapper.getInt("is_proc_same", 0) > 0;
                // 3.获取ab值
                boolean ab;
                // Same-process callers go through the memory cache, so their answer is fixed after
                // the first read. Other callers read fresh each time, from the experiment config
                // when is_exp is set and from the boolean config source otherwise.
                if (isSameProcess) {
                    ab = InnerPlayerGreyUtil.isABWithMemCache(abKey, defaultValue);
                } else {
                    if (isExp) {
                        ab = InnerPlayerGreyUtil.isAB(abKey, defaultValue);
                    } else {
                        ab = BoolConfigShell.getInstance().getBoolean(abKey, defaultValue);
                    }
                }
                // Returned as 1 or 0 under ab_val.
                bundleWrapper.putInt("ab_val", ab ? 1 : 0);
                return true;
            }
        } else if (tag == CommonApiType.COMMON_API_REPORT_ERR) {
            if (bundleWrapper != null) {
                int errCode = bundleWrapper.getInt("err_code", 0);
                int specCase = bundleWrapper.getInt("spec_case", 0);
                // An err_code of 0 reports nothing, yet the tag still counts as handled. A
                // non-zero spec_case selects the special-case handler, and the domain is passed
                // only when extra_info is non-empty.
                if (errCode != 0) {
                    if (specCase != 0) {
                        String extraDomain = bundleWrapper.getString("extra_info");
                        if (!TextUtils.isEmpty(extraDomain)) {
                            PlayerNetManager.getInstance().handleErrWithSpecCase(errCode, specCase, extraDomain);
                        } else {
                            PlayerNetManager.getInstance().handleErrWithSpecCase(errCode, specCase);
                        }
                    } else {
                        PlayerNetManager.getInstance().handleError(errCode);
                    }
                }
                return true;
            }
        } else if (tag == CommonApiType.COMMON_API_REVIVE) {
            if (bundleWrapper != null) {
                int type = bundleWrapper.getInt("type", 0);
                // Only type 0 lowers the IPv6 error count; other types do nothing.
                if (type == 0) {
                    PlayerNetManager.getInstance().decIPV6ErrCnt();
                }
            }
        } else if (tag == CommonApiType.COMMON_API_GET_NET_TIME) {
            if (bundleWrapper != null) {
                // The value comes from the shared time source, not the device clock.
                bundleWrapper.putLong("ntpTime", TimeStampShell.getInstance().getTimestamp());
                return true;
            }
        } else if (tag == CommonApiType.COMMON_API_GREY_TRANSPORT) {
            if (bundleWrapper != null) {
                // Both thresholds are read from extra config strings. The config default and the
                // numeric fallback match each other: 10000 for errors and 20000 for completion.
                int abnormalCheckTimeWhenError = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().
                                getExtraConfig("live.abnormal_checktime_when_error", "10000"),
                        10 * 1000);
                int abnormalCheckTimeWhenComplete = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().
                                getExtraConfig("live.abnormal_checktime_when_complete", "20000"),
                        20 * 1000);
                bundleWrapper.putInt("ErrorThreshold", abnormalCheckTimeWhenError);
                bundleWrapper.putInt("CompleteThreshold", abnormalCheckTimeWhenComplete);
                return true;
            }
        } else if (tag == CommonApiType.COMMON_API_GET_MODEL_PERFORMANCE_LEVEL) {
            if (bundleWrapper != null) {
                // Sends the enum ordinal, 0 to 3, so the receiver depends on the declaration order
                // of ModelPerformanceLevel.
                bundleWrapper.putInt("model_performance_level", getModelPerformanceLevel().ordinal());
                return true;
            }
        } else if (tag == CommonApiType.COMMON_API_GET_VOLANTIS_CONFIG) {
            if (bundleWrapper != null) {
                // The bundle's key is appended to the player base prefix and read from the extra
                // config. If the bundle has no configExpKey, getString returns null and the key
                // ends in "null".
                String configExpKey = "player_base." + bundleWrapper.getString("configExpKey");
                String json = ExpConfigShell.getInstance().getExtraConfig(configExpKey, "");
                // config_json is written only for a non-null result; the tag counts as handled
                // either way.
                if (json != null) {
                    bundleWrapper.putString("config_json", json);
                }
                return true;
            }
        } else if (tag == CommonApiType.COMMON_API_GET_EXP_CONFIG) {
            if (bundleWrapper != null) {
                // Unlike the previous tag, the key is used as given, without a prefix, and read
                // from the experiment config.
                String configExpKey = bundleWrapper.getString("configExpKey");
                String json = ExpConfigShell.getInstance().getConfig(configExpKey, "");
                if (json != null) {
                    bundleWrapper.putString("config_json", json);
                }
                return true;
            }
        } else if (tag == CommonApiType.COMMON_API_GET_NET_TYPE) {
            // This tag and most of the ones after it return true even for a null bundle. The tags
            // above return true only when a bundle was given.
            if (bundleWrapper != null) {
                bundleWrapper.putInt("type", PlayerNetManager.getInstance().getNetType());
            }
            return true;
        } else if (tag == CommonApiType.COMMON_API_GET_MODEL_LEVEL) {
            if (bundleWrapper != null) {
                // Same ordinal as the performance-level tag, but stored under the key type.
                bundleWrapper.putInt("type", getModelPerformanceLevel().ordinal());
            }
            return true;
        } else if (tag == CommonApiType.COMMON_API_SHOW_DEBUG_TOAST) {
            // The mode is set only when the feature switch reports support and content is
            // non-empty.
            if (FeatureSwitchShell.getInstance().isSupported()) {
                String content = bundleWrapper.getString("content");
                if (!TextUtils.isEmpty(content)) {
                    AVCommonShell.getInstance().setMode(content);
                }
            }
            return true;
        } else if (tag == CommonApiType.COMMON_API_GET_USER_AGENT) {
            if (bundleWrapper != null) {
                String userAgent = PlayerNetManager.getInstance().getUserAgent();
                bundleWrapper.putString("ua", userAgent);
            }
            return true;
        } else if (tag == CommonApiType.COMMON_API_IS_USING_PROXY) {
            if (bundleWrapper != null) {
                // Counts as proxied only when the system default proxy has a host and a positive
                // port.
                boolean useProxy = Proxy.getDefaultHost() != null && Proxy.getDefaultPort() > 0;
                bundleWrapper.putInt("use_proxy", useProxy ? 1 : 0);
            }
            return true;
        } else if (tag == CommonApiType.COMMON_API_REPORT_SOCKET_CONN) {
            if (bundleWrapper != null) {
                String url = bundleWrapper.getString("url");
                TrackerToolShell.getInstance().reportMessage(url);
                LogShell.getInstance().info(TAG, "COMMON_API_REPORT_SOCKET_CONN " + bundleWrapper);
            }
            return true;
        } else if (tag == CommonApiType.COMMON_API_REPORT_SOCKET_IO) {
            if (bundleWrapper != null) {
                TrackerToolShell.getInstance().reportBundle(bundleWrapper);
                LogShell.getInstance().info(TAG, "COMMON_API_REPORT_SOCKET_IO " + bundleWrapper);
            }
            return true;
        } else if (tag == CommonApiType.COMMON_API_CDN_SPEED_LIMIT_INFO) {
            // The bundle, possibly null, is passed straight to PlayerDNSProxy.
            PlayerDNSProxy.getSpeedLimitInfo(bundleWrapper);
            return true;
        } else if (tag == CommonApiType.COMMON_API_SYSTEMCLOCK_ELAPSEDREALTIME) {
            if (bundleWrapper != null) {
                // elapsedRealtime counts milliseconds since boot, including deep sleep, so
                // wall-clock changes do not affect it.
                bundleWrapper.putLong("systemclock_elapsedrealtime", SystemClock.elapsedRealtime());
            }
            return true;
        } else if (tag == CommonApiType.COMMON_API_DISK_SAVE) {
            if (bundleWrapper != null) {
                String key = bundleWrapper.getString("key");
                String val = bundleWrapper.getString("val");
                // Stores the pair through AVCommonShell; the DISK_GET tag reads it back by the
                // same key.
                AVCommonShell.getInstance().putConfig(key, val);
            }
            return true;
        } else if (tag == CommonApiType.COMMON_API_DISK_GET) {
            if (bundleWrapper != null) {
                String key = bundleWrapper.getString("key");
                // Writes under val whatever the store holds for key, with an empty string as the
                // default.
                bundleWrapper.putString("val", AVCommonShell.getInstance().getConfig(key, ""));
            }
            return true;
        } else if (tag == CommonApiType.COMMON_API_CAN_ENABLE_SR) {
            if (bundleWrapper != null) {
                String bizId = bundleWrapper.getString("biz_id");
                // Both the global enable and the per-business SR experiment must be on. The
                // experiment part is cached per biz_id, so it is fixed after the first read.
                boolean canEnableSr = AVCommonShell.getInstance().isEnabled() && InnerPlayerGreyUtil.bizEnableVideoSr(bizId);
                bundleWrapper.putInt("can_enable_sr", canEnableSr ? 1 : 0);
                return true;
            }
        } else if (tag == CommonApiType.COMMON_API_IS_SIZE_IN_CONFIG) {
            if (bundleWrapper != null) {
                String configExpKey = bundleWrapper.getString("configExpKey");
                final int width = bundleWrapper.getInt("width");
                final int height = bundleWrapper.getInt("height");
                // Returned as 1 or 0 under is_in_config.
                bundleWrapper.putInt("is_in_config", isSizeInConfig(configExpKey, width, height) ? 1 : 0);
            }
        } else if (tag == CommonApiType.COMMON_API_IS_MA_BUILD) {
            if (bundleWrapper != null) {
                int ma = FeatureSwitchShell.getInstance().isReady() ? 1 : 0;
                LogShell.getInstance().info(TAG, "isMA " + ma);
                int mi = 0;
                if (ma > 0) {
                    mi = RomOsUtil.isMiui() ? 1 : 0;
                    LogShell.getInstance().info(TAG, "isMI " + mi);
                }
                // The value written is mi, so is_ma is 1 only when the feature switch is ready and
                // the ROM check returns true; otherwise it is 0.
                bundleWrapper.putInt("is_ma", mi);
            }
        } else if (tag == CommonApiType.COMMON_API_IS_SUPPORT_IPV6_STACK) {
            if (bundleWrapper != null) {
                int ipv6 = PlayerNetManager.getInstance().supportIPV6Stack() ? 1 : 0;
                // Written as 1 or 0.
                bundleWrapper.putInt("is_support_ipv6_stack", ipv6);
            }
        } else if (tag == CommonApiType.COMMON_API_GET_FREE_FLOW_TYPE) {
            if (bundleWrapper != null) {
                // Stores the numeric value of the current free-flow status under type.
                bundleWrapper.putInt("type", FreeFlowManager.getInstance().getStatus().getValue());
            }
            return true;
        }
        // Tags with no matching branch, and branches that did not return, end here.
        return false;
    }

    /**
     * 设置bundleWrapper中的config_json
     */
    private static boolean setConfigForBundle(int tag, Bundle bundleWrapper, String fromClass) {
        // Only a null bundle yields false; with a bundle the tag counts as handled even if no
        // config was found.
        if (bundleWrapper != null) {
            // 1. 获取三个业务参数
            String bizId = bundleWrapper.getString("biz_id");
            String subBizId = bundleWrapper.getString("sub_biz_id");
            String funcName = bundleWrapper.getString("func_name");
            // Net config is split by network: funcName "buf" becomes "buf_" plus the current
            // network type name. That name is used at every layer of getConfig, including the
            // player base default.
            if (tag == CommonApiType.COMMON_API_GET_NET_CONFIG) {
                funcName = funcName + "_" + PlayerNetManager.getInstance().getNetTypeName();
            }

            LogShell.getInstance().info(TAG, "" + fromClass + " " + bizId + " "+ subBizId +  " func " + funcName);
            // 2. 获取配置串
            String config = getConfig(bizId, subBizId, funcName);
            // config_json is left unset when the lookup returns null.
            if (config != null) {
                bundleWrapper.putString("config_json", config);
            }
            return true;
        }
        return false;
    }

    /**
     * Tag numbers matched in onNativeInvoke. Changing a value changes which branch a caller's tag
     * reaches. As interface fields they are implicitly public, static and final.
     */
    interface CommonApiType {
        public static final int COMMON_API_GET_NET_CONFIG = 1;
        public static final int COMMON_API_GET_AB = 2;
        public static final int COMMON_API_IS_ENABLE_IPV6 = 3;
        public static final int COMMON_API_REPORT_ERR = 4;
        public static final int COMMON_API_GET_NET_TIME = 5;
        public static final int COMMON_API_GREY_TRANSPORT = 6;
        public static final int COMMON_API_GET_CONSUME_AUDIO_CONFIG = 8;
        public static final int COMMON_API_GET_MODEL_CONFIG = 9;
        public static final int COMMON_API_GET_MODEL_PERFORMANCE_LEVEL = 10;
        public static final int COMMON_API_GET_VOLANTIS_CONFIG = 11;
        public static final int COMMON_API_GET_EXP_CONFIG = 12;
        public static final int COMMON_API_GET_NET_TYPE = 13;
        public static final int COMMON_API_GET_MODEL_LEVEL = 14;
        public static final int COMMON_API_SHOW_DEBUG_TOAST = 15;
        public static final int COMMON_API_GET_USER_AGENT = 16;
        public static final int COMMON_API_IS_USING_PROXY = 17;
        public static final int COMMON_API_REPORT_SOCKET_CONN = 18;
        public static final int COMMON_API_REPORT_SOCKET_IO = 19;
        public static final int COMMON_API_CDN_SPEED_LIMIT_INFO = 20;
        public static final int COMMON_API_SYSTEMCLOCK_ELAPSEDREALTIME = 21;
        public static final int COMMON_API_REVIVE = 22;
        public static final int COMMON_API_DISK_SAVE = 23;
        public static final int COMMON_API_DISK_GET = 24;
        public static final int COMMON_API_CAN_ENABLE_SR = 25;
        public static final int COMMON_API_IS_SIZE_IN_CONFIG = 26;
        public static final int COMMON_API_IS_MA_BUILD = 27;
        public static final int COMMON_API_IS_SUPPORT_IPV6_STACK = 28;
        public static final int COMMON_API_GET_FREE_FLOW_TYPE = 29;
    }

    /**
     * Cache for getModelPerformanceLevel; null means the level has not been computed yet.
     */
    public static ModelPerformanceLevel sModelPerformanceLevel = null;


    public static final ReentrantLock mAbTestOnceLock = new ReentrantLock();
    public static boolean setChangeReportKey = false;
    public static boolean abChangeReportKey = false;

    /**
     * 检查 图片宽高list，判断config是否包含宽高数组
     */
    public static boolean isSizeInConfig(String configExpKey, int width, int height) {
        // True only when width and height are both positive and exactly match an entry.
        // Orientation counts, so 540x960 and 960x540 are different entries.
        boolean isInConfig = false;
        if (width > 0 && height > 0) {
            // 获取config
            String defaultConfig = "{\n" +
                    "\t\"size_list\":[\n" +
                    "\t\t\"540x960\"\n" +
                    "\t]\n" +
                    "}";
            // 大小识别灰度
            if (InnerPlayerGreyUtil.isABWithMemCache("ab_enable_video_sr_reshape_665", false)) {
                // 上下分辨率视频都走SR
                defaultConfig = "{\n" +
                        "\t\"size_list\":[\n" +
                        "\t\t\"540x960\",\"960x540\"\n" +
                        "\t]\n" +
                        "}";
            }

            // The built-in list, one size or both orientations depending on the reshape
            // experiment, is passed as the default for configExpKey.
            String config = ExpConfigShell.getInstance().getConfig(configExpKey, defaultConfig);
            //解析json
            try {
                JSONObject json = new JSONObject(config);
                // optString gives the array back as its JSON text, which listFromJson then parses
                // into strings. A missing field gives an empty string.
                String sizeList = json.optString("size_list");
                // json字符串里拿出宽高数组
                List<String> sizeArray = JSONFormatUtilsShell.getInstance().listFromJson(sizeList, String.class);
                // 遍历配置的宽高数组，寻找匹配的宽高
                for (String s : sizeArray) {
                    // 分辨率通过x连接的
                    if (s.contains("x")) {
                        // Example: "540x960" splits into "540" and "960" and matches width 540 and
                        // height 960. Entries such as "1x2x3" or "540x" do not give exactly two
                        // parts and are skipped, as are parts that do not yield positive numbers.
                        String[] sizeNum = s.split("x");
                        if (sizeNum.length == 2) {
                            int widthConfig = NumberUtilsShell.getInstance().getInt(sizeNum[0], -1);
                            int heightConfig = NumberUtilsShell.getInstance().getInt(sizeNum[1], -1);
                            if (widthConfig > 0 && heightConfig > 0) {
                                if (widthConfig == width && heightConfig == height) {
                                    isInConfig = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable r) {
                // Any exception while parsing or iterating is logged here. The result stays false
                // unless a match was found before the exception.
                LogShell.getInstance().error(TAG, "isSizeInConfig Error: " + Log.getStackTraceString(r));
            }
            // Logged on every call with a positive size, whether or not it matched.
            LogShell.getInstance().info(TAG,
                    "isSizeInConfig width:" + width +
                    " height:" + height + " isInConfig:" + isInConfig + " config:" + configExpKey);
        }
        return isInConfig;
    }
}
