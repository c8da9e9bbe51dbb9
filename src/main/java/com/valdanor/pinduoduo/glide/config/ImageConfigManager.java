/*
 * Holds image-loading settings in a singleton whose constructor reads them from remote
 * configuration, using built-in JSON defaults, and pushes cache, width, queue and frame values
 * into ForkOptions. Construction runs in a fixed order: the special-ROM check, then the domain
 * sets and optimize params (or the built-in domains), then an IO-thread task for the two quality
 * configs, the startup config with its listener, and finally the H3 config. Change listeners
 * re-run the matching parse method, which replaces a whole field, so readers copy fields into
 * locals before using them. Callers then ask for per-page quality and width, H3 host replacement,
 * trusted and pre-connect hosts, and thread, cache and timeout values.
 */
package com.valdanor.pinduoduo.glide.config;

import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.BuildFlags;
import com.bumptech.glide.fork.ForkOptions;
import com.bumptech.glide.fork.GlideEnvironment;
import com.bumptech.glide.load.callback.StringCallback;
import com.google.gson.annotations.SerializedName;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.glide.config.model.DomainConfig;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;
import com.valdanor.pinduoduo.glide.config.model.QualityExpConfig;
import com.valdanor.pinduoduo.glide.config.model.QualityExpPageSnModel;
import com.valdanor.pinduoduo.glide.config.model.StartupConfig;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 图片加载配置管理类
 * 
 * 职责：
 * - 管理 Glide 框架配置（线程数、缓存大小、超时等）
 * - 管理图片质量实验配置
 * - 管理图片域名配置
 * - 管理 H3 协议配置
 */
public class ImageConfigManager {

    // ================================================================================================
    // 常量定义
    // ================================================================================================

    private static final String TAG = "Image.Configuration";

    // ================================================================================================
    // 单例实现
    // ================================================================================================

    private static ImageConfigManager instance;

    /**
     * The holder class is loaded on first access, so the JVM creates the instance only once; the
     * static field just caches the holder's reference and, if several threads write it, they all
     * write that same object.
     */
    public static ImageConfigManager getInstance() {
        if (null == instance) {
            instance = SingletonHolder.instance;
        }
        return instance;
    }

    /**
     * Initialization-on-demand holder: its static initializer, and with it the whole initialize()
     * sequence, runs during the first getInstance call.
     */
    private static class SingletonHolder {
        static ImageConfigManager instance = new ImageConfigManager();
    }

    // ================================================================================================
    // 字段声明
    // ================================================================================================

    // 配置数据
    private StartupConfig startupConfig;
    /**
     * Parsed from the string BusinessProxy.getUserKey() returns; when it is set and has an entry
     * for a page, it takes precedence over qualityIncreaseConfig in both per-page lookups.
     */
    private QualityExpConfig remoteQualityExpConfig;
    /**
     * Parsed from the fourth config key and replaced by its listener on change; it is consulted
     * only for pages the remote config has no usable entry for.
     */
    private QualityExpConfig qualityIncreaseConfig;
    /**
     * Package-visible and replaced as a whole by parseH3Config; it is null after a parse that
     * yields null, and then every H3 getter returns false, null or 0.
     */
    H3Config h3Config;

    // 状态标志
    private boolean isSpecialRom;

    // 线程安全的域名集合
    private final Set<String> preConnectDomains = new CopyOnWriteArraySet<>(); // 预连接域名白名单
    /**
     * Hosts accepted by isTrustedImageHost in addition to its fixed suffix rules; filled by
     * addDefaultDomains or replaced by loadDomainConfig.
     */
    private final Set<String> trustedImageDomains = new CopyOnWriteArraySet<>(); // 可信任图片域名白名单

    // ================================================================================================
    // 内部数据类
    // ================================================================================================

    /**
     * H3 协议及预连接配置
     */
    static class H3Config {
        /**
         * Gson field mapping for the JSON under the ab_image_h3_exp key; a key missing from the
         * JSON leaves its field at the Java default of false, 0 or null, and the getters below
         * return that value.
         */
        @SerializedName("enable_PNet")
        boolean enablePNet;
        @SerializedName("force_h3")
        boolean forceH3;
        @SerializedName("continuous_failed_times")
        int continuousFailedTimes;
        @SerializedName("pre_connect")
        boolean preConnect;
        @SerializedName("pre_connect_domain")
        List<String> preConnectDomain;
        @SerializedName("pre_connect_delay")
        int preConnectDelay;
        @SerializedName("enable_h3")
        boolean enableH3;
        @SerializedName("load_timeout")
        int loadTimeout;
        @SerializedName("exp_group_id")
        int expGroupId;
        @SerializedName("enable_sync_init")
        boolean enableSyncInit;
        @SerializedName("preload_pnet")
        boolean preloadPnet;
        @SerializedName("h3_domains")
        Map<String, String> h3Domains;
    }

