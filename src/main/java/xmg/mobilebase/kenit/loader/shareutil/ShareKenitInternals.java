package xmg.mobilebase.kenit.loader.shareutil;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The patch state that the loader and the app share across starts and processes (patch version,
 * sequence, sampling rate, what was reported last), and the app's processes for a restart.
 */
public class ShareKenitInternals {

    private static final String KEY_PATCH_SEQ = "patch_seq";
    private static final String KEY_CURRENT_PATCH_SEQ = "current_patch_seq";
    private static final String KEY_DOWNLOAD_PATCH_VERSION = "download_patch_version";
    private static final String KEY_PATCH_VERSION = "patch_version";
    private static final String KEY_PATCH_MD5 = "patch_md5";
    private static final String KEY_APPLY_ALL_PROCESS = "apply_all_process";
    private static final String KEY_LOAD_SAMPLE_RATE = "patch_load_sample_rate";
    private static final String KEY_LAST_DEX2OAT_VERSION = "last_dex2oat_version";
    private static final String KEY_LAST_REPORT_PATCH_VERSION = "last_report_patch_version_";

    /**
     * How long building the patched class loader took at this start, in milliseconds.
     */
    public static volatile long createNewClassLoaderCostTime;

    private static volatile boolean pageReady;
    private static volatile String processName;
    private static final Set<String> killAllOtherProcessName = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> killProcessExceptMainName = Collections.synchronizedSet(new HashSet<String>());

    private static SharedPreferences prefs(Context context) {
        return KenitSpUtils.prefs(context);
    }

    public static int getPatchSeqWithSharedPreferences(Context context) {
        return prefs(context).getInt(KEY_PATCH_SEQ, 0);
    }

    public static void setPatchSeqWithSharedPreferences(Context context, int patchSeq) {
        prefs(context).edit().putInt(KEY_PATCH_SEQ, patchSeq).commit();
    }

    public static void setCurrentPatchSeq(Context context, int patchSeq) {
        prefs(context).edit().putInt(KEY_CURRENT_PATCH_SEQ, patchSeq).commit();
    }

    public static int getDownloadPatchVersion(Context context) {
        return prefs(context).getInt(KEY_DOWNLOAD_PATCH_VERSION, 0);
    }

    public static void setDownloadPatchVersion(Context context, int version) {
        prefs(context).edit().putInt(KEY_DOWNLOAD_PATCH_VERSION, version).commit();
    }

    public static long getPatchVersion(Context context) {
        return prefs(context).getLong(KEY_PATCH_VERSION, 0L);
    }

    public static void setPatchVersion(Context context, long version) {
        prefs(context).edit().putLong(KEY_PATCH_VERSION, version).commit();
    }

    public static void setApplyAllProcessWithSharedPreferences(Context context, String md5, boolean applyAllProcess) {
        prefs(context).edit().putString(KEY_PATCH_MD5, md5).putBoolean(KEY_APPLY_ALL_PROCESS, applyAllProcess).commit();
    }

    public static int getPatchLoadSampleRate(Context context) {
        return prefs(context).getInt(KEY_LOAD_SAMPLE_RATE, 0);
    }

    public static void setPatchLoadSampleRate(Context context, int rate) {
        prefs(context).edit().putInt(KEY_LOAD_SAMPLE_RATE, rate).commit();
    }

    public static long getLastDex2oatVersion(Context context) {
        return prefs(context).getLong(KEY_LAST_DEX2OAT_VERSION, 0L);
    }

    public static void setLastDex2oatVersion(Context context, long version) {
        prefs(context).edit().putLong(KEY_LAST_DEX2OAT_VERSION, version).commit();
    }

    public static long getLastReportPatchVersion(Context context, String processName) {
        return prefs(context).getLong(KEY_LAST_REPORT_PATCH_VERSION + processName, 0L);
    }

    public static void setLastReportPatchVersion(Context context, String processName, long version) {
        prefs(context).edit().putLong(KEY_LAST_REPORT_PATCH_VERSION + processName, version).commit();
    }

    public static boolean isPageReady() {
        return pageReady;
    }

    public static void setPageReady(boolean ready) {
        pageReady = ready;
    }

    public static String getProcessName(Context context) {
        String name = processName;
        if (name != null) {
            return name;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == Process.myPid()) {
                        name = info.processName;
                        break;
                    }
                }
            }
        }
        if (name == null) {
            name = context.getPackageName();
        }
        processName = name;
        return name;
    }

    public static boolean isInMainProcess(Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

    /**
     * Kills every other process of this app; their names are kept for getkillAllOtherProcessName.
     */
    public static void killAllOtherProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.uid == Process.myUid() && info.pid != Process.myPid()) {
                killAllOtherProcessName.add(info.processName);
                Process.killProcess(info.pid);
            }
        }
    }

    public static Set<String> getkillAllOtherProcessName() {
        return new HashSet<>(killAllOtherProcessName);
    }

    public static Set<String> getkillProcessExceptMainName() {
        return new HashSet<>(killProcessExceptMainName);
    }
}
