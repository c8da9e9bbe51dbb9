/*
 * Keeps a per-config-type "updated" flag and mirrors changes across the app's processes.
 * getInstance returns one shared instance per type string. setUpdated changes the flag and, only
 * on an actual change, broadcasts the new value within the package. registerBroadcast must be
 * called in each process that should listen. Its receiver ignores broadcasts from its own process
 * and applies the received value without re-broadcasting, so updates do not echo back and forth.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.security.BroadcastUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateToDate {
    /**
     * Registry of instances keyed by config type; entries are never removed.
     */
    private static final Map<String,UpdateToDate> instances = Collections.synchronizedMap(new HashMap<String,UpdateToDate>());
    private String configType;
    private final AtomicBoolean updateStatus = new AtomicBoolean(false);

    public @interface Type {
    }

    public UpdateToDate(String type){
        this.configType = type;
    }

    /**
     * Double-checked creation: a lookup without locking first, then a second lookup and insert
     * under a lock on the interned type string. This way two threads asking for the same type
     * receive the same instance.
     */
    public static UpdateToDate getInstance(String type) {
        UpdateToDate instance = NullSafeOps.safeMapGet(instances,type);
        if (instance != null) {
            return instance;
        }
        // Interned strings are shared across the JVM, so equal type strings from any caller lock
        // the same monitor.
        synchronized (type.intern()) {
            instance = NullSafeOps.safeMapGet(instances,type);
            if (instance == null) {
                instance = new UpdateToDate(type);
                NullSafeOps.safeMapPut(instances, type, instance);
            }
            return instance;
        }
    }

    public static void registerBroadcast(){
        // Registration itself runs on a BS compute task, so the receiver may not be active yet
        // when this method returns.
        ThreadPool.getInstance().computeTask(ThreadBiz.BS,"RemoteConfig#BroadcastInUpdateToDate",new Runnable(){
            @Override
            public void run() {
                IntentFilter intentFilter = new IntentFilter();
                // The action is specific to the package and matches the one built in
                // sendUpdateBroadcast.
                final String action = PddActivityThread.currentPackageName() + ".remote_config_updated";
                intentFilter.addAction(action);
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, final Intent intent) {
                        ThreadPool.getInstance().computeTask(ThreadBiz.BS,"RemoteConfig#receiveUpdatedBroadcase",new Runnable() {
                            @Override
                            public void run() {
                                String processName = intent.getStringExtra("send_broadcast_process_name");
                                // Skips broadcasts sent by this process, since its own flag was
                                // already set before sending.
                                if(TextUtils.equals(processName,PddActivityThread.currentProcessName())){
                                    Logger.w("PinRC.UpdateToDate","registerBroadcast processName equal");
                                    return;
                                }
                                boolean boolValue = intent.getBooleanExtra("updateStatus", false);
                                String type = intent.getStringExtra("config_type");
                                Logger.i("PinRC.UpdateToDate","process is " + processName + ", type is " + type +  ", update: " + boolValue);
                                if(type == null){
                                    return;
                                }
                                UpdateToDate instance = getInstance(type);
                                // compareAndSet changes the flag only if the value differs.
                                // Because it bypasses setUpdated, no broadcast is sent back.
                                instance.getUpdateStatus().compareAndSet(!boolValue,boolValue);
                            }
                        });
                    }
                };
                BroadcastUtils.registerReceiver2(receiver, intentFilter);
            }
        });
    }

    private void sendUpdateBroadcast(){
        String action = PddActivityThread.currentPackageName() + ".remote_config_updated";
        Intent intent = new Intent();
        intent.putExtra("send_broadcast_process_name",PddActivityThread.currentProcessName());
        intent.putExtra("updateStatus", updateStatus.get());
        intent.putExtra("config_type", this.configType);
        // Restricted to this app's package, so only the app's own processes receive it. The flag
        // value sent is the one read when the intent is built.
        BroadcastUtils.sendBroadcast(intent.setAction(action).setPackage(PddActivityThread.currentPackageName()));
    }

    private AtomicBoolean getUpdateStatus() {
        return updateStatus;
    }

    public boolean isUpdated() {
        // Synchronized on the same object as setUpdated, so a read cannot interleave with a change
        // and its broadcast.
        synchronized (updateStatus) {
            return updateStatus.get();
        }
    }

    public void setUpdated(boolean updated) {
        synchronized (updateStatus) {
            // compareAndSet(!updated, updated) succeeds only on a real transition, e.g. false to
            // true. Setting the same value again sends no broadcast.
            if (updateStatus.compareAndSet(!updated, updated)) {
                Logger.i("PinRC.UpdateToDate", "updateStatus: %s, type: %s", updated, configType);
                sendUpdateBroadcast();
            }
        }
    }
}
