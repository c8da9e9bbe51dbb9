package com.valdanor.pinduoduo.apm.common.protocol;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;

import java.io.File;
import java.util.UUID;

/**
 * The fixed facts every apm report carries about the app and the device: ids, versions, screen,
 * root and debug state. Device facts are read once by {@link #initConfig()} (or on first use).
 */
public class ProtocolConfig {

    private static final String PROTOCOL_VERSION = "2";
    private static final ProtocolConfig INSTANCE = new ProtocolConfig();

    private volatile boolean inited;
    private String deviceId = "";
    private String screenSize = "";
    private String rooted = "0";
    private boolean debugMode;

    public static ProtocolConfig getInstance() {
        return INSTANCE;
    }

    private ApmConfig config() {
        return PapmContext.getInstance().getConfig();
    }

    /** Reads the device facts: the install's report id, the screen, root and debuggable state. */
    public synchronized void initConfig() {
        if (inited) {
            return;
        }
        Application app = PapmContext.getInstance().getApplication();
        if (app == null) {
            return;
        }
        SharedPreferences prefs = PapmContext.getInstance().getSharedPrefsByName("main");
        String id = prefs.getString("papm_device_id", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("papm_device_id", id).apply();
        }
        deviceId = id;
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        screenSize = dm.widthPixels + "*" + dm.heightPixels;
        rooted = isRooted() ? "1" : "0";
        debugMode = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        inited = true;
    }

    private void ensureInit() {
        if (!inited) {
            initConfig();
        }
    }

    private static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public String getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    public String getAppId() {
        return config().getAppId();
    }

    public String getChannel() {
        return config().getChannel();
    }

    public String getChannelCode() {
        return config().getChannelId();
    }

    public String getInternalNo() {
        return config().getInternalNo();
    }

    /** Report id of this install, kept across runs. */
    public String getDeviceId() {
        ensureInit();
        return deviceId;
    }

    /** Same as the device id: the install's report id. */
    public String getUuid() {
        return getDeviceId();
    }

    /** Width*height in pixels. */
    public String getScreenSize() {
        ensureInit();
        return screenSize;
    }

    /** "1" on a rooted device, else "0". */
    public String getRooted() {
        ensureInit();
        return rooted;
    }

    public String getOsName() {
        return "Android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getProductName() {
        return Build.PRODUCT;
    }

    /** Text telling the report's protocol, app version and process. */
    public String getReportDetail() {
        return "protocol=" + PROTOCOL_VERSION + ";version=" + config().getVersion()
                + ";process=" + PapmContext.getInstance().getProcessName();
    }

    /** Whether the app is a debuggable build. */
    public boolean isDebugMode() {
        ensureInit();
        return debugMode;
    }

    public boolean isDebuggerAttached() {
        return Debug.isDebuggerConnected();
    }

    /** Whether a debugger is waiting for or attached to this process. */
    public boolean isDebugPortOpen() {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    public boolean isDebugging() {
        return isDebugMode() && isDebugPortOpen();
    }

    /** Reports go out at once, not in batches, in a debuggable build. */
    public boolean isImmediateMode() {
        return isDebugMode();
    }

    /** The frame-rate monitor runs in debuggable builds. */
    public boolean useFpsMonitor() {
        return isDebugMode();
    }
}