    // ================================================================================================
    // 构造函数和初始化
    // ================================================================================================

    private ImageConfigManager() {
        // All loading runs inside the constructor, so the synchronous config reads happen on
        // whichever thread first calls getInstance.
        initialize();
    }

    /**
     * 初始化配置管理器
     * 
     * 初始化流程：
     * 1. 检查特殊 ROM
     * 2. GlideEnvironment.useBuiltInDefaults 为真时：使用内置默认域名
     * 3. 否则：
     *    - 同步加载域名配置和 Glide 优化配置
     *    - 异步加载质量实验配置
     * 4. 加载启动配置并注册监听，解析 H3 配置
     */
    private void initialize() {
        // 检查特殊 ROM
        isSpecialRom = BuildFlags.romCheckEnabled && RomOsUtil.isSpecialRom();
        // This value is set before anything else because addDefaultDomains reads isSpecialRom, so
        // the default fill has to come after this line.
        ForkOptions.getInstance().setSpecialRom(isSpecialRom);

        // With built-in defaults, no remote domain, optimize or quality config is read and the
        // listeners for keys three and four are never registered, so per-page lookups return the
        // caller's quality or the enum defaults unchanged.
        if (GlideEnvironment.useBuiltInDefaults) {
            // 使用内置默认域名
            addDefaultDomains();
        } else {
            // 同步加载关键配置
            loadDomainConfig("init");
            // Loads the optimize params now and registers the listener for their key; the domain
            // config has no listener, so it changes only when loadDomainConfig is called again.
            loadGlideOptimizeConfig("init");

            // 异步加载质量实验配置
            ThreadPool.getInstance().ioTask(ThreadBiz.Image, "ConfigurationManager#QualityExp", new NoLogRunnable() {
                // Runs later on an IO thread; until it finishes, both quality fields are null and
                // per-page lookups fall through to the unmodified values.
                @Override
                public void run() {
                    parseQualityExpConfig("init");
                    // Each of the two calls assigns only its own field, so their order here does
                    // not change the precedence the lookups apply.
                    loadQualityIncreaseConfig("init");
                }
            });
        }

        // 注册配置监听器
        registerConfigListener();
        // 解析 H3 配置
        parseH3Config();
    }

    /**
     * 添加内置默认域名
     */
    private void addDefaultDomains() {
        // Locks the manager so this fill cannot interleave with the clear-and-add in
        // loadDomainConfig.
        synchronized (this) {
            preConnectDomains.add("chat-img.usercontent.example");
            preConnectDomains.add("himg.usercontent.example");
            preConnectDomains.add("img.usercontent.example");
            preConnectDomains.add("video-snapshot01.imagecdn.example");
            preConnectDomains.add("omsproductionimg.shopmall.example");
            // On a special ROM only the five entries above become pre-connect hosts; the eight
            // below are added only when the check is false.
            if (!isSpecialRom) {
                preConnectDomains.add("t22img.shopmall.example");
                preConnectDomains.add("review.imagecdn.example");
                preConnectDomains.add("t00img.shopmall.example");
                preConnectDomains.add("img.imagecdn.example");
                preConnectDomains.add("funimg.imagecdn.example");
                preConnectDomains.add("commimg.imagecdn.example");
                preConnectDomains.add("promotion.imagecdn.example");
                preConnectDomains.add("t16img.shopmall.example");
            }

            // The trusted set is filled the same way whatever the ROM check returned.
            trustedImageDomains.add("img1.shopmall.example");
            trustedImageDomains.add("im-emoticon.shopapp.example");
            trustedImageDomains.add("images.shopapp.example");
            trustedImageDomains.add("chat-image.shopapp.example");
            trustedImageDomains.add("chat-img.usercontent.example");
            trustedImageDomains.add("img.usercontent.example");
            trustedImageDomains.add("video1.shopapp.example");
            trustedImageDomains.add("video-snapshot.shopmall.example");
            trustedImageDomains.add("himg.usercontent.example");
        }
    }

