/*
 * Static facade that forwards every call unchanged to one shared ABProvider, which is a
 * DefaultABProvider until setProvider installs another.
 */
package com.dorridex.ocr.abConfig;

import com.dorridex.ocr.UploadImageListener;

public class DataUtils {
    private static ABProvider provider = new DefaultABProvider();
    public static void ocrRequest(String tag, String body){
        provider.ocrRequest(tag, body);
    }

    public static void kibanaReport(long logTime, String extra){
        provider.kibanaReport(logTime, extra);
    }


    public static void uploadImage(final String key, byte[] images, UploadImageListener listener){
        provider.uploadImage(key, images, listener);
    }

    public static String getConfig(String key, String defaultVal){
        return provider.getConfig(key, defaultVal);
    }

    public static String getExtraData(){
        return provider.getExtraData();
    }

    public static boolean isHit(String key, boolean defaultVal){
        return provider.isHit(key, defaultVal);
    }

    /**
     * Replaces the backend for all later calls, including PhoneOcr uploads; passing null makes
     * every later facade call throw NullPointerException.
     */
    public static void setProvider(ABProvider provider){
        DataUtils.provider = provider;
    }
}
