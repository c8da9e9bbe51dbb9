/*
 * Tracks pre-connect jobs by integer id, each paired with a listener, and reports their
 * completion. onPreConnectDone takes the job out of pendingJobs under a static lock. It then calls
 * the listener outside that lock, passing either the negotiated protocol or the error code.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StPreConnectJob;
import com.valdanor.basiccomponent.pnet.jni.struct.TProtocolVersion;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;

public class PreConnectManager {

    /**
     * Pairs a job with the listener that is notified when that job finishes.
     */
    private static class PendingConnect {
        StPreConnectJob job;
        PreConnectListener listener;
    }

    private static volatile PreConnectManager instance = null;

    private final String tag = "PnetPreConnectManager";

    /**
     * The lock is static while the map belongs to the instance; the private constructor means
     * getInstance creates the only instance, so this one lock guards that one map.
     */
    private static final Object lock = new Object();
    private final HashMap<Integer, PendingConnect> pendingJobs;

    private int mode = 1;

    private PreConnectManager() {
        pendingJobs = new HashMap<>();
    }

    public static PreConnectManager getInstance() {
        if (instance == null) {
            synchronized (PreConnectManager.class) {
                if (instance == null) {
                    instance = new PreConnectManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each known protocol enum's value() is compared against the integer. Unmatched integers yield
     * kProtocolUnknown, which is still passed to onProtocolSelected on success.
     */
    private static TProtocolVersion toProtocolVersion(int value) {
        TProtocolVersion tProtocolVersion = TProtocolVersion.kProtocolUnknown;
        if (TProtocolVersion.kProtocolHttp1_1.value() == value) {
            tProtocolVersion = TProtocolVersion.kProtocolHttp1_1;
        } else if (TProtocolVersion.kProtocolHttp2_0.value() == value) {
            tProtocolVersion = TProtocolVersion.kProtocolHttp2_0;

        } else if (TProtocolVersion.kProtocolHttp3.value() == value) {
            tProtocolVersion = TProtocolVersion.kProtocolHttp3;
        }
        return tProtocolVersion;
    }


    public void onPreConnectDone(int jobId, int errorCode, int protocol) {
        PendingConnect pendingConnect = null;
        synchronized (lock) {
            // The lookup and the removal share one locked block, so each job id completes at most
            // once. A repeated or unknown id is ignored.
            if (pendingJobs.containsKey(jobId)) {
                pendingConnect = (PendingConnect) NullSafeOps.safeHashMapGet(pendingJobs, jobId);
                pendingJobs.remove(jobId);
            }
        }
        // Listener calls run after the lock is released, so a slow callback, or one that calls
        // back into the manager, does not hold it.
        if (pendingConnect != null) {
            TProtocolVersion tProtocolVersion = toProtocolVersion(protocol);
            // Zero means success. Any other code, negative ones included, is treated as failure,
            // and the protocol is then not reported.
            if (errorCode == 0) {
                pendingConnect.listener.onProtocolSelected(pendingConnect.job, tProtocolVersion);
            } else {
                pendingConnect.listener.onJobFailed(pendingConnect.job, errorCode);
            }
        }


    }

}
