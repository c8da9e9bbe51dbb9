/*
 * Holds settings shared across domains, with signing on, a 30000 timeout and a disk cache limit of
 * 10000 by default; ConfigManager hands out a default instance when the delegate supplies none.
 */
package com.valdanor.pinduoduo.event.config;

public class EventGeneralConfig {
    private boolean signatureEnabled = true;
    private int timeoutInterval = 30000;
    private int diskCacheLimit = 10000;

    public int getDiskCacheLimit() {
        return diskCacheLimit;
    }

    public boolean isSignatureEnabled() {
        return signatureEnabled;
    }

    public void setDiskCacheLimit(int diskCacheLimit) {
        this.diskCacheLimit = diskCacheLimit;
    }

    public void setSignatureEnabled(boolean signatureEnabled) {
        this.signatureEnabled = signatureEnabled;
    }

    @Override
    public String toString() {
        return "EventGeneralConfig{" +
            "signatureEnabled=" + signatureEnabled +
            ", timeoutInterval=" + timeoutInterval +
            ", diskCacheLimit=" + diskCacheLimit +
            '}';
    }
}
