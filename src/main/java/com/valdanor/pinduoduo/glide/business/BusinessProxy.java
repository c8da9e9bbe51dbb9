/*
 * Exposes the image business hooks as static methods. Each method forwards to the ImageBusiness of
 * a provider that is built lazily. The provider class comes from BusinessRegistry.businessClass;
 * it is instantiated by reflection when first needed and kept in the singleton. While that fails
 * or no class is registered, each call is served by a fresh EmptyBusiness, and creation is
 * attempted again on the next call. getCacheKey is the only method with state of its own: it
 * caches an MD5 hex of the business cache key.
 */
package com.valdanor.pinduoduo.glide.business;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.bumptech.glide.fork.AnimatedWebpDecoder;
import com.bumptech.glide.fork.EngineKeyFactory;
import com.bumptech.glide.fork.UrlImageLoader;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandler;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.glide.component.ComponentResult;
import com.valdanor.pinduoduo.glide.listener.ImageMonitorListener;
import com.valdanor.pinduoduo.glide.pdic.PdicLoader;
import com.valdanor.pinduoduo.reflect.Reflector;

import java.io.File;
import java.util.Map;

import okio.ByteString;

/**
 * 业务方实现BusinessProvider接口并注册到BusinessRegistry中，来提供业务信息。
 * BusinessProxy：
 * 1. 通过反射创建出BusinessProvider对象；
 * 2. 将调用转发到业务方的ImageBusiness接口，未接入时使用EmptyBusiness。
 */
public class BusinessProxy {

    /**
     * Holds the provider after the first successful reflective creation; it stays null, and
     * creation is retried, while creation yields nothing.
     */
    private BusinessProvider business;

    /**
     * Lazily created holder for the cached provider; every static method reaches the provider
     * through it.
     */
    private static volatile BusinessProxy instance;

    /**
     * MD5 hex of the business cache key; empty until the first getCacheKey call.
     */
    private static String cacheKey = "";

    private BusinessProxy() {
    }

    static BusinessProxy getInstance() {
        if (instance == null) {
            instance = new BusinessProxy();
        }
        return instance;
    }

