package com.valdanor.almighty.bean;

/**
 * Result callback with model wait
 *
 */
public interface AlmightyCallbackWait<T> extends AlmightyCallback<T> {

    /**
     * Called when waiting for a download
     */
    void onDownload();
}
