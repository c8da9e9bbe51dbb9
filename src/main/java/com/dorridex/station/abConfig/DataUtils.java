/*
 * Static entry point that forwards each call unchanged to a single shared ABProvider, which is
 * DefaultABProvider until setProvider replaces it.
 */
package com.dorridex.station.abConfig;

import com.dorridex.station.UploadImageListener;

public class DataUtils {
    /**
     * Passing null to setProvider makes every later forwarding call throw NullPointerException,
     * since none of them checks the field.
     */
    private static ABProvider provider = new DefaultABProvider();

    public static void setProvider(ABProvider provider) {
        DataUtils.provider = provider;
    }

    public static String getConfig(String key, String defaultVal) {
        return provider.getConfig(key, defaultVal);
    }

    public static boolean isHit(String key, boolean defaultVal) {
        return provider.isHit(key, defaultVal);
    }

    /**
     * Arguments are passed by position, so totalStr becomes the provider's key and tag its
     * command.
     */
    public static void ocrRequest(String totalStr, String tag) {
        provider.ocrRequest(totalStr, tag);
    }

    public static void uploadNativeTrace(String throwType, String throwCause, String throwStack, String extraInfo) {
        provider.uploadNativeTrace(throwType, throwCause, throwStack, extraInfo);
    }

    public static String getExtraData() {
        return provider.getExtraData();
    }

    public static void uploadImage(String imageName, byte[] image, UploadImageListener listener) {
        provider.uploadImage(imageName, image, listener);
    }

    public static void kibanaReport(long startTimeMillis, String errorMessage){
        provider.kibanaReport(startTimeMillis,errorMessage);
    }
}
