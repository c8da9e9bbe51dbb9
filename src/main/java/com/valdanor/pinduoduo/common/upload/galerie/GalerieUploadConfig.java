/*
 * Holds upload settings that come from remote configuration keys and experiment flags and are
 * first read when the lazily built singleton is constructed. String settings are parsed from JSON
 * into maps or a list, and numeric ones into longs, each with a built-in default string. Change
 * listeners registered in the constructor refresh some of these settings, others are read once and
 * stay fixed, and three flags are queried live on every call. Callers therefore see a change only
 * by calling a getter again.
 */
package com.valdanor.pinduoduo.common.upload.galerie;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_base.hera.util.NumberUtil2;

import java.util.List;
import java.util.Map;

public class GalerieUploadConfig {
    /**
     * This is kept as the raw JSON string and never parsed here, and no listener refreshes it, so
     * it keeps its construction-time value.
     */
    private String ipStrategyConfig;

    /**
     * The galerie_upload.split_threshold listener replaces this value, and both that listener and
     * the constructor pass 5242880 as the fallback to parseLongOrDefault.
     */
    private long splitThreshold;

    /**
     * This is read once at construction with fallback 5242880; no listener updates it, so this
     * instance does not pick up later changes to galerie_upload.split_part_size.
     */
    private long splitPartSize;

    /**
     * This is read once from galerie_upload.input_stream_read_size with fallback 1048576 and is
     * never refreshed.
     */
    private long customInputStreamReadSize;

    /**
     * Maps a domain to its IP list; the galerie_upload.replace_ip listener replaces the whole map
     * with a freshly parsed one.
     */
    private Map<String /* domain*/, List<String> /* ip list */> replaceIpMap;

    /**
     * Returns the current map object itself; a listener swaps in a new map on change, so a
     * reference the caller kept stays on the old contents.
     */
    public Map<String, List<String>> getReplaceIpMap() {
        return replaceIpMap;
    }

    public String getIpStrategyConfig() {
        return ipStrategyConfig;
    }

    public Map<String, List<String>> getExcludeExifMap() {
        return excludeExifMap;
    }

    /**
     * The default holds one key, enable_break_point, with two tag names, and the
     * galerie_upload.break_point listener refreshes it.
     */
    public Map<String, List<String>> getEnableBreakPointTagMap() {
        return enableBreakPointTagMap;
    }

    public Map<String, List<String>> getExcludeMultiPointTagMap() {
        return excludeMultiPointTagMap;
    }

    public Map<String, List<String>> getEnableAntiTokenPathMap() {
        return enableAntiTokenPathMap;
    }

    public Map<String, List<String>> getEnableAntiTokenTagMap() {
        return enableAntiTokenTagMap;
    }

    public Map<String, String> getIpv4ToIpv6DomainMap() {
        return ipv4ToIpv6DomainMap;
    }

    /**
     * This is parsed once from galerie_upload.force_upload_prefix as a bare JSON array, unlike the
     * other JSON settings, and no listener refreshes it.
     */
    public List<String> getForceUploadPrefixList() {
        return forceUploadPrefixList;
    }

    public long getSplitThreshold() {
        return splitThreshold;
    }

    public long getSplitPartSize() {
        return splitPartSize;
    }

    public long getCustomInputStreamReadSize() {
        return customInputStreamReadSize;
    }

    /**
     * This returns a cached value that the AbChangeListener for ab_enable_upload_parallel_5950
     * rereads whenever experiments change.
     */
    public boolean isAbEnableUploadParallel() {
        return abEnableUploadParallel;
    }

    public boolean isAbEnableUploadCheckExif() {
        return abEnableUploadCheckExif;
    }

    public boolean isAbEnableSupportMultiPoint() {
        return abEnableSupportMultiPoint;
    }

    public boolean isAbEnableSupportBreakPoint() {
        return abEnableSupportBreakPoint;
    }

    public boolean isAbEnablePipelineControl() {
        return abEnablePipelineControl;
    }

    /**
     * This is fixed at construction with default true, because no AbChangeListener rereads
     * ab_enable_pipeline_resplit_6500.
     */
    public boolean isAbEnablePipelineReSplit() {
        return abEnablePipelineReSplit;
    }

    /**
     * This is fixed at construction; GalerieThreadManager.executeUploadTask reads it on each call
     * to choose between its two executors.
     */
    public boolean isAbEnableSingleThreadpool() {
        return abEnableSingleThreadpool;
    }

    /**
     * This is fixed at construction with default false and is never reread.
     */
    public boolean isAbEnableCustomInputStreamModel() {
        return abEnableCustomInputStreamModel;
    }

    public boolean isAbEnableUseMogrOperation() {
        return abEnableUseMogrOperation;
    }

