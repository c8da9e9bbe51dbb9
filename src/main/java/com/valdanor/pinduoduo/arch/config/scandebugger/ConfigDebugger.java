/*
 * Scan-debugger module for config data. It keeps the time of the last completed scan in its own
 * key-value store. It delivers that time plus the debugger's resource, parsed from JSON into a
 * string map, as config data.
 */
package com.valdanor.pinduoduo.arch.config.scandebugger;

import android.app.PddActivityThread;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.debugger.IDebugger;
import com.valdanor.pinduoduo.arch.config.debugger.R;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.mmkv.constants.ProcessType;
import com.valdanor.pinduoduo.mmkv.KvStore;
import com.valdanor.pinduoduo.mmkv.KvStoreFactory;

import java.util.Map;

public class ConfigDebugger extends AbstractDebugger {

    private static final String TAG = "ScanDebugger.ConfigDebugger";

    private final KvStore kv = KvStoreFactory.create(ProcessType.BS, "config-debugger", true);
    private static final String KEY_CONFIG_LATEST_UPDATE_TIME = "KEY_CONFIG_LATEST_UPDATE_TIME";

    private final IDebugger configDebugger;


    public ConfigDebugger(
            IDebugger debugger, boolean turnOn, String name) {
        super(debugger, turnOn, name);
        this.configDebugger = debugger;
    }

    /**
     * The anonymous TypeToken subclass keeps the Map<String, String> type argument, so Gson builds
     * a map of strings from the serialized resource.
     */
    @Override
    public void deliveryData() {
        long lastUpdateTime = kv.getLong(KEY_CONFIG_LATEST_UPDATE_TIME, 0);

        String serializeResource = configDebugger.getSerializeResource();
        TypeToken<Map<String, String>> token = new TypeToken<Map<String, String>>() {
        };
        Map<String, String> data = GsonUtil.fromJson(serializeResource, token.getType());
        DebuggerManager.getConfigTransProto().deliveryConfigData(lastUpdateTime, data);
    }

    /**
     * The timestamp is saved before onDeliveryData, so the delivered time is that of this scan;
     * until a first scan finishes, 0 is read.
     */
    @Override
    public void onDownloadPrepared() {

        Logger.info(TAG, "scan config successfully");
        DebuggerManager.toast(PddActivityThread.getApplication().getString(R.string.scan_debug_config_scan_successfully));

        kv.putLong(KEY_CONFIG_LATEST_UPDATE_TIME, System.currentTimeMillis());

        onDeliveryData();
    }
}
