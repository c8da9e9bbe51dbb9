/*
 * Resolves scene directories under the app's internal files directory and creates them when
 * missing; an empty scene dir name falls back to SceneType.OTHER, and a null context falls back to
 * the Application.
 */
package com.valdanor.station.util.storage;

import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.File;

/**
 * 内部存储在应用卸载时，会跟着一起删除
 */
public class InternalStorage {

    /**
     * 获取指定目录(私有)
     *
     * @param sceneType 存储目录
     * @param context 上下文
     * @return 目标目录
     */
    public static File getSceneDir(SceneType sceneType, Context context) {
        if (!TextUtils.isEmpty(sceneType.getDir())) {
            File file = new File(getContextFilesDir(context), sceneType.getDir());
            ensureDir(file);
            return file;
        } else {
            PLog.i("InternalStorage", "sceneType.getDir isEmpty");
            // Without this fallback an empty name would resolve to the files directory itself;
            // OTHER maps it to its "other" subfolder.
            File notWhiteList = new File(getContextFilesDir(context), SceneType.OTHER.getDir());
            ensureDir(notWhiteList);
            return notWhiteList;
        }
    }

    /**
     * 存储路径
     *
     * @param context 上下文
     * @return 存储路径
     */
    private static File getContextFilesDir(Context context) {
        if (context == null) {
            PLog.i("InternalStorage", "context is null");
            // Used whenever no context is given, so the result is the Application's files
            // directory.
            return PddActivityThread.getApplication().getFilesDir();
        } else {
            return NullSafeOps.safeGetFilesDir(context);
        }
    }

    private static boolean ensureDir(File dirIs) {
        boolean exists = NullSafeOps.safeFileExists(dirIs);

        if (exists) {
            return true;
        } else {
            return dirIs.mkdirs();
        }
    }
}
