/*
 * Holds the behaviour shared by the scan-debugger modules: it guards each command against a
 * missing debugger, keeps the on/off switch, and routes scan results and clear commands to the
 * wrapped IDebugger. After a clear, and after a scan once the subclass's onDownloadPrepared runs,
 * data is redelivered through onDeliveryData. That method runs the subclass's deliveryData only in
 * the main process.
 */
package com.valdanor.pinduoduo.arch.config.scandebugger;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.debugger.IDebugger;
import com.valdanor.pinduoduo.arch.config.debugger.IDebuggerPrepareListener;
import com.valdanor.pinduoduo.arch.config.debugger.R;
import com.valdanor.pinduoduo.arch.config.util.MUtils;

public abstract class AbstractDebugger implements IResourceDebugger {
    private static final String TAG = "ScanDebugger.AbstractDebugger";

    private final IDebugger debugger;

    private boolean turnOn;

    private final String name;


    public AbstractDebugger(IDebugger debugger, boolean turnOn, String name) {
        this.debugger = debugger;
        this.turnOn = turnOn;
        this.name = name;
    }

    /**
     * Only when the switch starts on does it enable the debugger and deliver once; a module that
     * starts off is left untouched here.
     */
    @Override
    public void init() {
        if (debugger == null) {
            Logger.info(TAG, "init " + name + " Debugger is null");
            return;
        }
        if (turnOn) {
            Logger.info(TAG, name + " Debugger switch is On");
            debugger.enable(turnOn);

            onDeliveryData();
        }
    }

    /**
     * Repeating the current state is a no-op. The new state is stored before the null check, so
     * the switch follows enable calls even when no debugger exists.
     */
    @Override
    public void enable(boolean enable) {
        if (enable == turnOn) {

            return;
        }
        Logger.info(TAG, name + " Debugger switch to: " + enable);
        turnOn = enable;
        if (debugger == null) {
            Logger.info(TAG, "enable " + name + " Debugger is null");
            return;
        }
        debugger.enable(enable);
    }

    /**
     * Delivery is skipped outside the main process, so secondary processes never push debugger
     * data.
     */
    @Override
    public void onDeliveryData() {
        if (!MUtils.isMainProcess()) {
            Logger.info(TAG, "not main process");
            return;
        }
        if (debugger == null) {
            Logger.info(TAG, name + " debugger is null");
            return;
        }
        deliveryData();
    }

    /**
     * A null or empty payload clears every entry of the module, otherwise only the named one; the
     * refreshed data is redelivered before the toast.
     */
    @Override
    public void onClearCommand(ClearCommand command) {
        if (debugger == null) {
            Logger.info(TAG, "onClearCommand " + name + " Debugger is null");
            return;
        }
        if (TextUtils.isEmpty(command.payload)) {
            debugger.clear(null);
            Logger.info(TAG, "clear all debugger" + name);
        } else {
            debugger.clear(command.payload);
            Logger.info(TAG, "clear debugger " + name + ": " + command.payload);
        }

        onDeliveryData();
        DebuggerManager.toast(name + PddActivityThread.getApplication().getString(R.string.scan_debug_deleted));
    }

    /**
     * Example: for the ab module, a result with url "u" and payload "p" sets value "u" under
     * identifier "p"; any other module sets value "p" under identifier "u".
     */
    @Override
    public void onScanResult(ConfigScanResult result) {
        if (debugger == null) {
            Logger.info(TAG, "onScanResult " + name + " Debugger is null");
            return;
        }
        String appIdentifier;
        String value;
        // the ab module carries its identifier and value in swapped fields
        if (SafeCalls.equals(ConfigConstants.ScanDebuggerName.AB_NAME, name)) {
            appIdentifier = result.payload;
            value = result.url;
        } else {
            appIdentifier = result.url;
            value = result.payload;
        }
        Logger.info(TAG, "module is " + name + ", scanContent is " + appIdentifier + ", setValue is " + value);
        debugger.setScanData(value, appIdentifier, new IDebuggerPrepareListener() {
            @Override
            public void onPrepared() {
                onDownloadPrepared();
            }
        });
    }

    /**
     * Sends this module's current data to the ConfigTransProto; called from onDeliveryData after
     * its checks.
     */
    protected abstract void deliveryData();

    /**
     * Called from the prepare listener once the debugger has finished with the scanned data.
     */
    protected abstract void onDownloadPrepared();
}
