/*
 * Resolves a named subdirectory under the app's files directory and creates it if absent.
 */
package com.valdanor.netbar.base.storage.dir;

import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.File;

/**
 * Desc: 应用内部存储
 */
public class InternalStorage {

    // -------------------------------------------二级目录--------------------------------------------

    public static File getSceneDir(SceneDir sceneType, Context context) {
        // A null scene or an empty name falls back to the OTHER directory instead of returning
        // null.
        if (sceneType == null || TextUtils.isEmpty(sceneType.getDir())) {
            PLog.i("InternalStorage", "sceneType is null or sceneType.getDir isEmpty");
            File sceneDir = new File(getBaseDir(context), StorageScene.OTHER.getDir());
            ensureDir(sceneDir);
            return sceneDir;
        }
        File sceneDir = new File(getBaseDir(context), sceneType.getDir());
        // The result of ensureDir is not checked, so the File is returned even if mkdirs failed.
        ensureDir(sceneDir);
        return sceneDir;
    }


    // -----------------------------------------------private-------------------------------------------

    private static File getBaseDir(Context context) {
        // With no context, the files directory of the current application is used.
        if (context == null) {
            PLog.i("InternalStorage", "context is null");
            return PddActivityThread.getApplication().getFilesDir();
        }
        return NullSafeOps.safeGetFilesDir(context);
    }

    private static boolean ensureDir(File dir) {
        // Short-circuits, so mkdirs runs only when the directory does not already exist.
        return NullSafeOps.safeFileExists(dir) || dir.mkdirs();
    }
}
