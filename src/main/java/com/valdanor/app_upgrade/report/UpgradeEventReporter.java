package com.valdanor.app_upgrade.report;

import android.content.Context;

import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.pinduoduo.upgrade.util.TrackerReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends each upgrade step to tracker group 10295 with the offered build, internal number and
 * version, as UpgradeReporter does for downloads.
 */
public class UpgradeEventReporter {
    private static volatile UpgradeEventReporter instance;
    private final Context context;

    private UpgradeEventReporter(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static UpgradeEventReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (UpgradeEventReporter.class) {
                if (instance == null) {
                    instance = new UpgradeEventReporter(context);
                }
            }
        }
        return instance;
    }

    public void reportEvent(UpgradeEvent event, AppUpgradeInfo info) {
        Map<String, String> tags = new HashMap<>();
        tags.put("event", event.name());
        tags.put("code", String.valueOf(event.code));
        if (info != null) {
            tags.put("to_build_no", String.valueOf(info.buildNo));
            tags.put("to_internal_no", String.valueOf(info.internalNo));
            tags.put("to_version", String.valueOf(info.version));
            tags.put("upgrade_type", String.valueOf(info.upgradeType));
        }
        TrackerReporter.report(10295L, null, tags, null, null);
    }

    /**
     * The version the app now runs, reported on the first start after the installer ran.
     */
    public void reportInstall(int versionCode) {
        Map<String, String> tags = new HashMap<>();
        tags.put("event", UpgradeEvent.InstallOk.name());
        tags.put("code", String.valueOf(UpgradeEvent.InstallOk.code));
        tags.put("current_version", String.valueOf(versionCode));
        tags.put("package", context.getPackageName());
        TrackerReporter.report(10295L, null, tags, null, null);
    }
}
