/*
 * No-op ABProvider: reporting calls do nothing, lookups return the caller's default, and
 * getExtraData returns null.
 */
package com.dorridex.ocr.abConfig;

import com.dorridex.ocr.UploadImageListener;

public class DefaultABProvider implements ABProvider{
    @Override
    public void ocrRequest(String tag, String body){

    }

    @Override
    public void kibanaReport(long logTime, String extra){

    }

    @Override
    public String getConfig(String key, String defaultVal){
        return defaultVal;
    }

    @Override
    public String getExtraData(){
        return null;
    }

    @Override
    public boolean isHit(String key, boolean defaultVal){
        return defaultVal;
    }

    /**
     * Never invokes the listener, so under this provider PhoneOcr's upload callbacks never run.
     */
    @Override
    public void uploadImage(final String key, byte[] images, UploadImageListener listener){

    }
}
