/*
 * Static constructors that hide the concrete holder types; each one passes its arguments through
 * in the same order, so their meaning follows the chosen constructor's parameters.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

public class PreloadHolderFactory {
    public static PreloadHolder newUrlHolder(String ldsUrl, String ssrUrl, String ssrApi, String tag) {
        return new LdsHolder(ldsUrl, ssrUrl, ssrApi, tag);
    }

    public static PreloadHolder newBundleHolder(String bundle, String preloadBundle, String type) {
        return new UrlPreloadHolder(bundle, preloadBundle, type);
    }

    public static PreloadHolder newUrlWithDataHolder(String lego, String template, String legoUrl, String preloadLegoUrl, boolean isString) {
        return new UrlWithDataPreloadHolder(lego, template, legoUrl, preloadLegoUrl, isString);
    }
}
