/*
 * Pluggable backend behind DataUtils: request and log reporting, string and flag lookups with
 * caller defaults, and callback-based image upload.
 */
package com.dorridex.ocr.abConfig;

import com.dorridex.ocr.UploadImageListener;

public interface ABProvider {
    void ocrRequest(String tag, String body);
    void kibanaReport(long logTime, String extra);
    String getConfig(String key, String defaultVal);
    String getExtraData();
    boolean isHit(String key, boolean defaultVal);
    void uploadImage(final String key, byte[] images, UploadImageListener listener);
}
