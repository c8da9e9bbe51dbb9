/*
 * Declares operations on named files: batch downloads through download and downloadSo, each with a
 * listener, a wifiOnly flag and a prefix; adding and removing blacklist entries; per-file version,
 * path and update-state lookups; and a single download keyed by algorithm id.
 */
package com.valdanor.almighty.file;

import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;

import java.util.List;

public interface AlmightyFileSystem {
    void download(List<String> names, AlmightyFileDownloadListener listener, boolean wifiOnly, String prefix);

    void addBlacklist(List<String> names);

    void removeBlacklist(List<String> names);

    void downloadSo(List<String> names, AlmightyFileDownloadListener listener, boolean wifiOnly, String prefix);

    String getVersion(String fileName);

    String getPath(String fileName);

    boolean isUpdating(String fileName);

    void downloadFile(String algorithmId, AlmightyFileDownloadListener listener);
}
