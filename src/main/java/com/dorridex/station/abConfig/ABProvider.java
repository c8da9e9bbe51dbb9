/*
 * Pluggable backend for config lookups, flag checks, reporting calls and image uploads with
 * callbacks; DataUtils forwards each of its static calls to the one installed implementation.
 */
package com.dorridex.station.abConfig;

import com.dorridex.station.UploadImageListener;

public interface ABProvider {
    String getConfig(String key, String defaultVal);

    boolean isHit(String key, boolean defaultVal);

    void kibanaReport(long startTimeMillis, String errorMessage);

    void ocrRequest(String key, String command);

    void uploadImage(String imageName, byte[] image, UploadImageListener listener);

    void uploadNativeTrace(String throwType, String throwCause, String throwStack, String extraInfo);

    String getExtraData();
}
