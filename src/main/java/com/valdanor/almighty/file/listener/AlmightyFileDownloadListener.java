/*
 * Download result callback. The two-argument onFailed by default forwards only its first argument
 * to onFailed(String), so name is dropped.
 */
package com.valdanor.almighty.file.listener;

public interface AlmightyFileDownloadListener {
    void onSuccess(String path);

    void onFailed(String name);

    default void onFailed(String allFailed, String name) {
        onFailed(allFailed);
    }
}
