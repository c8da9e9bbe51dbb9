/*
 * Keeps per-component version rules from the config key component.version_control, a JSON object
 * mapping component name to CompVersionControl, and answers whether a component version fits the
 * running app version. The map is loaded in the constructor and reloaded on each change
 * notification from the config listener. A component with no entry is always compatible. An
 * incompatible result is also reported, tagged with the component name.
 */
package com.valdanor.pinduoduo.arch.vita.versioncontrol;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;
import com.valdanor.pinduoduo.arch.vita.clean.Reporter;
import com.valdanor.pinduoduo.arch.vita.clean.StringMatcher;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.melvetor.android.common.build.AppBuildConfig;

import java.util.HashMap;
import java.util.Map;

public class VersionControlImpl implements StringMatcher {
    private static final String TAG = "Vita.VersionControlImpl";
    private static final String KEY_VERSION_CONTROL = "component.version_control";

    private ConfigProvider config;
    private Reporter reporter;
    private Map<String, CompVersionControl> versionControls = new HashMap<>();

    /**
     * With a null config the constructor stops early: no listener is registered, the map stays
     * empty, and every check returns true.
     */
    public VersionControlImpl(ConfigProvider config, Reporter reporter) {
        if (config == null) {
            return;
        }

        this.config = config;
        this.reporter = reporter;
        loadVersionControl();
        config.listenBoolean(KEY_VERSION_CONTROL, false, this::onConfigUpdated);
    }

    private void loadVersionControl() {
        if (config == null) {
            return;
        }

        // When the key is absent, the value falls back to an empty JSON object.
        String versionControlConf = config.getString(KEY_VERSION_CONTROL, "{}");
        Logger.i(TAG, "version control config: %s", versionControlConf);
        Map<String, CompVersionControl> map = JSONFormatUtils.fromJson(versionControlConf,
                new TypeToken<Map<String, CompVersionControl>>() {}
                );
        // A null parse result keeps the previously loaded map; a non-null result replaces the
        // whole map.
        if (map != null) {
            versionControls = map;
            Logger.i(TAG, "load version control: %s", map);
        }
    }

    private void onConfigUpdated(String key, String value) {
        loadVersionControl();
    }


    /**
     * Checks against the app's own version name from the build config.
     */
    @Override
    public boolean matches(String compName, String compVersion) {
        return checkCompatible(compName, compVersion, AppBuildConfig.getVersionName());
    }

    public boolean checkCompatible(String compName, String compVersion, String appVersion) {
        CompVersionControl versionControl = (CompVersionControl) NullSafeOps.safeMapGet(versionControls, compName);
        if (versionControl != null) {
            boolean isCompatible = versionControl.isCompatible(compVersion, appVersion);
            if (!isCompatible) {
                reporter.reportTagCode(compName, 33);
            }
            return isCompatible;
        }

        return true;
    }
}
