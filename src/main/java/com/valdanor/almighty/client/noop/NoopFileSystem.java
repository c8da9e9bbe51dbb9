/*
 * File system that performs no downloads and keeps no blacklist. Path and version lookups return
 * null and isUpdating returns false for any input.
 */
package com.valdanor.almighty.client.noop;

import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;

import java.util.List;

public class NoopFileSystem implements AlmightyFileSystem {
    @Override
    public void addBlacklist(List<String> list) {
    }

    /**
     * This class never calls back the listener passed here.
     */
    @Override
    public void downloadFile(String path, AlmightyFileDownloadListener listener) {
    }

    @Override
    public void downloadSo(List<String> pathList, AlmightyFileDownloadListener listener, boolean inApp, String userScene) {
    }

    @Override
    public void download(List<String> list, AlmightyFileDownloadListener listener, boolean blackList, String userScene) {
    }


    /**
     * Returns null for any path, so callers must handle a missing result.
     */
    @Override
    public String getPath(String path) {
        return null;
    }

    @Override
    public String getVersion(String path) {
        return null;
    }

    @Override
    public boolean isUpdating(String path) {
        return false;
    }

    @Override
    public void removeBlacklist(List<String> list) {
    }
}
