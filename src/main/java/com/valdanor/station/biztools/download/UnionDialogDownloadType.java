/*
 * Names background downloads for dialog content, pairing each with a business key and a storage
 * directory.
 */
package com.valdanor.station.biztools.download;

import com.valdanor.netbar.base.download.bg.BgDownloadContext;
import com.valdanor.netbar.base.storage.dir.SceneDir;
import com.valdanor.station.util.storage.SceneType;

public enum UnionDialogDownloadType implements BgDownloadContext {

    /**
     * 弹窗内容音频下载
     */
    UNION_DIALOG_AUDIO_DOWNLOAD("union_dialog_audio_download", SceneType.TEMP_AUDIO);

    /**
     * Business key returned by getBizName.
     */
    public final String downloadKey;

    /**
     * Storage directory returned by getStorageConfig; for the audio entry it is
     * SceneType.TEMP_AUDIO.
     */
    public SceneDir storageDirectory;

    UnionDialogDownloadType(String downloadKey, SceneDir storageDirectory) {
        this.downloadKey = downloadKey;
        this.storageDirectory = storageDirectory;
    }


    @Override
    public String getBizName() {
        return downloadKey;
    }

    @Override
    public SceneDir getStorageConfig() {
        return this.storageDirectory;
    }
}