    /**
     * 通过反射创建出BusinessProvider对象。
     */
    private static BusinessProvider createBusiness() {
        // With no registered class there is no provider, and callers fall back to EmptyBusiness.
        Class<? extends BusinessProvider> imageBusinessProviderImpl = BusinessRegistry.businessClass;
        if (imageBusinessProviderImpl != null) {
            try {
                return Reflector.ofSubclass(imageBusinessProviderImpl, BusinessProvider.class, "image").newInstance();
            } catch (Exception e) {
                // Any reflection or constructor failure is logged with the class name and reported
                // as null, so the proxy keeps working on the fallback.
                Logger.e("Image.Business", "implCls: %s, newInstance occur e: %s",
                        imageBusinessProviderImpl.toString(), e.toString());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Resolves the provider used by every forwarding method, creating and caching it on first
     * success.
     */
    private static BusinessProvider getBusiness() {
        BusinessProvider business = getInstance().business;
        if (business == null) {
            business = createBusiness();
            getInstance().business = business;
        }
        // The fallback is not stored, so a businessClass registered after earlier calls is still
        // picked up on the next one.
        return business != null ? business : new EmptyBusiness();
    }

    public static void registerListener(String fileIdentifier, PdicLoader.LoadCallback loadCallback) {
        getBusiness().getImageBusiness().putListener(fileIdentifier, loadCallback);
    }

    /**
     * Resolves to the two-String getBooleanConfig, whose interface default ignores both arguments
     * and returns false unless the business overrides it.
     */
    public static boolean isFlagEnabled(String name, String key) {
        return getBusiness().getImageBusiness().getBooleanConfig(name, key);
    }

    public static boolean isMonitorEnabled() {
        return getBusiness().getImageBusiness().isEnabled();
    }

    /**
     * Under EmptyBusiness, this method and getPdicConfig, getRequestTask, getLegacyHeaders,
     * getCdnSource, getImageLoader and getCacheKeyFactory all return null, so callers must handle
     * null.
     */
    public static AnimatedWebpDecoder getGlideConfig() {
        return getBusiness().getImageBusiness().getImageRequestOptions();
    }

    public static ImageMonitorListener getPdicConfig() {
        return getBusiness().getImageBusiness().getPdicOptions();
    }

    public static boolean isSwitchOn() {
        return getBusiness().getImageBusiness().isMonitorOn();
    }

    public static String getVersion() {
        return getBusiness().getImageBusiness().getAppKey();
    }

    /**
     * Hashes lazily and treats the hash of the fallback key "dummy" as unset. With no provider,
     * the first call stores MD5("dummy") and every later call recomputes it. Once a registered
     * business returns, say, "abc", MD5("abc") hex is stored and reused even if the business key
     * later changes.
     */
    public static String getCacheKey() {
        if (TextUtils.isEmpty(cacheKey)
                || NullSafeOps.safeStringEquals(ByteString.encodeUtf8("dummy").md5().hex(), cacheKey)) {
            cacheKey = ByteString.encodeUtf8(getBusiness().getImageBusiness().getCacheKey()).md5().hex();
        }
        return cacheKey;
    }

    public static Map<String, String> getHeaders(Context context) {
        return getBusiness().getImageBusiness().getHeaders(context);
    }

    /**
     * Answers with the business's getConnectionCount value; EmptyBusiness gives 0.
     */
    public static int getScreenHeight() {
        return getBusiness().getImageBusiness().getConnectionCount();
    }

    public static int getScreenWidth() {
        // The business answers the screen width through its getVersion method; EmptyBusiness
        // gives 0.
        return getBusiness().getImageBusiness().getVersion();
    }

    public static boolean isResourceAvailable(String url) {
        return getBusiness().getImageBusiness().isResourceAvailable(url);
    }

    public static ComponentResult getRequestTask(String fingerPrint) {
        return getBusiness().getImageBusiness().getRequestTask(fingerPrint);
    }

    /**
     * Without a provider, checkPlugin always answers true and loadLibrary still tries SoLoaderUtil
     * through EmptyBusiness.
     */
    public static boolean checkPlugin(Context context, String pluginName) {
        return getBusiness().getImageBusiness().checkPlugin(context, pluginName);
    }

    public static boolean loadLibrary(Context context, String libName) {
        return getBusiness().getImageBusiness().loadLibrary(context, libName);
    }

    public static Map<String, String> getLegacyHeaders() {
        return getBusiness().getImageBusiness().getLegacyHeaders();
    }

    public static String getUserKey() {
        return getBusiness().getImageBusiness().getUserKey();
    }

    /**
     * The fallback returns the URL unchanged for both resolveUrl and resolveDomain.
     */
    public static String resolveUrl(String originUrl) {
        return getBusiness().getImageBusiness().resolveUrl(originUrl);
    }

    public static String resolveDomain(String originUrl) {
        return getBusiness().getImageBusiness().resolveDomain(originUrl);
    }

    /**
     * The fallback gives a relative File named "empty", and its clearCache does nothing.
     */
    public static File getCacheDir() {
        return getBusiness().getImageBusiness().getCacheDir();
    }

    public static void clearCache() {
        getBusiness().getImageBusiness().clearCache();
    }

    public static Pair<CdnRequestHandler, String> getCdnSource() {
        return getBusiness().getImageBusiness().getCdnSource();
    }

    /**
     * The fallback accepts a URL only when CdnDomainDetector.isCdnHost does.
     */
    public static boolean isValidUrl(String url) {
        return getBusiness().getImageBusiness().isValidUrl(url);
    }

    public static UrlImageLoader getImageLoader(String glideUrl) {
        return getBusiness().getImageBusiness().getImageLoader(glideUrl);
    }

    public static EngineKeyFactory getCacheKeyFactory() {
        return getBusiness().getImageBusiness().getCacheKeyFactory();
    }

    public static String getStringConfig(String key, String defValue) {
        return getBusiness().getImageBusiness().getStringConfig(key, defValue);
    }

    /**
     * Unlike the interface default, EmptyBusiness never consults Configuration here and simply
     * returns defValue.
     */
    public static String getConfigOrDefault(String key, String defValue) {
        return getBusiness().getImageBusiness().getConfigOrDefault(key, defValue);
    }

    public static boolean getBooleanConfig(String key, boolean defValue) {
        // Goes through the string config with the default stringified; under EmptyBusiness
        // getStringConfig returns that default.
        return SafeCalls.parseBooleanSafely(getStringConfig(key, String.valueOf(defValue)));
    }
}