    /**
     * 解析启动配置并注册其变化监听器
     */
    private void registerConfigListener() {
        // Parses once before registering, so startupConfig and the ForkOptions cache sizes are set
        // by the time the constructor returns.
        parseStartupConfig("init");
        ConfigUtils.registerConfigListener(ImageConfigKey.getKeyOne(), new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                // Re-checks the key so that only changes to the startup config key trigger a
                // reparse.
                if (NullSafeOps.safeStringEquals(ImageConfigKey.getKeyOne(), key)) {
                    parseStartupConfig("config changed");
                }
            }
        });
    }

    // ================================================================================================
    // 配置解析方法 - 私有
    // ================================================================================================

    /**
     * 解析启动配置
     * 
     * 设置各业务缓存大小及显示宽高
     */
    private void parseStartupConfig(String opportunity) {
        String configKey = ImageConfigKey.getKeyOne();
        // The built-in JSON is passed as the default for this key; the hard-coded values in the
        // getters at the bottom apply only when startupConfig is null and are separate from this
        // JSON.
        String json = BusinessProxy.getConfigOrDefault(configKey, "{\"disk_core_threads\":2,\"source_core_threads_increment\":2,\"default_cache_size_kb\":102400,\"album_cache_size_kb\":102400,\"chat_cache_size_kb\":102400,\"social_cache_size_kb\":102400,\"permanent_cache_size_kb\":102400,\"activity_cache_size_kb\":102400,\"okhttp_retry_route_times\":2,\"okhttp_timeout\":3000}");
        Logger.i(TAG, "parseStartupConfig opportunity:" + opportunity + ", configKey:" + configKey + ", remoteConfig:"
                + json);

        // On a parse failure the field becomes null and nothing is pushed to ForkOptions. Values set by an
        // earlier successful parse stay in effect there, while the getters below drop to their
        // hard-coded fallbacks.
        startupConfig = JSONFormatUtils.fromJson(json, StartupConfig.class);
        if (startupConfig == null) {
            Logger.w(TAG, "startupConfig null");
            return;
        }

        // Five per-business cache sizes are pushed here; the default cache size is not pushed and
        // is read through getDefaultCacheSize instead.
        ForkOptions.getInstance().setAlbumCacheSize(startupConfig.getAlbumCacheSize());
        ForkOptions.getInstance().setChatCacheSize(startupConfig.getChatCacheSize());
        ForkOptions.getInstance().setSocialCacheSize(startupConfig.getSocialCacheSize());
        ForkOptions.getInstance().setPermanentCacheSize(startupConfig.getPermanentCacheSize());
        ForkOptions.getInstance().setActivityCacheSize(startupConfig.getActivityCacheSize());

        // Screen size is fetched from BusinessProxy on every parse, so a startup-config change
        // also refreshes the display width and height in ForkOptions.
        int displayWidth = BusinessProxy.getScreenWidth();

        int displayHeight = BusinessProxy.getScreenHeight();

        Logger.i(TAG, "displayWidth:%d, displayHeight:%d", displayWidth, displayHeight);
        ForkOptions.getInstance().setDisplayWidth(displayWidth);
        ForkOptions.getInstance().setDisplayHeight(displayHeight);
    }

    /**
     * 解析GlideOptimizeParams配置
     * 
     * 关键参数：
     * - maxImageWidth：最大图片宽度
     * - pdicMiddleImageWidth：Pdic 中等图片宽度
     * - diskCacheFindQueueSize：磁盘缓存查找队列大小
     * - sourceServiceQueueSize：源服务队列大小
     * - minFrameInterval：最小帧间隔
     * - recommendFrameInterval：推荐帧间隔
     * - pendingRequestThreshold：待加载请求阈值
     * - maxPixelCount：最大像素数
     */
    private void parseGlideOptimizeConfig(String opportunity) {
        String configKey = ImageConfigKey.getKeyThree();
        // The built-in JSON is passed as the default for the third key; it carries the transform
        // ids, widths, queue sizes and quality values used below.
        String json = ConfigUtils.getConfiguration2(configKey, "{\"max_image_width\":3000,\"pdic_middle_width\":1600,\"disk_cache_find_queue_size\":30,\"source_service_queue_size\":15,\"special_transform_ids\":[\"com.valdanor.android_ui.transforms.BackgroundBitmapTransformation\",\"com.valdanor.android_ui.transforms.LayerBitmapTransformation\",\"com.valdanor.android_ui.transforms.FakeRoundedImageTransform\",\"com.valdanor.android_ui.transforms.ImageMallTagTransform\"],\"local_dns_timeout\":2000,\"screen_width_times\":3,\"view_width_times\":3,\"ipv6_failed_count\":10,\"cdn_params_list\":[{\"quality\":70,\"thumbnail\":500}],\"default_image_quality\":80,\"goods_detail_image_quality\":80,\"size_small\":240,\"size_medium\":400,\"quality_medium\":60,\"quality_medium_wide\":60}");
        Logger.i(TAG, "parseGlideOptimizeConfig opportunity:" + opportunity + ", configKey:" + configKey
                + ", remoteConfig:" + json);

        GlideOptimizeParams params = JSONFormatUtils.fromJson(json, GlideOptimizeParams.class);
        // A failed parse keeps the earlier singleton params and leaves the earlier ForkOptions settings as
        // they were.
        if (params == null) {
            Logger.w(TAG, "GlideOptimizeParams null");
            return;
        }
        // The parsed object seeds the shared GlideOptimizeParams singleton, and then its getters
        // feed ForkOptions one value at a time.
        GlideOptimizeParams.getInstance().init(params);

        List<String> ids = params.getSpecialTransFormIds();
        // A null or empty list leaves whatever transform ids ForkOptions already held.
        if (ids != null && NullSafeOps.safeListSize(ids) > 0) {
            ForkOptions.getInstance().setSpecialTransformIds(ids);
        }
        ForkOptions.getInstance().setMaxImageWidth(params.getMaxImageWidth());
        ForkOptions.getInstance().setPdicMiddleImageWidth(params.getPdicMiddleImageWidth());
        ForkOptions.getInstance().setDiskCacheFindQueueSize(params.getDiskCacheFindQueueSize());
        ForkOptions.getInstance().setSourceServiceQueueSize(params.getSourceServiceQueueSize());
        ForkOptions.getInstance().setMinFrameInterval(params.getMinFrameInterval());
        ForkOptions.getInstance().setRecommendFrameInterval(params.getRecommendFrameInterval());
        ForkOptions.getInstance().setPendingRequestThreshold(params.getPendingRequestThreshold());
        ForkOptions.getInstance().setMaxPixelCount(params.getMaxPixelCount());
        // Read from an AB value on every parse, with the given string as its default, and passed
        // to ForkOptions unchanged.
        String vqrVersion = AbTest.getStringValue("image_vqr_version", "imageVqr/1/cache/1");
        ForkOptions.getInstance().setQualityRestoreParams(vqrVersion);
    }

    /**
     * Each call replaces qualityIncreaseConfig; a parse that yields null removes the increase step
     * from both per-page lookups until the next change.
     */
    private void parseQualityIncreaseConfig(String opportunity) {
        String configKey = ImageConfigKey.getKeyFour();
        String json = ConfigUtils.getConfiguration2(configKey, "{\"quality_exp_config\":{\"10014\":{\"full_screen_quality\":\"80\",\"70_high_quality_increment\":\"10\"},\"10015\":{\"full_screen_quality\":\"80\",\"half_screen_quality\":\"80\",\"third_screen_quality\":\"80\",\"quarter_screen_quality\":\"80\",\"50_low_quality_increment\":\"30\",\"60_medium_quality_increment\":\"20\",\"70_high_quality_increment\":\"10\",\"80_over_high_quality_increment\":\"0\"},\"14038\":{\"full_screen_quality\":\"80\",\"half_screen_quality\":\"80\",\"third_screen_quality\":\"80\",\"quarter_screen_quality\":\"80\",\"50_low_quality_increment\":\"30\",\"60_medium_quality_increment\":\"20\",\"70_high_quality_increment\":\"10\",\"80_over_high_quality_increment\":\"0\"}}}");
        Logger.i(TAG, "parseQualityIncreaseConfig opportunity:" + opportunity + ", configKey:" + configKey
                + ", remoteConfig:" + json);

        qualityIncreaseConfig = JSONFormatUtils.fromJson(json, QualityExpConfig.class);
    }

    /**
     * 获取屏幕尺寸对应的质量
     *
     * @param screen 屏幕尺寸类型
     * @param pageModel 页面配置模型
     * @return 对应尺寸的质量
     */
    private int getQualityForScreen(GlideUtils.ImageScreenSize screen, QualityExpPageSnModel pageModel) {
        // Picks the page's string for the given screen size and parses it, using the enum's own
        // quality as the fallback, so a page entry without that size keeps the default; sizes
        // outside the four cases return the default directly.
        int defaultQuality = screen.getQuality();
        switch (screen) {
            case FULL_SCREEN:
                return NumberUtils2.parseInt(pageModel.getFullScreenQuality(), defaultQuality);
            case HALF_SCREEN:
                return NumberUtils2.parseInt(pageModel.getHalfScreenQuality(), defaultQuality);
            case THIRD_SCREEN:
                return NumberUtils2.parseInt(pageModel.getThirdScreenQuality(), defaultQuality);
            case QUARTER_SCREEN:
                return NumberUtils2.parseInt(pageModel.getQuarterScreenQuality(), defaultQuality);
            default:
                return defaultQuality;
        }
    }

    /**
     * 获取屏幕尺寸对应的宽度
     * 
     * @param screenSize 屏幕尺寸类型
     * @param pageModel 页面配置模型
     * @return 对应尺寸的宽度
     */
    private int getWidthForScreen(GlideUtils.ImageScreenSize screenSize, QualityExpPageSnModel pageModel) {
        // Same selection as getQualityForScreen but for width, with the enum's width as the
        // fallback.
        int fallback = screenSize.getWidth();
        switch (screenSize) {
            case FULL_SCREEN:
                return NumberUtils2.parseInt(pageModel.getFullScreenWidth(), fallback);
            case HALF_SCREEN:
                return NumberUtils2.parseInt(pageModel.getHalfScreenWidth(), fallback);
            case THIRD_SCREEN:
                return NumberUtils2.parseInt(pageModel.getThirdScreenWidth(), fallback);
            case QUARTER_SCREEN:
                return NumberUtils2.parseInt(pageModel.getQuarterScreenWidth(), fallback);
            default:
                return fallback;
        }
    }

    /**
     * 应用质量增长策略
     * 
     * 根据原始质量应用对应的增长量
     * - 低质量 (≤50)：增加低质量增量
     * - 中质量 (51-60)：增加中质量增量
     * - 高质量 (61-70)：增加高质量增量
     * - 超高质量 (71-80)：增加超高质量增量
     * - 大于 80：不变
     * 
     * @param originalQuality 原始质量
     * @param pageModel 页面配置模型
     * @return 增加后的质量
     */
    private int applyQualityIncrement(int originalQuality, QualityExpPageSnModel pageModel) {
        int incrementValue;
        // Bands are checked from the top with inclusive upper bounds: 50 gets the low increment,
        // 51 to 60 the medium, 61 to 70 the high, 71 to 80 the over-high. For example, if the
        // page's medium increment parses to 20, a quality of 60 becomes 80.
        if (originalQuality <= 50) {
            // 0 is passed as the fallback, so an increment that does not parse adds nothing.
            incrementValue = NumberUtils2.parseInt(pageModel.getLowQualityIncrement(), 0);
        } else if (originalQuality <= 60) {
            incrementValue = NumberUtils2.parseInt(pageModel.getMediumQualityIncrement(), 0);
        } else if (originalQuality <= 70) {
            incrementValue = NumberUtils2.parseInt(pageModel.getHighQualityIncrement(), 0);
        } else if (originalQuality <= 80) {
            incrementValue = NumberUtils2.parseInt(pageModel.getOverHighQualityIncrement(), 0);
        } else {
            return originalQuality;
        }
        // No cap is applied to the sum, so 75 with an over-high increment of 30 yields 105.
        return originalQuality + incrementValue;
    }

    /**
     * 获取指定页面的最终图片质量
     * 
     * 优先级顺序：
     * 1. remoteQualityExpConfig - 如果存在且包含该页面，应用增长后直接返回
     * 2. qualityIncreaseConfig - 如果存在且包含该页面，应用增长后返回
     * 3. 如果两个配置都不存在该页面，返回原始 quality
     * 
     * @param quality 原始质量值
     * @param pageSn 页面标识
     * @return 最终质量值
     */
    public int getQualityForPage(int quality, String pageSn) {
        // Both fields are read once into locals because the listener and the IO task can replace
        // them while this method runs.
        QualityExpConfig remoteConfig = remoteQualityExpConfig;

        QualityExpConfig increaseConfig = qualityIncreaseConfig;
        // An empty or null page id gets no adjustment from either config.
        if (TextUtils.isEmpty(pageSn)) {
            return quality;
        }
        if (remoteConfig != null) {
            Map<String, QualityExpPageSnModel> configMap = remoteConfig.getQualityExpConfig();
            if (configMap != null && configMap.containsKey(pageSn)) {
                QualityExpPageSnModel pageModel = (QualityExpPageSnModel) NullSafeOps.safeMapGet(configMap, pageSn);
                if (pageModel != null) {
                    // A remote entry ends the lookup: its increment is applied once and the
                    // increase config is not consulted for this page.
                    return applyQualityIncrement(quality, pageModel);
                }
            }
        }
        if (increaseConfig != null) {
            Map<String, QualityExpPageSnModel> configMap = increaseConfig.getQualityExpConfig();
            if (configMap != null && configMap.containsKey(pageSn)) {
                QualityExpPageSnModel pageModel = (QualityExpPageSnModel) NullSafeOps.safeMapGet(configMap, pageSn);
                if (pageModel != null) {
                    // Reached only when the remote config is null or has no usable entry for the
                    // page.
                    quality = applyQualityIncrement(quality, pageModel);
                }
            }
        }
        return quality;
    }

    /**
     * 解析H3配置
     * 
     * 配置字段：
     * - enablePNet：是否启用 PNet
     * - enableH3：是否启用 H3
     * - forceH3：是否强制使用 H3
     * - h3Domains：H3 域名替换表
     * - preConnect：是否启用预连接
     * - preConnectDomain：预连接域名列表
     * - preConnectDelay：预连接延迟
     * - continuousFailedTimes：连续失败次数阈值
     * - loadTimeout：加载超时时间
     * - preloadPnet：是否预加载 PNet
     */
    public void parseH3Config() {
        // The built-in JSON is the default for the ab_image_h3_exp key; it turns on PNet,
        // pre-connect and H3, lists the H3 replacement hosts, and omits pre_connect_delay, which
        // therefore stays 0.
        String json = BusinessProxy.getStringConfig("ab_image_h3_exp", "{\n    \"enable_PNet\": true,\n    \"continuous_failed_times\": 100,\n    \"pre_connect\": true,\n    \"pre_connect_domain\": [\n        \"img.imagecdn.example\"\n    ],\n    \"h3_domains\": {\n        \"img-2.imagecdn.example\": \"img-2.imagecdn.example\",\n        \"commimg-1.imagecdn.example\": \"commimg-1.imagecdn.example\",\n        \"funimg-2.imagecdn.example\": \"funimg-2.imagecdn.example\"\n    },\n    \"enable_h3\": true\n}");
        Logger.i(TAG, "ab_image_h3_exp:" + json);
        // Public, and called last in initialize; calling it again replaces h3Config, and a parse
        // that yields null disables every H3 getter.
        h3Config = JSONFormatUtils.fromJson(json, H3Config.class);
    }

    /**
     * 替换 URL 中的 H3 域名
     */
    public Pair<String, Boolean> replaceH3Domain(String url, CdnRequestOptions cdnRequestOptions) {

        // When h3Config or its map is missing, or the host has no entry, the URL is returned
        // unchanged with false.
        String host = UrlUtil.getHost(url);
        String replaceDomain = null;
        boolean isReplaced = false;
        if (h3Config != null && h3Config.h3Domains != null) {
            replaceDomain = (String) NullSafeOps.safeMapGet(h3Config.h3Domains, host);
        }
        // String.replace substitutes every literal occurrence of the host text in the URL, not
        // only the authority part; a host mapped to itself still reports true.
        if (replaceDomain != null) {
            // 替换域名
            String newUrl = url.replace(host, replaceDomain);
            isReplaced = true;
            url = newUrl;
            // The tag is updated only when it is a StringCallback. Other tags keep the original URL.
            if (cdnRequestOptions != null && cdnRequestOptions.tag instanceof StringCallback) {
                StringCallback tag = (StringCallback) cdnRequestOptions.tag;
                tag.h3Url = newUrl;
            }
        }
        // The first element is the possibly rewritten URL; the second tells whether a mapping was
        // found.
        return new Pair<>(url, isReplaced);
    }

    /**
     * 是否启用 PNet
     */
    public boolean isPNetEnabled() {
        return h3Config != null && h3Config.enablePNet;
    }

    /**
     * 是否启用预连接
     */
    public boolean isPreConnectEnabled() {
        return h3Config != null && h3Config.preConnect;
    }

    /**
     * 获取预连接域名列表
     */
    public List<String> getPreConnectDomainList() {
        // Returns the list held by h3Config itself, or null when the config is missing or its JSON
        // omits pre_connect_domain.
        return h3Config != null ? h3Config.preConnectDomain : null;
    }

    /**
     * 获取预连接延迟时间
     */
    public int getPreConnectDelay() {
        // Returns 0 both when h3Config is null and when the JSON omits pre_connect_delay.
        return h3Config != null ? h3Config.preConnectDelay : 0;
    }

    /**
     * A fixed 20, independent of the minimum frame interval parsed into ForkOptions.
     */
    public int getDefaultMinFrameInterval() {
        return 20;
    }

    public int getDefaultRecommendFrameInterval() {
        return 20;
    }

    /**
     * 加载域名配置
     * 
     * 远程配置中的域名列表非空时，替换可信任域名与预连接域名集合
     * 
     * @param opportunity 加载时机
     */
    public void loadDomainConfig(String opportunity) {
        // Read synchronously with null as the default; this key has no listener, so the sets
        // change only on a later call.
        String json = ConfigUtils.getConfiguration2(ImageConfigKey.getKeyTwo(), null);
        DomainConfig domainConfig1 = JSONFormatUtils.fromJson(json, DomainConfig.class);
        if (domainConfig1 != null) {
            // Serializes writers with addDefaultDomains; readers check the copy-on-write sets
            // without taking this lock.
            synchronized (this) {
                // Each list replaces its set only when it is non-empty, so an empty or missing
                // list keeps the current hosts, whether built-in or from an earlier load.
                if (!EmptyCheckUtils.isEmpty(domainConfig1.getTencentCloudDomains())) {
                    trustedImageDomains.clear();
                    trustedImageDomains.addAll(domainConfig1.getTencentCloudDomains());
                }
                if (!EmptyCheckUtils.isEmpty(domainConfig1.getSupportPdicDomains())) {
                    preConnectDomains.clear();
                    preConnectDomains.addAll(domainConfig1.getSupportPdicDomains());
                }
            }
        }
    }

    /**
     * 判断是否是可信任图片域名
     * @param host 域名
     * @return true-可信任，false-不可信任
     */
    public boolean isTrustedImageHost(String host) {
        // A null host is rejected first. Besides set membership, the fixed rules accept one exact
        // host, any subdomain of it, and any host ending with the last suffix, which has no
        // leading dot.
        return null != host && (trustedImageDomains.contains(host) || host.equals("imagecdn.example") || host.endsWith(".imagecdn.example") || host.endsWith("img.shopmall.example"));
    }

    /**
     * 判断是否需要预连接图片域名
     * @param host 域名
     * @return true-需要预连接, false-不需要预连接
     */
    public boolean isPreConnectHost(String host) {
        // The flow-control flag overrides the set: while it is on, no host is reported for
        // pre-connect.
        boolean isDontUsePdic = ImageFlowControl.getInstance().isDontUsePdic();
        if (isDontUsePdic) return false;
        return null != host && preConnectDomains.contains(host);
    }

    /**
     * 加载Glide优化参数配置并注册变化监听
     * 
     * @param opportunity 加载时机
     */
    public void loadGlideOptimizeConfig(String opportunity) {
        // Parses before registering, so the params and ForkOptions values are in place when this
        // method returns.
        parseGlideOptimizeConfig(opportunity);
        ConfigUtils.registerConfigListener(ImageConfigKey.getKeyThree(), new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (NullSafeOps.safeStringEquals(ImageConfigKey.getKeyThree(), key)) {
                    parseGlideOptimizeConfig("config changed");
                }
            }
        });
    }

    /**
     * Within this class it is called only from the initialize task, and nothing registers a change
     * listener for it, so it is refreshed only when a caller invokes it again.
     */
    public void parseQualityExpConfig(String opportunity) {
        String json = BusinessProxy.getUserKey();
        Logger.i(TAG, "parseQualityExpConfig opportunity:" + opportunity + ", remoteConfig:" + json);
        // A parse that yields null makes per-page lookups fall through to qualityIncreaseConfig.
        remoteQualityExpConfig = JSONFormatUtils.fromJson(json, QualityExpConfig.class);
    }

    /**
     * 加载质量增长配置并注册变化监听
     * 
     * @param opportunity 加载时机
     */
    public void loadQualityIncreaseConfig(String opportunity) {
        // Parses first, so qualityIncreaseConfig is set before the listener can trigger a reparse.
        parseQualityIncreaseConfig(opportunity);
        ConfigUtils.registerConfigListener(ImageConfigKey.getKeyFour(), new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (NullSafeOps.safeStringEquals(ImageConfigKey.getKeyFour(), key)) {
                    parseQualityIncreaseConfig("config changed");
                }
            }
        });
    }

    /**
     * 获取默认缓存大小
     */
    public int getDefaultCacheSize() {
        // 102400 is used only while startupConfig is null, that is, after a startup parse that
        // yielded null.
        return startupConfig != null ? startupConfig.getDefaultCacheSize()
                : 102400;
    }


    /**
     * 获取指定页面和屏幕尺寸的配置
     *
     * @param screen 屏幕尺寸类型
     * @param pageSn 页面标识
     * @return Pair<最终质量值, 最终宽度值>
     */
    public Pair<Integer, Integer> getScreenQualityAndWidth(GlideUtils.ImageScreenSize screen, String pageSn) {
        // These enum defaults are the result when pageSn is empty or neither config has a usable
        // entry for it.
        int quality = screen.getQuality();
        int width = screen.getWidth();
        QualityExpConfig remoteConfig = remoteQualityExpConfig;
        QualityExpConfig increaseConfig = qualityIncreaseConfig;

        if (TextUtils.isEmpty(pageSn)) {
            return new Pair<>(quality, width);
        }

        if (remoteConfig != null) {
            Map<String, QualityExpPageSnModel> configMap = remoteConfig.getQualityExpConfig();
            if (configMap != null && configMap.containsKey(pageSn)) {
                QualityExpPageSnModel pageModel = (QualityExpPageSnModel) NullSafeOps.safeMapGet(configMap, pageSn);
                if (pageModel != null) {
                    // Unlike getQualityForPage, no increment is applied here: the page's
                    // per-screen value replaces the enum default, and a remote entry returns at
                    // once.
                    quality = getQualityForScreen(screen, pageModel);
                    width = getWidthForScreen(screen, pageModel);
                    return new Pair<>(quality, width);
                }
            }
        }

        if (increaseConfig != null) {
            Map<String, QualityExpPageSnModel> configMap = increaseConfig.getQualityExpConfig();
            if (configMap != null && configMap.containsKey(pageSn)) {
                QualityExpPageSnModel pageModel = (QualityExpPageSnModel) NullSafeOps.safeMapGet(configMap, pageSn);
                if (pageModel != null) {
                    // Reached only when the remote config gave no usable entry; the same
                    // per-screen selection applies.
                    quality = getQualityForScreen(screen, pageModel);
                    width = getWidthForScreen(screen, pageModel);
                }
            }
        }
        return new Pair<>(quality, width);
    }

    /**
     * 获取磁盘核心线程数
     */
    public int getDiskCoreThreads() {
        // Each getter from here on returns its hard-coded value only while startupConfig is null.
        return startupConfig != null ? startupConfig.getDiskCoreThreads()
                : 2;
    }

    /**
     * 获取 Glide 核心线程数
     */
    public int getGlideCoreThreads() {
        return startupConfig != null ? startupConfig.getGlideCoreThreads()
                : 8;
    }

    /**
     * 获取 OkHttp 路由重试次数
     */
    public int getOkHttpRetryRouteTimes() {
        return startupConfig != null ? startupConfig.getOkHttpRetryRouteTimes()
                : 2;
    }

    /**
     * 获取 OkHttp 超时时间
     */
    public int getOkHttpTimeout() {
        // The fallback of 5000 is separate from the timeout in the built-in startup JSON and
        // applies only when parsing yielded null.
        return startupConfig != null ? startupConfig.getOkHttpTimeout() : 5000;
    }

    /**
     * 获取 OkHttp Fast Fallback 超时时间
     */
    public int getOkHttpFastFallbackTimeout() {
        return startupConfig != null ? startupConfig.getOkHttpFastFallbackTimeout()
                : 250;
    }

}
