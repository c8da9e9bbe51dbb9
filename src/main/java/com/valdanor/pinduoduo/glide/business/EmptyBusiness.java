/*
 * Stands in when no business provider is registered, acting as its own provider. It answers
 * queries with fixed or pass-through values: false or true, zero, null, empty strings or maps,
 * unchanged URLs, or the caller's default. loadLibrary and isValidUrl are the only methods that do
 * real work: one loads a native library, the other checks for a CDN host. BusinessProxy recognises
 * its "dummy" cache key and keeps recomputing the hash until a real key arrives.
 */
package com.valdanor.pinduoduo.glide.business;

import android.content.Context;
import android.util.Pair;

import com.bumptech.glide.fork.AnimatedWebpDecoder;
import com.bumptech.glide.fork.EngineKeyFactory;
import com.bumptech.glide.fork.UrlImageLoader;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandler;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.glide.cdn.CdnDomainDetector;
import com.valdanor.pinduoduo.glide.component.ComponentResult;
import com.valdanor.pinduoduo.glide.listener.ImageMonitorListener;
import com.valdanor.pinduoduo.glide.pdic.PdicLoader;
import com.valdanor.station.util.SoLoaderUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 空实现，用来表示业务方并没有接入。
 */
public class EmptyBusiness implements ImageBusiness, BusinessProvider {

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public AnimatedWebpDecoder getImageRequestOptions() {
        return null;
    }

    @Override
    public ImageMonitorListener getPdicOptions() {
        return null;
    }

    @Override
    public boolean isMonitorOn() {
        return false;
    }

    /**
     * Returns a new mutable map on each call, so a caller that adds headers affects no other
     * caller.
     */
    @Override
    public Map<String, String> getHeaders(Context context) {
        return new HashMap<>();
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public int getConnectionCount() {
        return 0;
    }

    @Override
    public String getAppKey() {
        return "";
    }

    /**
     * BusinessProxy.getCacheKey compares against the MD5 of this exact value to tell that no real
     * key has been cached yet.
     */
    @Override
    public String getCacheKey() {
        return "dummy";
    }

    @Override
    public boolean isResourceAvailable(String url) {
        return false;
    }

    @Override
    public ComponentResult getRequestTask(String fingerPrint) {
        return null;
    }

    /**
     * Reports every plugin as available, whatever the path.
     */
    @Override
    public boolean checkPlugin(Context context, String path) {
        return true;
    }

    @Override
    public void putListener(String fileIdentifier, PdicLoader.LoadCallback loadCallback) {

    }

    /**
     * Catches Throwable so that link errors from the native load become false instead of
     * propagating; the outcome is logged at info level either way.
     */
    @Override
    public boolean loadLibrary(Context context, String libName) {
        boolean ret;
        try {
            SoLoaderUtil.loadSo(libName);
            ret = true;
        } catch (Throwable e) {
            Logger.e("Image.EmptyBusinessImpl", "lib%s.so load failed, e: %s ", libName, e.toString());
            ret = false;
        }
        Logger.i("Image.EmptyBusinessImpl", "libName: %s, loadResult: %b", libName, ret);
        return ret;
    }

    @Deprecated
    @Override
    public Map<String, String> getLegacyHeaders() {
        return null;
    }

    @Override
    public String getUserKey() {
        return "";
    }

    @Override
    public String resolveUrl(String originUrl) {
        return originUrl;
    }

    @Override
    public String resolveDomain(String originUrl) {
        return originUrl;
    }

    /**
     * A relative path, resolved against the process working directory when used.
     */
    @Override
    public File getCacheDir() {
        return new File("empty");
    }

    @Override
    public void clearCache() {

    }

    @Override
    public Pair<CdnRequestHandler, String> getCdnSource() {
        return null;
    }

    /**
     * Without a business, only hosts recognised by CdnDomainDetector count as valid.
     */
    @Override
    public boolean isValidUrl(String url) {
        return CdnDomainDetector.isCdnHost(url);
    }

    @Override
    public UrlImageLoader getImageLoader(String glideUrl) {
        return null;
    }

    @Override
    public EngineKeyFactory getCacheKeyFactory() {
        return null;
    }

    @Override
    public String getStringConfig(String configKey, String defaultValue) {
        // Returns the supplied default; getBooleanConfig in BusinessProxy receives that default.
        return defaultValue;
    }

    /**
     * Overrides the interface default so Configuration is not queried, even for non-empty keys.
     */
    @Override
    public String getConfigOrDefault(String configKey, String defaultValue) {
        return defaultValue;
    }

    /**
     * Returning itself lets one instance fill both the provider and business roles in
     * BusinessProxy's fallback.
     */
    @Override
    public ImageBusiness getImageBusiness() {
        return this;
    }
}
