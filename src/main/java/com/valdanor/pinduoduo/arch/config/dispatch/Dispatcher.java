/*
 * Lazily created singleton that turns config events into consumer objects and hands each one to
 * the event dispatcher taken from Initializer at construction. Key changes, version changes, cv
 * changes and update statistics each get their own consumer type, which carries the call's
 * arguments. Cv changes are filtered. A lock guards the last dispatched cv, and a new cv is sent
 * only when there is no valid previous cv or when the new cv's compare against it returns true.
 */
package com.valdanor.pinduoduo.arch.config.dispatch;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ConfigConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ConfigCvvConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ConfigStatConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.VerConsumer;
import com.valdanor.pinduoduo.arch.config.util.CvParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Dispatcher implements IDispatcher {

    private static final String TAG = "Apollo.Dispatcher";
    /**
     * Volatile so the double-checked locking in get() never hands out a partly built instance.
     */
    private static volatile Dispatcher INSTANCE;
    private final Object cvvChangeLock = new Object();
    private volatile CvParser lastCvParser = null;
    private final EventDispatcher eventDispatcher;
    private final MyMMKV kv;

    private Dispatcher() {
        this.eventDispatcher = Initializer.getDispatcher();
        this.kv = ConfigInitializer.getInstance();
    }

    public static Dispatcher get() {
        if (INSTANCE == null) {
            synchronized (Dispatcher.class) {
                if (INSTANCE == null) {
                   INSTANCE = new Dispatcher();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void onConfigChange(Set<String> changeKeys) {
        Logger.info(TAG, "dispatch config Change event");
        eventDispatcher.dispatchEvents(new ConfigConsumer(changeKeys));
    }

    @Override
    public void onConfigVerChange(String ver) {
        eventDispatcher.dispatchEvents(new VerConsumer(ver, 2));
    }

    @Override
    public void onCvvChangeEvent(CvParser expectCv, CvParser localCv) {
        synchronized (cvvChangeLock) {
            // For example, on the first call lastCvParser is null, so the event goes out and
            // expectCv is recorded. A later call goes out only if compare returns true or the
            // recorded cv is no longer valid.
            boolean needDispatch = lastCvParser == null || !lastCvParser.isValid() || expectCv.compare(lastCvParser);
            if (needDispatch) {
                Logger.info(TAG, "dispatchCvvChangeEvent. newCv: %s, localCv: %s, lastCv: %s",
                        expectCv.rawCv(), localCv != null ? localCv.rawCv() : "0",
                        lastCvParser != null ? lastCvParser.rawCv() : "0");
                // A missing local cv is reported as "0", matching the log line above.
                eventDispatcher.dispatchEvents(new ConfigCvvConsumer((localCv != null ? localCv.rawCv() : "0"), expectCv.rawCv()));
                lastCvParser = expectCv;
            }
        }
    }

    @Override
    public void onConfigUpdateStatEvent(String checkUpdateResult, String updateResult) {
        final Map<String, String> params = new HashMap<>();
        // Null results become empty strings, so the map never holds a null value.
        SafeCalls.put(params, "key_check_update", checkUpdateResult == null ? "" : checkUpdateResult);
        SafeCalls.put(params, "key_update_result", updateResult == null ? "" : updateResult);
        eventDispatcher.dispatchEvents(new ConfigStatConsumer(params));
    }
}
