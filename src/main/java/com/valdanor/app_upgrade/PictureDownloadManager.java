/*
 * Makes sure the upgrade dialog's banner picture is on disk. It reads a url-and-md5 JSON from
 * remote configuration and falls back to a built-in pair when the config is empty, unparseable or
 * parses to null. The download is skipped when the saved picture already has the expected MD5.
 * Otherwise the picture is fetched into one fixed file in app storage. The saved path is updated
 * only when the new file's MD5 matches, so a mismatch triggers another attempt on the next call.
 */
package com.valdanor.app_upgrade;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.upgrade.log.CommonLog;
import com.valdanor.pinduoduo.upgrade.util.FileMd5Util;
import com.valdanor.pinduoduo.upgrade.util.TrackerReporter;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * 图片下载 管理
 */
public class PictureDownloadManager {
    public static void downloadPicture(Context context) {
        Logger.i("Upgrade.DownLoadPictureManager", "downloadPicture");
        final PictureConfig2 pictureConfig = readPictureConfig();
        String path = UpgradePrefs.getInstance().getPicturePath();

        boolean needDownload = true;
        // An empty saved path, a missing file or a changed md5 in the config all cause a new
        // download.
        if (!TextUtils.isEmpty(path) && NullSafeOps.safeStringEquals(pictureConfig.md5, FileMd5Util.getFileMd5(new File(path)))) {
            needDownload = false;
            Logger.i("Upgrade.DownLoadPictureManager", "had download");
        }

        if (!needDownload) {
            return;
        }

        File file;

        try {
            // The file name is fixed, so each download overwrites the previous picture. Any
            // failure to resolve the files directory ends the call without reporting.
            String filePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "upgrade_picture.png";
            file = new File(filePath);
        } catch (Exception e) {
            Logger.i("Upgrade.DownLoadPictureManager", "createFile failed");
            return;
        }

        QuickCall.newWebBuilder(pictureConfig.url).build().download(file, new QuickCall.ProgressCallback() {
            @Override
            public void onFailure(IOException e) {
                HashMap<String, String> params = new HashMap<>();
                NullSafeOps.safeMapPut(params, "event", "downloadPicture");
                NullSafeOps.safeMapPut(params, "result", "failed");

                // Failures and successes go to the same report id, told apart by the result field.
                TrackerReporter.report(10295L, null, params, null, null);
            }

            @Override
            public void onProgress(long bytes, long total) {

            }

            @Override
            public void onDownloaded(File localFile) {
                HashMap<String, String> params = new HashMap<>();
                NullSafeOps.safeMapPut(params, "event", "downloadPicture");
                NullSafeOps.safeMapPut(params, "result", "success");

                TrackerReporter.report(10295L, null, params, null, null);
                // The path is saved only on a match. After a mismatch the stored path either stays
                // unset or points at this same file with the wrong hash, so the next launch
                // downloads again.
                if (NullSafeOps.safeStringEquals(pictureConfig.md5, FileMd5Util.getFileMd5(localFile))) {
                    UpgradePrefs.getInstance().setPicturePath(localFile.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Never returns null; every failure path returns the built-in default pair.
     */
    private static PictureConfig2 readPictureConfig() {
        String upgradePictureConfig = Configuration.getInstance().getConfiguration("upgrade.upgrade_picture", "");

        if (!TextUtils.isEmpty(upgradePictureConfig)) {
            CommonLog.log("Upgrade.DownLoadPictureManager", "[readUpgradePictureConfig] upgradePictureConfig:" + upgradePictureConfig);

            Type type = new TypeToken<PictureConfig2>() {
            }.getType();


            PictureConfig2 pictureConfig;
            try {
                Gson gson = (Gson) Foundation.getInstance().getServices().getDefaultGson().get();
                // The JSON text "null" parses to null and falls through to the default below.
                pictureConfig = gson.fromJson(upgradePictureConfig, type);
            } catch (Exception e) {
                CommonLog.log("Upgrade.DownLoadPictureManager", "[readUpgradePictureConfig] 解析Json异常 upgradePictureConfig:" + upgradePictureConfig);
                return new PictureConfig2("https://static.example/upgrade/default_picture.png", "047D00CE52551DCEDC5F847B0665E022");
            }

            if (pictureConfig != null) {
                return pictureConfig;
            }
        } else {
            CommonLog.log("Upgrade.DownLoadPictureManager", "[readUpgradePictureConfig] null.");
        }

        return new PictureConfig2("https://static.example/upgrade/default_picture.png", "047D00CE52551DCEDC5F847B0665E022");
    }

    /**
     * The fields are filled by Gson from the config JSON or by the default pair above.
     */
    private static class PictureConfig2 implements Serializable {
        public final String url;
        public final String md5;

        public PictureConfig2(String url, String md5) {
            this.url = url;
            this.md5 = md5;
        }
    }
}