    /**
     * Unlike the cached flags, this and the two methods below ask AbTest on every call, so an
     * experiment change shows up at once, and true is the fallback here.
     */
    public boolean isAbEnableUploadApiPrefix() {
        return AbTest.instance().isFlowControl("ab_enable_upload_api_prefix_64500", true);
    }

    /**
     * This is queried live, with false as the fallback.
     */
    public boolean isAbEnableMediaTypeCheck() {
        return AbTest.instance().isFlowControl("ab_enable_media_type_check_64500", false);
    }

    /**
     * Whether an upload's speed limit is applied; queried live, off when the experiment has no
     * value.
     */
    public boolean isSpeedLimitEnabled() {
        return AbTest.instance().isFlowControl("ab_enable_upload_speed_limit", false);
    }

    /**
     * The default holds one key, exclude_exif, that lists EXIF tag names, and the
     * galerie_upload.exclude_exif listener replaces it.
     */
    private Map<String, List<String>> excludeExifMap;

    private Map<String, List<String>> enableBreakPointTagMap;

    private Map<String, List<String>> excludeMultiPointTagMap;

    /**
     * The default lists request paths under the key enable_anti_token_path, and the
     * galerie_upload.anti_token_path listener refreshes it.
     */
    private Map<String, List<String>> enableAntiTokenPathMap;

    private Map<String, List<String>> enableAntiTokenTagMap;

    private List<String> forceUploadPrefixList;

    /**
     * Maps a domain to an IPv6 domain as plain strings rather than lists; it is parsed from
     * galerie_upload.force_ipv6_domain and refreshed by that key's listener.
     */
    private Map<String /* domain */, String /* IPv6 domain */> ipv4ToIpv6DomainMap;

    // 是否开启上传分片并发控制
    private boolean abEnableUploadParallel;

    // 是否检查exif信息
    private boolean abEnableUploadCheckExif;

    // 是否支持多片
    private boolean abEnableSupportMultiPoint;

    // 是否支持断点续传
    private boolean abEnableSupportBreakPoint;

    // 是否处理多文件上传队列
    private boolean abEnablePipelineControl;
    // 是否使用mogr操作
    private boolean abEnableUseMogrOperation;
    // 是否开启流水线重新分片
    private boolean abEnablePipelineReSplit;
    // 是否采用单个线程池
    private boolean abEnableSingleThreadpool;
    // 是否使用自定义InputStream上传
    private boolean abEnableCustomInputStreamModel;

