/*
 * Scan-debugger module for experiment data. It stores the last completed scan time in its own
 * key-value store, separate from the ab module's store although the key name is the same. It
 * delivers that time with the serialized resource as experiment ab data.
 */
package com.valdanor.pinduoduo.arch.config.scandebugger;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.debugger.IDebugger;
import com.valdanor.pinduoduo.arch.config.debugger.R;
import com.valdanor.pinduoduo.mmkv.constants.ProcessType;
import com.valdanor.pinduoduo.mmkv.KvStore;
import com.valdanor.pinduoduo.mmkv.KvStoreFactory;

public class MonikaDebugger extends AbstractDebugger {

    private static final String TAG = "ScanDebugger.MonikaDebugger";

    private final KvStore kv = KvStoreFactory.create(ProcessType.BS, "ab-exp-debugger", true);
    private static final String KEY_CONFIG_LATEST_UPDATE_TIME = "lastUpdateTime";

    private final IDebugger monikaDebugger;


    public MonikaDebugger(
            IDebugger debugger, boolean turnOn, String name) {
        super(debugger, turnOn, name);
        this.monikaDebugger = debugger;
    }

    /**
     * 0 is sent as the time when no scan has finished yet.
     */
    @Override
    public void deliveryData() {
        long lastUpdateTime = kv.getLong(KEY_CONFIG_LATEST_UPDATE_TIME, 0);

        String data = monikaDebugger.getSerializeResource();
        DebuggerManager.getConfigTransProto().deliveryExpAbData(lastUpdateTime, data);
    }

    /**
     * Saves the time first, so the delivery that follows reports this scan.
     */
    @Override
    public void onDownloadPrepared() {

        Logger.info(TAG, "scan monika successfully");
        DebuggerManager.toast(PddActivityThread.getApplication().getString(R.string.scan_debug_monika_scan_successfully));

        kv.putLong(KEY_CONFIG_LATEST_UPDATE_TIME, System.currentTimeMillis());

        onDeliveryData();
    }
}
