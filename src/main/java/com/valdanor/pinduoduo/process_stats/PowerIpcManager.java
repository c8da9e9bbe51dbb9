package com.valdanor.pinduoduo.process_stats;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.ProcessInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.power.base.PowerSdk;
import com.valdanor.pinduoduo.power.base.cpu.TaskRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gathers the power figures of all the app's processes in the working process. Every process
 * answers the numbered power actions through its {@link PowerActionHandler}; at start it sends
 * that binder, with its name and pid, in a broadcast to its own package. The working process
 * keeps a {@link PowerIpcProxy} per process name and asks them; a process it has no binder of
 * counts 0 (or nothing).
 */
public class PowerIpcManager {

    private static final String TAG = "PowerIpc.Manager";
    static final String ACTION_REGISTER = "com.valdanor.pinduoduo.process_stats.POWER_IPC_REGISTER";
    static final String KEY_PROCESS = "process_name";
    static final String KEY_PID = "pid";
    static final String KEY_BINDER = "binder";

    private static final PowerIpcManager INSTANCE = new PowerIpcManager();

    private final Map<String, PowerIpcProxy> proxies = new ConcurrentHashMap<>();
    private final Map<String, Integer> pids = new ConcurrentHashMap<>();
    private final PowerActionHandler localHandler = new PowerActionHandler();
    private volatile boolean receiverReady;

    public static PowerIpcManager getInstance() {
        return INSTANCE;
    }

    /**
     * Answers for this process itself, then, in the working process, listens for the other
     * processes' binders; in any other process sends this one's binder to it.
     */
    public synchronized void initIPCProxyReceiver() {
        if (receiverReady) {
            return;
        }
        String self = ProcessInfo.currentProcessName;
        register(self, Process.myPid(), localHandler.asBinder());
        Context context = PddActivityThread.getApplication();
        if (context == null) {
            return;
        }
        if (PowerSdk.getInstance().isReleaseChannel()) {
            IntentFilter filter = new IntentFilter(ACTION_REGISTER);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    Bundle extras = intent.getExtras();
                    if (extras == null) {
                        return;
                    }
                    register(extras.getString(KEY_PROCESS), extras.getInt(KEY_PID), extras.getBinder(KEY_BINDER));
                }
            }, filter);
        } else {
            Bundle extras = new Bundle();
            extras.putString(KEY_PROCESS, self);
            extras.putInt(KEY_PID, Process.myPid());
            extras.putBinder(KEY_BINDER, localHandler.asBinder());
            Intent intent = new Intent(ACTION_REGISTER);
            intent.setPackage(context.getPackageName());
            intent.putExtras(extras);
            context.sendBroadcast(intent);
        }
        receiverReady = true;
    }

    /** Keeps the binder of the named process; a later one of the same name replaces it. */
    void register(String processName, int pid, IBinder binder) {
        if (processName == null || binder == null) {
            return;
        }
        PowerIpcProxy proxy = new PowerIpcProxy(processName);
        if (proxy.connect(binder)) {
            proxies.put(processName, proxy);
            pids.put(processName, pid);
            Logger.i(TAG, "power ipc connected: " + processName + "(" + pid + ")");
        }
    }

    private PowerIpcProxy proxy(String processName) {
        PowerIpcProxy proxy = processName == null ? null : proxies.get(processName);
        return proxy != null && proxy.isConnected() ? proxy : null;
    }

    /** CPU time since start of each named process, 0 for one not reachable. */
    public long[] getProcessCpuTime(String[] processes) {
        long[] times = new long[processes == null ? 0 : processes.length];
        for (int i = 0; i < times.length; i++) {
            PowerIpcProxy proxy = proxy(processes[i]);
            times[i] = proxy == null ? 0L : proxy.getProcCpuTime();
        }
        return times;
    }

    public void startStatsCpuTasks(String[] processes) {
        if (processes == null) {
            return;
        }
        for (String process : processes) {
            PowerIpcProxy proxy = proxy(process);
            if (proxy != null) {
                proxy.startStatsTasks();
            }
        }
    }

    public void stopStatsCpuTasks(String[] processes) {
        if (processes == null) {
            return;
        }
        for (String process : processes) {
            PowerIpcProxy proxy = proxy(process);
            if (proxy != null) {
                proxy.stopStatsTasks();
            }
        }
    }

    /** The busiest tasks of each named process, null for one not reachable. */
    @SuppressWarnings("unchecked")
    public List<TaskRecord>[] getTaskStats(String[] processes) {
        List<TaskRecord>[] stats = new List[processes == null ? 0 : processes.length];
        for (int i = 0; i < stats.length; i++) {
            PowerIpcProxy proxy = proxy(processes[i]);
            stats[i] = proxy == null ? null : proxy.getTaskStats();
        }
        return stats;
    }

    /** CPU time of the web pages, summed over all reachable processes. */
    public Map<String, Long> getMecoPageCpuTime() {
        Map<String, Long> total = new HashMap<>();
        for (PowerIpcProxy proxy : new ArrayList<>(proxies.values())) {
            Map<String, Long> pages = proxy.isConnected() ? proxy.getPageCpuTimes() : null;
            if (pages == null) {
                continue;
            }
            for (Map.Entry<String, Long> page : pages.entrySet()) {
                Long old = total.get(page.getKey());
                long value = page.getValue() == null ? 0L : page.getValue();
                total.put(page.getKey(), old == null ? value : old + value);
            }
        }
        return total;
    }

    /** The page in front, as the main process tells it; null when it cannot be asked. */
    public Map<String, String> getCurPage() {
        PowerIpcProxy proxy = proxy(AppBuildConfig.packageName);
        return proxy == null ? null : proxy.getCurrentPage();
    }

    /** Whether the main process is in a live session. */
    public boolean isLiveOn() {
        PowerIpcProxy proxy = proxy(AppBuildConfig.packageName);
        return proxy != null && proxy.isLiveState();
    }

    /** Per process pid, the ticks it spent at each CPU speed step of each cluster. */
    public Map<Integer, List<long[]>> getProcessCpuClusterStepsJiffiesInfo() {
        Map<Integer, List<long[]>> jiffies = new HashMap<>();
        for (Map.Entry<String, PowerIpcProxy> entry : proxies.entrySet()) {
            PowerIpcProxy proxy = entry.getValue();
            Integer pid = pids.get(entry.getKey());
            if (pid == null || !proxy.isConnected()) {
                continue;
            }
            List<long[]> steps = proxy.getCpuClusterSteps();
            if (steps != null && !steps.isEmpty()) {
                jiffies.put(pid, steps);
            }
        }
        return jiffies;
    }
}
