/*
 * Keeps a map from component name to its version rules and answers validity queries against it.
 * The map comes from JSON stored in the config center under one key, and it is reloaded whenever
 * that key changes. isValid looks up the component's rules and delegates to
 * CompVersionControl.isCompValid, and it reports each rejection to the error tracker. Components
 * with no rules count as valid.
 */
package com.valdanor.pinduoduo.arch.vita.version;

import com.melvetor.android.common.build.BuildInfo;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.module.ErrorTracker;
import com.valdanor.pinduoduo.arch.vita.module.VersionControl;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.HashMap;
import java.util.Map;

public class VersionControlImpl implements VersionControl {
    private static final String VERSION_CONTROL_CONFIG = "component.version_control";
    /**
     * Replaced as a whole on each successful reload rather than edited in place.
     */
    private Map<String, CompVersionControl> compVersionControlMap = new HashMap<>();
    private IConfigCenter configCenter;
    private ErrorTracker errorTracker;

    private static final String TAG = "vita.VersionControlImpl";

    public VersionControlImpl(IConfigCenter configCenter, ErrorTracker errorTracker) {
        // Without a config center the map stays empty, nothing is loaded and no listener is
        // registered, and errorTracker is left unset.
        if (configCenter == null) {
            return;
        }
        this.configCenter = configCenter;
        this.errorTracker = errorTracker;
        // Loading once before registering the listener fills the map at once instead of waiting
        // for the first change notification.
        loadCompVersionControlMap();
        this.configCenter.registerConfigListener(VERSION_CONTROL_CONFIG, false, (key, value) -> loadCompVersionControlMap());
    }

    @Override
    public boolean isValid(String name, String appVersion) {
        // BuildInfo's version is passed in the component-version position.
        return isValid(name, appVersion, BuildInfo.getVersion());
    }

    @Override
    public boolean isValid(String name, String appVersion, String componentVersion) {
        CompVersionControl control = (CompVersionControl) SafeCalls.get(compVersionControlMap, name);
        if (control != null) {
            boolean isCompVersionValid = control.isCompValid(appVersion, componentVersion);
            if (!isCompVersionValid) {
                // Only rejections are reported, tagged with the component name and code 33.
                errorTracker.track(name, 33);
            }
            return isCompVersionValid;
        }
        return true;
    }

    /**
     * 从配置中心加载组件版本控制配置
     */
    private void loadCompVersionControlMap() {
        if (configCenter == null) {
            return;
        }
        // An absent setting falls back to an empty JSON object.
        String configuration = configCenter.getConfiguration(VERSION_CONTROL_CONFIG, "{}");
        Logger.info(TAG, "version control config: %s", configuration);
        Map<String, CompVersionControl> controlMap = JSONFormatUtils.parseJson(configuration, new TypeToken<Map<String, CompVersionControl>>() {
        });
        // A null parse result keeps the previous rules instead of clearing them.
        if (controlMap != null) {
            compVersionControlMap = controlMap;
            Logger.info(TAG, "load version control: %s", controlMap);
        }
    }
}
