/*
 * Holds one process-wide OAID supplier, chosen by SupplierFactory, and returns its identifier on
 * request. Both init(Context) and getOaidSync claim the shared initCalled flag with compareAndSet,
 * so the supplier's init runs at most once, whichever method gets there first. In the process that
 * built the singleton, getOaidSync asks the supplier directly. If the value is missing within five
 * seconds of construction, it polls the supplier. When the current pid differs from the recorded
 * one, it reads the value stored under "OAID" in the "identifier" MMKV module instead.
 */
package com.valdanor.pinduoduo.oaid2;

import android.content.Context;
import android.os.SystemClock;

import com.valdanor.pinduoduo.oaid.proxy.BaseApplication;
import com.valdanor.pinduoduo.oaid.proxy.DeprecatedAb;
import com.valdanor.pinduoduo.oaid.proxy.Logger;
import com.valdanor.pinduoduo.oaid.proxy.MMKVCompat;
import com.valdanor.pinduoduo.oaid.proxy.RuntimeInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class Identifier {
    private String tag = "Identifier";
    private IdentifierBase supplier;
    private Context appContext;
    /**
     * Only the first successful compareAndSet sets this, so supplier.init runs at most once.
     */
    private AtomicBoolean initCalled = new AtomicBoolean(false);
    /**
     * Recorded at construction: startTime marks the start of the five-second wait window and pid
     * picks the branch in getOaidSync.
     */
    private long startTime;
    private int pid;

    private static class InstanceHolder {
        private static final Identifier INSTANCE = new Identifier();
    }

    private Identifier() {
        Logger.i(tag,"new identifier");
        startTime = SystemClock.elapsedRealtime();
        pid = android.os.Process.myPid();
        // This is null when no ROM branch in SupplierFactory matches, so every use checks for null
        // first.
        supplier = SupplierFactory.createSupplier();
        appContext = BaseApplication.getContext();
    }

    public static Identifier getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init(Context context) {
        if (appContext == null) {
            appContext = context;
        }
        // In the titan process, a failed flow-control check returns before initCalled is set, so a
        // later getOaidSync can still initialize the supplier lazily.
        if (RuntimeInfo.instance().isTitanProcess() && !DeprecatedAb.instance().isFlowControl("ab_ut_titain_init_oaid_5920", true)) {
            Logger.i(tag,"not hit ab, do not init for titan");
            return;
        }
        if (!initCalled.compareAndSet(false, true)) {
            return;
        }
        if (supplier != null) {
            Logger.i(tag, "init supplier");
            supplier.init(context);
        }
    }

    public String getOaidSync() {
        Logger.i(tag, "get oaid sync");
        if (android.os.Process.myPid() == pid) {
            if (supplier == null) {
                return null;
            }
            // Returns "" rather than null here, so callers can tell "no context yet" apart from
            // "no supplier" (null).
            if (appContext == null && !initCalled.get()) {
                Logger.i(tag, "context is null");
                return "";
            }
            if (initCalled.compareAndSet(false, true)) {
                Logger.i(tag, "init supplier");
                supplier.init(appContext);
            }
            String oaid = supplier.getOaid();
            if (oaid == null) {
                long now = SystemClock.elapsedRealtime();
                long wait = 5000;
                // The wait applies only within 5000 ms of construction: a call at 1200 ms may
                // poll, while a call at 6000 ms returns null at once. The budget stays a full 5000
                // ms and is not the time remaining.
                if ((now - startTime) > 5000) {
                    return oaid;
                } else {
                    // Sleeps 500 ms per step, for at most 10 steps (5000 / 500). It stops early
                    // when the supplier reports it is initialized or returns a non-null value. An
                    // interrupted sleep is swallowed and still counts as a step.
                    do {
                        try {
                            if (wait <= 0) {
                                break;
                            }
                            if (supplier.isInitialized()) {
                                break;
                            }
                            Thread.sleep(500);
                            oaid = supplier.getOaid();
                            if(null != oaid){
                                return oaid;
                            }
                        } catch (Throwable t) {
                            // ignore
                        }
                        wait -= 500;
                    } while (true);

                    // After a break, returns one final read, which may still be null.
                    return supplier.getOaid();
                }
            }
            return oaid;
        } else {
            // This is the value that IdentifierBase.saveIdentifier stores under the same module
            // and key.
            return MMKVCompat.module("identifier", true).getString("OAID");
        }
    }
}
