/*
 * Fallback ABProvider that returns the caller's default from getConfig and isHit and returns null
 * from getExtraData. It ignores reports, requests, traces and uploads.
 */
package com.dorridex.station.abConfig;

import com.dorridex.station.UploadImageListener;

public class DefaultABProvider implements ABProvider {
    @Override
    public String getConfig(String key, String defaultVal) {
        return defaultVal;
    }

    @Override
    public boolean isHit(String key, boolean defaultVal) {
        return defaultVal;
    }

    @Override
    public void kibanaReport(long costTime, String totalStr) {
        //nothing to do
    }

    @Override
    public void ocrRequest(String totalStr, String env) {
        //nothing to do
    }

    @Override
    public void uploadNativeTrace(String throwType, String throwCause, String throwStack, String extraInfo) {
        //nothing to do
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public void uploadImage(String imageName, byte[] uploadArray, UploadImageListener listener) {
        //nothing to do
    }
}
