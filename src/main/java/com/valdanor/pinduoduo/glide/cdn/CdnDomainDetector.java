/*
 * Offers two checks of whether an image URL belongs to the app's own CDN. isCdnHost looks the host
 * up in the domain config, while isOwnHost makes a blocking GET and compares the body text.
 * isOwnHost never throws and answers false on any failure.
 */
package com.valdanor.pinduoduo.glide.cdn;

import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.glide.config.ImageConfigManager;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CdnDomainDetector {

    /**
     * Whether the URL's host is one of the image hosts the domain config trusts. This is a local
     * check; isOwnHost asks the host itself.
     */
    public static boolean isCdnHost(String url) {
        return ImageConfigManager.getInstance().isTrustedImageHost(com.valdanor.basiccomponent.cdn.util.UrlUtil.getHost(url));
    }

    public static boolean isOwnHost(String imageUrl) {
        // The probe requests the rewritten URL, passing null options.
        Pair<String, Boolean> replaceResult = ImageConfigManager.getInstance().replaceH3Domain(imageUrl, null);
        String url = replaceResult.first;
        boolean isOwnHost = false;
        long fetchTime = com.bumptech.glide.util.LogTime.getLogTime();
        Response response = null;
        try {
            Request.Builder httpRequestBuilder = new Request.Builder().url(url);
            httpRequestBuilder.header("User-Agent", BusinessProxy.getCacheKey());
            Request httpRequest = httpRequestBuilder.build();

            // execute blocks the calling thread until a response or an exception.
            response = OkHttpProvider.getInstance().getClient().newCall(httpRequest).execute();
            if (response != null) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String detectResult = responseBody.string();
                    Logger.d("Image.OkHttpDomainDetect", "detect result:%s, cost:%d, url:%s", detectResult, com.bumptech.glide.util.LogTime.getElapsedMillis(fetchTime), url);
                    // True only when the whole body equals the fixed token, ignoring case;
                    // surrounding whitespace or any other text gives false.
                    isOwnHost = "pdd".equalsIgnoreCase(detectResult);
                } else {
                    Logger.w("Image.OkHttpDomainDetect", "cdn detect response.body() null, cost:%d, url:%s", com.bumptech.glide.util.LogTime.getElapsedMillis(fetchTime), url);
                }
            } else {
                Logger.w("Image.OkHttpDomainDetect", "cdn detect response null, cost:%d, url:%s", com.bumptech.glide.util.LogTime.getElapsedMillis(fetchTime), url);
            }
        } catch (Exception e) {
            // Any exception, including an invalid URL rejected by Request.Builder, is logged and
            // leaves the result false.
            Logger.e("Image.OkHttpDomainDetect", "detect host has e:%s, url:%s", e.toString(), url);
        } finally {
            // Closing the response releases the connection whether or not the body was read.
            if (response != null) {
                response.close();
            }
        }

        return isOwnHost;
    }
}