    /**
     * Runs once, when ConfigHolder is initialised on the first getInstance call. It reads every
     * configuration string first, then parses them, then registers listeners and reads the flags,
     * and logs the starting state last.
     */
    private GalerieUploadConfig() {
        // The second argument of each getConfiguration call is the default, and it keeps the
        // expected JSON shape: an object of string lists, an object of strings, or, for
        // force_upload_prefix, a bare array.
        String ipConfigStr = Configuration.getInstance().getConfiguration("galerie_upload.replace_ip",
                "{\"store-one.example\": [\"203.0.113.10\"], \"store-two.example\": [\"203.0.113.20\"]}");
        String exifStr = Configuration.getInstance().getConfiguration("galerie_upload.exclude_exif",
                "{\"exclude_exif\":[\"ColorSpace\",\"PixelXDimension\",\"PixelYDimension\",\"ImageWidth\",\"ImageLength\",\"Orientation\",\"LightSource\"]}");
        String breakPointStr = Configuration.getInstance().getConfiguration("galerie_upload.break_point",
                "{\"enable_break_point\": [\"talent-video-platform\",\"talent-video-platform-b\"]}");
        String multiPointStr = Configuration.getInstance().getConfiguration("galerie_upload.multi_point",
                "{\"exclude_multi_point\": []}");
        String antiTokenPathStr = Configuration.getInstance().getConfiguration("galerie_upload.anti_token_path",
                "{\"enable_anti_token_path\": [\"/api/galerie/public/signature\",\"/image/signature\",\"/file/signature\",\"/v4/store_image\",\"/v2/general_file\",\"/api/galerie/large_file/v2/upload_init\",\"/galerie/business/get_signature\"]}");
        String antiTokenTagStr = Configuration.getInstance().getConfiguration("galerie_upload.anti_token_tag",
                "{\"enable_anti_token_tag\": [\"\"]}");
        ipStrategyConfig = Configuration.getInstance().getConfiguration("galerie_upload.ip_strategy",
                "{\"ipRetryGap\": \"2\", \"ipRetryOffset\": \"1\"}");
        String forceUploadStr = Configuration.getInstance().getConfiguration("galerie_upload.force_upload_prefix",
                "[\"intl-store.example\"]");
        String domainChangeMapStr = Configuration.getInstance().getConfiguration("galerie_upload.force_ipv6_domain",
                "{\"store-one.example\": \"store-one-v6.example\", \"store-two.example\": \"store-two-v6.example\", \"gateway.example\": \"gateway-v6.example\"}");
        // The numeric settings also arrive as strings and are converted with parseLongOrDefault
        // below.
        String splitThresholdStr = Configuration.getInstance().getConfiguration("galerie_upload.split_threshold",
                "5242880");
        String splitPartSizeStr = Configuration.getInstance().getConfiguration("galerie_upload.split_part_size",
                "5242880");
        String inputStreamReadSize = Configuration.getInstance().getConfiguration("galerie_upload.input_stream_read_size",
                "1048576");

        // These calls pass the raw Map and List classes, so the assignments are unchecked and
        // nothing here verifies the element types; callers reading List<String> values rely on the
        // JSON holding string arrays.
        replaceIpMap = JSONFormatUtils.fromJson(ipConfigStr, Map.class);
        excludeExifMap = JSONFormatUtils.fromJson(exifStr, Map.class);
        enableBreakPointTagMap = JSONFormatUtils.fromJson(breakPointStr, Map.class);
        excludeMultiPointTagMap = JSONFormatUtils.fromJson(multiPointStr, Map.class);
        enableAntiTokenPathMap = JSONFormatUtils.fromJson(antiTokenPathStr, Map.class);
        enableAntiTokenTagMap = JSONFormatUtils.fromJson(antiTokenTagStr, Map.class);
        ipv4ToIpv6DomainMap = JSONFormatUtils.fromJson(domainChangeMapStr, Map.class);
        forceUploadPrefixList = JSONFormatUtils.fromJson(forceUploadStr, List.class);
        // Each literal fallback repeats the matching configuration default above, and the
        // split_threshold listener repeats it again, so change all of them together.
        splitThreshold = NumberUtil2.parseLongOrDefault(splitThresholdStr, 5242880L);
        splitPartSize = NumberUtil2.parseLongOrDefault(splitPartSizeStr, 5242880L);
        customInputStreamReadSize = NumberUtil2.parseLongOrDefault(inputStreamReadSize, 1048576L);

        // Each configuration listener acts only on its own key and ignores a null newValue, so a
        // removed value leaves the last parsed map in place, while an accepted value replaces the
        // field with a newly parsed object.
        Configuration.getInstance().registerListener("galerie_upload.replace_ip", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (NullSafeOps.equal("galerie_upload.replace_ip", key) && newValue != null) {
                    replaceIpMap = JSONFormatUtils.fromJson(newValue, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "replaceConfigMap Update: %s", replaceIpMap);
                }
            }
        });

        Configuration.getInstance().registerListener("galerie_upload.exclude_exif", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (NullSafeOps.equal("galerie_upload.exclude_exif", key) && newValue != null) {
                    excludeExifMap = JSONFormatUtils.fromJson(newValue, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "excludeExifMap Update: %s", excludeExifMap);
                }
            }
        });

        Configuration.getInstance().registerListener("galerie_upload.break_point", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (NullSafeOps.equal("galerie_upload.break_point", key) && newValue != null) {
                    enableBreakPointTagMap = JSONFormatUtils.fromJson(newValue, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "enableBreakPointTagMap Update: %s", enableBreakPointTagMap);
                }
            }
        });

        Configuration.getInstance().registerListener("galerie_upload.multi_point", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (NullSafeOps.equal("galerie_upload.multi_point", key) && newValue != null) {
                    excludeMultiPointTagMap = JSONFormatUtils.fromJson(newValue, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "excludeMultiPointTagMap Update: %s", excludeMultiPointTagMap);
                }
            }
        });

        Configuration.getInstance().registerListener("galerie_upload.anti_token_path", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (NullSafeOps.equal("galerie_upload.anti_token_path", key) && newValue != null) {
                    enableAntiTokenPathMap = JSONFormatUtils.fromJson(newValue, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "enableAntiTokenPathMap Update: %s", enableAntiTokenPathMap);
                }
            }
        });

        Configuration.getInstance().registerListener("galerie_upload.anti_token_tag", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (NullSafeOps.equal("galerie_upload.anti_token_tag", key) && newValue != null) {
                    enableAntiTokenTagMap = JSONFormatUtils.fromJson(newValue, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "enableAntiTokenTagMap Update: %s", enableAntiTokenTagMap);
                }
            }
        });

        // Only the threshold among the numeric settings is refreshed; split_part_size and
        // input_stream_read_size have no listener.
        Configuration.getInstance().registerListener("galerie_upload.split_threshold", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (NullSafeOps.equal("galerie_upload.split_threshold", key) && newValue != null) {
                    splitThreshold = NumberUtil2.parseLongOrDefault(newValue, 5242880L);
                    Logger.i("Galerie.Upload.ConfigUtils", "update splitThreshold: %d", splitThreshold);
                }
            }
        });

        // This is the last configuration listener, and ip_strategy and force_upload_prefix get
        // none.
        Configuration.getInstance().registerListener("galerie_upload.force_ipv6_domain", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (NullSafeOps.equal("galerie_upload.force_ipv6_domain", key) && newValue != null) {
                    ipv4ToIpv6DomainMap = JSONFormatUtils.fromJson(newValue, Map.class);
                    Logger.i("Galerie.Upload.ConfigUtils", "update ipv4ToIpv6DomainMap:" + ipv4ToIpv6DomainMap);
                }
            }
        });

        // Each of the six flags from here through mogr is read now and read again by its own
        // AbChangeListener on every experiment change; both reads must use the same key and
        // default, or the value would flip at the first change.
        abEnableUploadParallel = AbTest.instance().isFlowControl("ab_enable_upload_parallel_5950", true);
        AbTest.instance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                abEnableUploadParallel = AbTest.instance().isFlowControl("ab_enable_upload_parallel_5950", true);
            }
        });

        abEnableUploadCheckExif = AbTest.instance().isFlowControl("ab_enable_upload_check_exif", true);
        AbTest.instance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                abEnableUploadCheckExif = AbTest.instance().isFlowControl("ab_enable_upload_check_exif", true);
            }
        });

        abEnableSupportMultiPoint = AbTest.instance().isFlowControl("ab_enable_support_multi_point_5900", true);
        AbTest.instance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                abEnableSupportMultiPoint = AbTest.instance().isFlowControl("ab_enable_support_multi_point_5900", true);
            }
        });

        abEnableSupportBreakPoint = AbTest.instance().isFlowControl("ab_enable_support_break_point_5850", true);
        AbTest.instance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                abEnableSupportBreakPoint = AbTest.instance().isFlowControl("ab_enable_support_break_point_5850", true);
            }
        });

        // This defaults to false, whereas the four flags above default to true.
        abEnablePipelineControl = AbTest.instance().isFlowControl("ab_enable_pipeline_control", false);
        AbTest.instance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                abEnablePipelineControl = AbTest.instance().isFlowControl("ab_enable_pipeline_control", false);
            }
        });

        // This is cached with default false and refreshed by the listener below.
        abEnableUseMogrOperation = AbTest.instance().isFlowControl("ab_enable_use_mogr_operation_6510", false);
        AbTest.instance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                abEnableUseMogrOperation = AbTest.instance().isFlowControl("ab_enable_use_mogr_operation_6510", false);
            }
        });

        // The last three flags get no listener, so they keep their construction-time values for
        // the life of this instance.
        abEnablePipelineReSplit = AbTest.instance().isFlowControl("ab_enable_pipeline_resplit_6500", true);

        abEnableSingleThreadpool = AbTest.instance().isFlowControl("ab_enable_single_threadpool_6500", true);

        abEnableCustomInputStreamModel = AbTest.instance().isFlowControl("ab_enable_custom_input_stream_model_6300", false);

        // Logs the raw JSON strings, except the force_upload_prefix string, together with the
        // parsed flags and sizes, so the starting state can be checked from one line.
        Logger.i("Galerie.Upload.ConfigUtils", "galerie init, ipConfigStr:%s, exifStr:%s, " +
                        "breakPointStr:%s, multiPointStr:%s, antiTokenPathStr:%s, antiTokenTagStr:%s, " +
                        "domainChangeMapStr:%s, ipStrategyConfigStr:%s, confirmUploadParallel:%b, " +
                        "enableUploadCheckExif:%b, abSupportMultiSet:%b, abSupportBreakPoint:%b, " +
                        "abEnablePipelineControl:%b, abEnablePipelineReSplit:%b, abEnableSingleThreadpool:%b, " +
                        "abEnableCustomInputStreamModel:%b, abEnableUseMogrOperation:%b, " +
                        "splitThreshold:%d, splitPartSize:%d. customInputStreamReadSize:%d",
                ipConfigStr, exifStr,
                breakPointStr, multiPointStr, antiTokenPathStr, antiTokenTagStr,
                domainChangeMapStr, ipStrategyConfig, abEnableUploadParallel,
                abEnableUploadCheckExif, abEnableSupportMultiPoint, abEnableSupportBreakPoint,
                abEnablePipelineControl, abEnablePipelineReSplit, abEnableSingleThreadpool,
                abEnableCustomInputStreamModel, abEnableUseMogrOperation,
                splitThreshold, splitPartSize, customInputStreamReadSize);
    }

    /**
     * The first call builds the instance through ConfigHolder, and JVM class initialisation makes
     * that happen once even when callers race.
     */
    public static GalerieUploadConfig getInstance() {
        return ConfigHolder.instance;
    }

    private static class ConfigHolder {
        private static final GalerieUploadConfig instance = new GalerieUploadConfig();
    }
}
