/*
 * Hands out one resend manager per identifier and passes each message to that identifier's worker.
 * The static map caches managers, so repeated calls with the same identifier share one worker and
 * its queue; the context is used only when the first manager for an identifier is built.
 */
package com.valdanor.pinduoduo.datasdk.service.node.message.resend;

import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.model.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResendManager {
    private ResendWorker worker;
    private volatile boolean started = false;
    private volatile static String identifier;
    private volatile static Map<String, ResendManager> instances = new ConcurrentHashMap<>();

    private ResendManager(Context context, String identifier) {
        worker = new ResendWorker(context, identifier);
    }

    public synchronized static ResendManager getInstance(Context context, String identifier) {
        ResendManager.identifier = identifier;
        if (instances.containsKey(identifier)) {
            return (ResendManager) NullSafeOps.safeMapGet(instances, identifier);
        }
        ResendManager resendManager = new ResendManager(context, identifier);
        NullSafeOps.safeMapPut(instances, identifier, resendManager);
        return resendManager;
    }

    public void resend(Message message) {
        // Order matters: start loads stored rows into the queue once, and enqueue saves the new
        // message to the store, so a first start after enqueue would queue that message twice.
        worker.start();
        worker.enqueue(message);
    }

}
