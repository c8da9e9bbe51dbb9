/*
 * Routes scan-debugger traffic to three modules (config, ab and experiment), which are built when
 * the class loads and are registered and started by initial() on the first get(). Scan results,
 * clear commands and switch changes carry a proto string that picks one module, while data
 * requests fan out to every registered module. All outside input and output passes through the
 * static ConfigTransProto. That starts as a DummyConfigTransProto and can be replaced with
 * setConfigTransProto.
 */
package com.valdanor.pinduoduo.arch.config.scandebugger;

import android.app.PddActivityThread;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.util.MUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DebuggerManager {
    private static final String TAG = "ScanDebugger.DebuggerManager";

    /**
     * Volatile so readers outside the lock in get() see the instance only after initial() has run.
     */
    private volatile static DebuggerManager INSTANCE;

    /**
     * Declared before the module fields, so static initialization, which runs in textual order,
     * sets it before their switch lookups go through it.
     */
    private static ConfigTransProto configTransProto = new DummyConfigTransProto();

    /**
     * Filled by initial(); each call appends the three modules again, so get() calls it just once,
     * under its lock.
     */
    private final static List<IResourceDebugger> resourceDebuggerList = new ArrayList<>();

    /**
     * Each module takes its debugger from RemoteConfig and its starting switch from the proto
     * while the class initializes; a later setConfigTransProto leaves these start values as they
     * are.
     */
    private static final IResourceDebugger abDebugger = new AbDebugger(
            RemoteConfig.instance().getAbDebugger(), getConfigTransProto().getSwitchValue(ConfigConstants.ScanDebugger.AB_SWITCH), ConfigConstants.ScanDebuggerName.AB_NAME);
    private static final IResourceDebugger configDebugger = new ConfigDebugger(
            RemoteConfig.instance().getConfigDebugger(), getConfigTransProto().getSwitchValue(ConfigConstants.ScanDebugger.CONFIG_SWITCH), ConfigConstants.ScanDebuggerName.CONFIG_NAME);
    private static final IResourceDebugger monikaDebugger = new MonikaDebugger(
            RemoteConfig.instance().getMonikaDebugger(), getConfigTransProto().getSwitchValue(ConfigConstants.ScanDebugger.MONIKA_SWITCH), ConfigConstants.ScanDebuggerName.MONIKA_NAME);

    private String lastRequestDataTs = null;


    /**
     * initial() runs before INSTANCE is assigned, so no caller gets the manager before the modules
     * are registered and started.
     */
    public static DebuggerManager get() {
        if (INSTANCE == null) {
            synchronized (DebuggerManager.class) {
                if (INSTANCE == null) {
                    DebuggerManager manager = new DebuggerManager();
                    DebuggerManager.initial();
                    INSTANCE = manager;
                }
            }
        }
        return INSTANCE;
    }

    public static void setConfigTransProto(ConfigTransProto proto) {
        configTransProto = proto;
    }

    public static ConfigTransProto getConfigTransProto() {
        return configTransProto;
    }

    /**
     * The toast is posted to the main thread instead of being shown on the caller's thread.
     */
    public static void toast(final String info) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PddActivityThread.getApplication(), info, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registers config, ab and experiment in that order, which is also the order deliveryData
     * visits them, then calls init on each so modules whose switch starts on enable themselves and
     * deliver once.
     */
    public static void initial() {
        resourceDebuggerList.add(configDebugger);
        resourceDebuggerList.add(abDebugger);
        resourceDebuggerList.add(monikaDebugger);
        Iterator iterator = SafeCalls.iterator(resourceDebuggerList);
        while (iterator.hasNext()) {
            ((IResourceDebugger) iterator.next()).init();
        }
    }

    /**
     * Deduplicates by timestamp: a null ts is ignored, and a ts equal to the previous one delivers
     * nothing. Example: calls with "a", "a", "b" deliver twice. The ts is recorded after delivery,
     * so if delivery throws, the same ts is tried again.
     */
    public void requestData(String ts) {
        if (ts == null) {
            return;
        }
        if (SafeCalls.equals(ts, lastRequestDataTs)) {
            return;
        }
        deliveryData();
        lastRequestDataTs = ts;
    }

    /**
     * Handled only in the main process and for a non-empty key; the proto is then matched the same
     * way as in onScanResult and switchDebugger.
     */
    public void onClearCommand(String keyStr) {
        if (!MUtils.isMainProcess()) {
            return;
        }
        if (TextUtils.isEmpty(keyStr)) {
            return;
        }
        Logger.info(TAG, "Receive ClearCommand: %s", keyStr);
        ClearCommand clearCommand = configTransProto.getScanDebuggerClearCommand(keyStr);
        String str = clearCommand.proto;
        // c starts at 65535, which no case matches, so a proto that passes none of the checks
        // below reaches default and is only logged.
        char c = 65535;
        int switchByStr;
        // The hash comparison only narrows the candidates; c becomes 0, 1 or 2 only when the text
        // also equals CONFIG_PROTO, AB_PROTO or MONICA_PROTO, so a different string with a
        // matching hash is rejected.
        switchByStr = SafeCalls.hashCode(str);
        if (switchByStr != -804450151) {
            if (switchByStr != -85337091) {
                if (switchByStr == -1423878093 && SafeCalls.equals(str, ConfigConstants.ScanDebuggerProto.AB_PROTO)) {
                    c = 1;
                }
            } else if (SafeCalls.equals(str, ConfigConstants.ScanDebuggerProto.MONICA_PROTO)) {
                c = 2;
            }
        } else if (SafeCalls.equals(str, ConfigConstants.ScanDebuggerProto.CONFIG_PROTO)) {
            c = 0;
        }
        switch (c) {
            case 0:
                configDebugger.onClearCommand(clearCommand);
                break;
            case 1:
                abDebugger.onClearCommand(clearCommand);
                break;
            case 2:
                monikaDebugger.onClearCommand(clearCommand);
                break;
            default:
                Logger.info(TAG, "invalid clear command proto: %s", clearCommand.proto);
                break;
        }
    }

    /**
     * A null result returns before the process check, which is what happens with
     * DummyConfigTransProto; otherwise results are handled only in the main process and sent to
     * the module matching result.proto.
     */
    public void onScanResult() {
        ConfigScanResult result = configTransProto.getScanResult();
        if (result == null) {
            return;
        }
        if (!MUtils.isMainProcess()) {
            return;
        }
        Logger.debug(TAG, "onScanResult in DebuggerManager, proto is %s", result.proto);
        String str = result.proto;
        char c = 65535;
        int switchByStr;
        switchByStr = SafeCalls.hashCode(str);
        if (switchByStr != -804450151) {
            if (switchByStr != -85337091) {
                if (switchByStr == -1423878093 && SafeCalls.equals(str, ConfigConstants.ScanDebuggerProto.AB_PROTO)) {
                    c = 1;
                }
            } else if (SafeCalls.equals(str, ConfigConstants.ScanDebuggerProto.MONICA_PROTO)) {
                c = 2;
            }
        } else if (SafeCalls.equals(str, ConfigConstants.ScanDebuggerProto.CONFIG_PROTO)) {
            c = 0;
        }

        switch (c) {
            case 0:
                configDebugger.onScanResult(result);
                break;
            case 1:
                abDebugger.onScanResult(result);
                break;
            case 2:
                monikaDebugger.onScanResult(result);
                break;
            default:
                Logger.info(TAG, "invalid scan result proto: %s", result.proto);
                break;
        }
    }

    /**
     * Asks every registered module to deliver; each still skips delivery outside the main process
     * or when its debugger is missing.
     */
    private void deliveryData() {
        Iterator iterator = SafeCalls.iterator(resourceDebuggerList);
        while (iterator.hasNext()) {
            ((IResourceDebugger) iterator.next()).onDeliveryData();
        }
    }

    /**
     * Unlike the other entry points this has no main-process check; an unknown proto changes
     * nothing and is logged. Enabling a module does not deliver its data.
     */
    public void switchDebugger(String proto, boolean turnOn) {
        char c = 65535;
        int switchByStr;
        switchByStr = SafeCalls.hashCode(proto);
        if (switchByStr != -804450151) {
            if (switchByStr != -85337091) {
                if (switchByStr == -1423878093 && SafeCalls.equals(proto, ConfigConstants.ScanDebuggerProto.AB_PROTO)) {
                    c = 1;
                }
            } else if (SafeCalls.equals(proto, ConfigConstants.ScanDebuggerProto.MONICA_PROTO)) {
                c = 2;
            }
        } else if (SafeCalls.equals(proto, ConfigConstants.ScanDebuggerProto.CONFIG_PROTO)) {
            c = 0;
        }
        switch (c) {
            case 0:
                configDebugger.enable(turnOn);
                break;
            case 1:
                abDebugger.enable(turnOn);
                break;
            case 2:
                monikaDebugger.enable(turnOn);
                break;
            default:
                Logger.info(TAG, "invalid switch debugger proto: %s", proto);
                break;
        }
    }
}
