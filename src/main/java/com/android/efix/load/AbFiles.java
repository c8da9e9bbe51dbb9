/*
 * Copies a fixed set of remote config switches into marker files in the efix directory, so other
 * code can test a switch by checking whether a file exists, without a config lookup.
 * ResourcesInsurance does this in a static initializer. syncAbFlags rewrites every marker from
 * current config, and existsInFilesDir only checks for the file. The directory is resolved once
 * and then cached in appFilesDir.
 */
package com.android.efix.load;

import android.app.Application;
import android.app.PddActivityThread;
import android.text.TextUtils;

import com.android.efix.EfixAdapterHolder;
import com.android.efix.EfixLogger;
import com.android.efix.storage.StorageHelper;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.io.File;

public class AbFiles {
    private static File appFilesDir;
    /**
     * These two keys are the environment's channel and device id, so their marker files are named
     * after those values.
     */
    public static final String patchKeyA = EfixAdapterHolder.getAdapter().getEnvironment().getChannel();
    public static final String patchKeyB = EfixAdapterHolder.getAdapter().getEnvironment().getDeviceId();
    // EfixPatchProxy: report handled patch exceptions to the crash plugin; take the optimized invoke path
    public static final String reportExceptionAb = "ab_efix_report_proxy_exception";
    public static final String optInvokeAb = "ab_efix_opt_invoke";
    public static boolean existsInFilesDir(String key) {
        return new File(getFilesDir(), key).exists();
    }

    // 把 ab 标签同步为本地文件
    static void syncAbFlags() {
        syncAbFlag("ab_efix_disable_application_insurance_77100");
        // 异常上报 ab
        syncAbFlag("ab_efix_disable_report_load_res_exception_77100");
        // 跟随 ApplicationInfo 注入的 ab
        syncAbFlag("exp_efix_inject_ApplicationInfo_77309");
        syncAbFlag(reportExceptionAb);
        syncAbFlag(optInvokeAb);
        syncAbFlag(patchKeyA);
        syncAbFlag(patchKeyB);

    }


    /**
     * On first use, resolves the efix directory through a StorageHelper built for the current
     * application, then returns the cached File on later calls.
     */
    private static File getFilesDir() {
        if (appFilesDir == null) {
            Application application = PddActivityThread.getApplication();
            StorageHelper storageHelper = new StorageHelper(application);
            appFilesDir = storageHelper.getEfixDir();
        }
        return appFilesDir;
    }

    /**
     * A marker exists only when the value is "true" in any case. An empty value removes the file,
     * as does any other value such as "false" or "1". When the value is "true" and the file
     * already exists, it is left as it is.
     */
    private static void syncAbFlag(String key) {
        String value = RemoteConfig.getInstance().getStringWithDefault(key, "");
        File file = new File(getFilesDir(), key);
        EfixLogger.infoFormat("EfixFileAb", "update ab: %s, %s", key, value);

        if (TextUtils.isEmpty(value)) {
            if (file.exists()) {
                StorageHelper.deleteFile(file);
            }
            return;
        }

        boolean flag = "true".equalsIgnoreCase(value);
        if (flag) {
            if (file.exists()) {
                return;
            }
            StorageHelper.createFile(file);
        } else {
            if (file.exists()) {
                StorageHelper.deleteFile(file);
            }
        }
    }
}
