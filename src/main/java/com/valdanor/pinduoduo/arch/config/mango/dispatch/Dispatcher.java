/*
 * Turns config module callbacks into consumer objects and hands each one to the EventDispatcher
 * from Initializer. It runs as a lazily created singleton whose constructor reads its
 * collaborators from Initializer once. Config key changes, version changes and stat results are
 * always forwarded. Cv changes are checked against the last cv dispatched, under a lock, so
 * repeated reports can be dropped.
 */
package com.valdanor.pinduoduo.arch.config.mango.dispatch;

import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ConfigCvvConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ConfigStatConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.MangoConfigConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.VerConsumer;
import com.valdanor.pinduoduo.arch.config.mango.IMangoMmkv;
import com.valdanor.pinduoduo.arch.config.mango.util.CvParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Dispatcher implements IDispatcher {
    private static final String TAG = "RemoteConfig.Dispatcher";

    /**
     * The cv last sent out; read and replaced only inside the cvvChangeLock block.
     */
    private volatile CvParser lastCvParser = null;

    private static volatile Dispatcher INSTANCE = null;
    private final EventDispatcher eventDispatcher ;
    private final IMangoMmkv kv ;

    /**
     * Double-checked locking on a volatile field; the first call fixes whatever Initializer
     * returns at that moment for the singleton's lifetime.
     */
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

    private final Object cvvChangeLock = new Object();

    private Dispatcher() {
        eventDispatcher = Initializer.getDispatcher();
        kv = Initializer.getMangoKv();
    }

    @Override
    public void onConfigChange(Set<String> changedKeys) {
        b_2.c(TAG, "dispatch MangoConfig Change event");
        eventDispatcher.dispatchEvents(new MangoConfigConsumer(changedKeys));
    }

    @Override
    public void onConfigVerChange(String newVersion) {
        eventDispatcher.dispatchEvents(new VerConsumer(newVersion, 2));
    }

    @Override
    public void onCvvChangeEvent(CvParser parser, CvParser lastParser) {
        synchronized (cvvChangeLock) {
            // Dispatch only when there is no valid previous cv or the new cv differs from it
            if (lastCvParser == null || !lastCvParser.isValid() || parser.compare(lastCvParser)) {
                b_2.c(TAG, "dispatchCvvChangeEvent. newCv: %s, localCv: %s, lastCv: %s",
                        parser.rawCv(),
                        lastParser != null ? lastParser.rawCv() : "0",
                        lastCvParser != null ? lastCvParser.rawCv() : "0");
                // The "from" value is the caller's previous parser, not lastCvParser, and becomes
                // "0" when that parser is null.
                eventDispatcher.dispatchEvents(new ConfigCvvConsumer(lastParser != null ? lastParser.rawCv() : "0",
                        parser.rawCv()));
                lastCvParser = parser;
            }
        }
    }

    @Override
    public void onConfigUpdateStatEvent(String checkUpdateInfo, String updateResult) {
        // Null inputs become empty strings, so the map always carries both keys.
        Map<String,String> map = new HashMap<>();
        SafeCalls.put((Map)map, "key_check_update", checkUpdateInfo == null ? "" : (Object) checkUpdateInfo);
        SafeCalls.put((Map)map, "key_update_result", updateResult == null ? "" : (Object) updateResult);
        eventDispatcher.dispatchEvents(new ConfigStatConsumer(map));
    }
}
