/*
 * Supplies a background download with its storage scene directory and business name.
 */
package com.valdanor.netbar.base.download.bg;

import com.valdanor.netbar.base.storage.dir.SceneDir;

public interface BgDownloadContext {

    SceneDir getStorageConfig();

    String getBizName();
}
