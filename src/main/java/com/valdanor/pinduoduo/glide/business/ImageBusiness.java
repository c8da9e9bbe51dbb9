/*
 * Declares the calls BusinessProxy forwards to a business implementation; EmptyBusiness is the
 * fallback that implements all of them. Two methods carry defaults: a config lookup through the
 * shared Configuration, and a boolean flag check.
 */
package com.valdanor.pinduoduo.glide.business;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.bumptech.glide.fork.AnimatedWebpDecoder;
import com.bumptech.glide.fork.EngineKeyFactory;
import com.bumptech.glide.fork.UrlImageLoader;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandler;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.glide.component.ComponentResult;
import com.valdanor.pinduoduo.glide.listener.ImageMonitorListener;
import com.valdanor.pinduoduo.glide.pdic.PdicLoader;

import java.io.File;
import java.util.Map;

public interface ImageBusiness {
    boolean isEnabled();

    AnimatedWebpDecoder getImageRequestOptions();

    ImageMonitorListener getPdicOptions();

    boolean isMonitorOn();

    Map<String, String> getHeaders(Context context);

    int getVersion();

    int getConnectionCount();

    String getAppKey();

    String getCacheKey();

    boolean isResourceAvailable(String url);

    ComponentResult getRequestTask(String fingerPrint);

    boolean checkPlugin(Context context, String path);

    void putListener(String fileIdentifier, PdicLoader.LoadCallback loadCallback);

    boolean loadLibrary(Context context, String libName);

    @Deprecated
    Map<String, String> getLegacyHeaders();

    String getUserKey();

    String resolveUrl(String originUrl);

    String resolveDomain(String originUrl);

    File getCacheDir();

    void clearCache();

    Pair<CdnRequestHandler, String> getCdnSource();

    boolean isValidUrl(String url);

    UrlImageLoader getImageLoader(String glideUrl);

    EngineKeyFactory getCacheKeyFactory();

    String getStringConfig(String configKey, String defaultValue);

    /**
     * A null or empty key short-circuits to the default; otherwise the lookup goes to the
     * Configuration singleton with the same default.
     */
    default String getConfigOrDefault(String configKey, String defaultValue) {
        if (TextUtils.isEmpty(configKey)) {
            return defaultValue;
        }
        return Configuration.getInstance().getConfiguration(configKey, defaultValue);
    }

    /**
     * Ignores both arguments and answers false. BusinessProxy.isFlagEnabled lands on this
     * overload, so flags read false unless an implementation overrides it, and EmptyBusiness does
     * not.
     */
    default boolean getBooleanConfig(String configKey, String defaultValue) {
        return false;
    }
}
