/*
 * Scan-debugger module for ab data. It records when a scan last completed in its own key-value
 * store. On delivery it sends that time, together with the debugger's serialized resource, to the
 * current ConfigTransProto as ab data.
 */
package com.valdanor.pinduoduo.arch.config.scandebugger;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.debugger.IDebugger;
import com.valdanor.pinduoduo.arch.config.debugger.R;
import com.valdanor.pinduoduo.mmkv.constants.ProcessType;
import com.valdanor.pinduoduo.mmkv.KvStore;
import com.valdanor.pinduoduo.mmkv.KvStoreFactory;

public class AbDebugger extends AbstractDebugger {

    private static final String TAG = "ScanDebugger.AbDebugger";

    private final KvStore kv = KvStoreFactory.create(ProcessType.BS, "ab-debugger", true);
    private static final String KEY_CONFIG_LATEST_UPDATE_TIME = "lastUpdateTime";

    private final IDebugger abDebugger;


    public AbDebugger(
            IDebugger debugger,
            boolean turnOn,
            String name) {
        super(debugger, turnOn, name);
        this.abDebugger = debugger;
    }

    /**
     * Reads 0 as the last update time until a first scan has completed; reached through
     * onDeliveryData, which has already checked the process and the debugger.
     */
    @Override
    public void deliveryData() {
        long lastUpdateTime = kv.getLong(KEY_CONFIG_LATEST_UPDATE_TIME, 0);
        String data = abDebugger.getSerializeResource();
        DebuggerManager.getConfigTransProto().deliveryAbData(lastUpdateTime, data);
    }

    /**
     * Stores the current time before redelivering, so the data sent out carries the time of this
     * scan.
     */
    @Override
    public void onDownloadPrepared() {

        Logger.info(TAG, "scan ab successfully");
        DebuggerManager.toast(PddActivityThread.getApplication().getString(R.string.scan_debug_ab_scan_successfully));

        kv.putLong(KEY_CONFIG_LATEST_UPDATE_TIME, System.currentTimeMillis());

        onDeliveryData();
    }
}
