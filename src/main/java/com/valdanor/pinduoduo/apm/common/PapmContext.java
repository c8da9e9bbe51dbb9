package com.valdanor.pinduoduo.apm.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.api.ActivityLifecycleAdapter;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.SoUuidUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The apm modules' shared state: the application and the host's {@link ApmConfig}, the process
 * (name, start time, foreground state), the apm's own folder and preferences. {@link #init} is
 * called once by the host when the application is created.
 */
public class PapmContext {

    private static final String TAG = "Papm.Context";
    private static final PapmContext INSTANCE = new PapmContext();
    /** Longest time, in seconds, the crash capture waits for a dump. */
    private static final long DURATION_LIMIT_SECONDS = 10;

    private final long processStartElapsed = SystemClock.elapsedRealtime();
    private final long processStartWallTime = System.currentTimeMillis();
    private final List<Application.ActivityLifecycleCallbacks> lifecycleListeners = new CopyOnWriteArrayList<>();

    private volatile boolean initialized;
    private volatile Application application;
    private volatile ApmConfig config = new ApmConfig() {
    };
    private volatile String processName;
    private volatile boolean soUuidDirty;
    private int startedActivities;
    private int resumedActivities;
    private boolean userActed;

    public static PapmContext getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the apm to the application and the host's config; a second call changes nothing.
     */
    public synchronized void init(Application app, ApmConfig apmConfig) {
        if (initialized || app == null) {
            return;
        }
        application = app;
        if (apmConfig != null) {
            config = apmConfig;
        }
        processName = CommonUtil.getProcessNameFromSystem(app);
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                for (Application.ActivityLifecycleCallbacks l : lifecycleListeners) {
                    l.onActivityCreated(activity, savedInstanceState);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                synchronized (PapmContext.this) {
                    startedActivities++;
                }
                for (Application.ActivityLifecycleCallbacks l : lifecycleListeners) {
                    l.onActivityStarted(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                synchronized (PapmContext.this) {
                    resumedActivities++;
                    userActed = true;
                }
                for (Application.ActivityLifecycleCallbacks l : lifecycleListeners) {
                    l.onActivityResumed(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                synchronized (PapmContext.this) {
                    resumedActivities = Math.max(0, resumedActivities - 1);
                }
                for (Application.ActivityLifecycleCallbacks l : lifecycleListeners) {
                    l.onActivityPaused(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                synchronized (PapmContext.this) {
                    startedActivities = Math.max(0, startedActivities - 1);
                }
                for (Application.ActivityLifecycleCallbacks l : lifecycleListeners) {
                    l.onActivityStopped(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                for (Application.ActivityLifecycleCallbacks l : lifecycleListeners) {
                    l.onActivitySaveInstanceState(activity, outState);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                for (Application.ActivityLifecycleCallbacks l : lifecycleListeners) {
                    l.onActivityDestroyed(activity);
                }
            }
        });
        initialized = true;
        Log2.info(TAG, "papm init in process " + processName);
        // Build ids noted before init are written now.
        if (soUuidDirty) {
            soUuidDirty = false;
            WorkThreadManager.getInstance().executeTask(SoUuidUtil.updateSoUuidMapV1Task);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Application getApplication() {
        return application;
    }

    public ApmConfig getConfig() {
        return config;
    }

    public void addLifecycleListener(Application.ActivityLifecycleCallbacks listener) {
        if (listener != null && !lifecycleListeners.contains(listener)) {
            lifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListener(Application.ActivityLifecycleCallbacks listener) {
        lifecycleListeners.remove(listener);
    }

    //region process

    public String getProcessName() {
        String name = processName;
        if (TextUtils.isEmpty(name) && application != null) {
            name = CommonUtil.getProcessNameFromSystem(application);
            processName = name;
        }
        return name == null ? "" : name;
    }

    /** "main" for the main process, else the part after the ':' ("titan" for "pkg:titan"). */
    public String getShortProcessName() {
        String name = getProcessName();
        int index = name.indexOf(':');
        if (index >= 0 && index < name.length() - 1) {
            return name.substring(index + 1);
        }
        return "main";
    }

    public boolean isMainProcess() {
        Application app = application;
        if (app == null) {
            return false;
        }
        return TextUtils.equals(app.getPackageName(), getProcessName());
    }

    /** Names of this app's processes now running. */
    public Set<String> getProcessNames() {
        Set<String> names = new LinkedHashSet<>();
        Application app = application;
        if (app == null) {
            return names;
        }
        try {
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> infos = am == null ? null : am.getRunningAppProcesses();
            if (infos != null) {
                int uid = Process.myUid();
                for (ActivityManager.RunningAppProcessInfo info : infos) {
                    if (info.uid == uid && info.processName != null) {
                        names.add(info.processName);
                    }
                }
            }
        } catch (Throwable t) {
            Log2.warnWithCause(TAG, "getProcessNames error", t);
        }
        return names;
    }

    /** When this process started, on the elapsedRealtime clock. */
    public long getProcessStartTimeMs() {
        return processStartElapsed;
    }

    /** When this process started, on the wall clock. */
    public long getProcessStartWallTime() {
        return processStartWallTime;
    }

    public long getElapsedSinceStart() {
        return SystemClock.elapsedRealtime() - processStartElapsed;
    }

    public long getElapsedSeconds() {
        return getElapsedSinceStart() / 1000;
    }

    /** How long the process has lived, in seconds. */
    public long getLiveTime() {
        return getElapsedSeconds();
    }

    public long getDurationLimit() {
        return DURATION_LIMIT_SECONDS;
    }

    //endregion

    //region foreground

    /** Whether an activity of this process is started (visible). */
    public synchronized boolean isInForeground() {
        return startedActivities > 0;
    }

    public boolean isAppForeground() {
        Application app = application;
        if (isInForeground()) {
            return true;
        }
        return app != null && CommonUtil.isAppInForeground(app);
    }

    /** Whether an activity of this process is resumed. */
    public synchronized boolean isResumed() {
        return resumedActivities > 0;
    }

    /** Whether the user has brought any activity of this process to the front yet. */
    public synchronized boolean getUserActionSign() {
        return userActed;
    }

    //endregion

    //region storage

    /** The apm's folder in the app's files; made on first use. */
    public String getPapmDir() {
        Application app = application;
        if (app == null) {
            return "";
        }
        File dir = new File(app.getFilesDir(), "papm");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** Preferences of this process's apm. */
    public SharedPreferences getSharedPrefs() {
        return getSharedPrefsByName(getShortProcessName());
    }

    /** Preferences of the apm of the named process ("main" for the main process). */
    public SharedPreferences getSharedPrefsByName(String shortProcessName) {
        return application.getSharedPreferences("papm_" + shortProcessName, Context.MODE_PRIVATE);
    }

    //endregion

    //region report data

    /** Data every report carries: the process, the device and what the host adds. */
    public Map<String, String> getCommonOtherData() {
        Map<String, String> data = new HashMap<>();
        data.put("processName", getProcessName());
        data.put("foreground", isInForeground() ? "1" : "0");
        data.put("liveTime", String.valueOf(getElapsedSeconds()));
        Map<String, String> custom = config.getCustomData();
        if (custom != null) {
            data.putAll(custom);
        }
        return data;
    }

    /** The host's extra information for reports. */
    public Map<String, String> getExtraInfo() {
        Map<String, String> extra = config.getExtraInfo();
        return extra == null ? new HashMap<String, String>() : extra;
    }

    /** The host's extra data for reports, such as its page info. */
    public Map<String, String> getExtraData() {
        Map<String, String> data = new HashMap<>();
        Map<String, String> external = config.getExternalInfo();
        if (external != null) {
            data.putAll(external);
        }
        Map<String, String> page = config.getPageInfoMap();
        if (page != null) {
            data.putAll(page);
        }
        return data;
    }

    /** Facts of this build and device, kept beside a process exit record. */
    public Map<String, String> getBuiltinInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("appVersion", config.getAppVersion());
        info.put("internalNo", config.getInternalNo());
        info.put("processName", getProcessName());
        info.put("pid", String.valueOf(Process.myPid()));
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        return info;
    }

    //endregion

    //region so uuid

    /** Notes a loaded library's build id; before init it is kept until init writes it. */
    public void putSoUuid(String soName, String soUuid) {
        SoUuidUtil.updateSoUuid(soName, soUuid);
    }

    /** Marks the so uuid records as changed before init, so init writes them. */
    public void markSoUuidDirty() {
        soUuidDirty = true;
    }

    //endregion
}
