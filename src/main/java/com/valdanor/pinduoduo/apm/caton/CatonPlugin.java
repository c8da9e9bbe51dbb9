/*
 * Detects long main-thread stalls and reports them. Looper log lines reach println, which forwards
 * each task start and end to a worker-thread handler; there messageCallback records recent tasks,
 * samples the main thread's stack and runs a heartbeat. The polling logic, or the Looper monitor
 * through report, hands a stall to report. report filters it by cost, foreground state and
 * cooldowns, then notifies listeners and saves and uploads the issue off-thread. start must run
 * first, because it builds the handler, loads the persisted cooldown state and sets the static
 * thresholds.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Printer;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.protocol.ProtocolConfig;
import com.valdanor.pinduoduo.apm.common.protocol.IssuseRecord;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.IssuseSaverAndUploader;
import com.valdanor.pinduoduo.apm.caton.listener.CatonListener;
import com.valdanor.pinduoduo.apm.looper.LooperMonitor;
import com.valdanor.pinduoduo.apm.looper.LooperMonitor2;
import com.valdanor.pinduoduo.apm.looper.MonitorConfig;
import com.valdanor.pinduoduo.apm.looper.ReportListener;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONObject;

public class CatonPlugin implements Printer, ReportListener {

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed plugin.
     */
    private static volatile CatonPlugin instance;
    private boolean isDebugging;
    private CatonConfig config;
    private CatonDetector strategy;

    private Set<CatonListener> listeners = new HashSet<>();
    private ApmConfig timeProvider;
    private String lastStackMd5;
    private long lastUploadTime;
    /**
     * These static defaults stay in force only until updateConfig overwrites the cooldowns, the
     * threshold and the record limit.
     */
    private static int cdTimeMs = 600000;
    private static int cdTimeEqualStackMs = 1200000;
    private static int catonThresholdMs = 1000;
    private static int longCatonMs = 5000;
    private static int maxRecordCount = 100;
    private SharedPreferences preferences;
    private PddHandler handler;
    private boolean pollingEnabled;
    private long taskStartTime;
    private String currentTaskName;
    /**
     * Ring of recent task entries, filled by MSG_SAMPLE. It is null until loadState runs, and it
     * is guarded by its own monitor.
     */
    private Deque<CatonEntry> recentEntries;
    /**
     * Up to five intervals in which the heartbeat was delayed, read as the CPU not scheduling the
     * thread or the process being frozen.
     */
    private Deque<CatonEntry> frozenEntries;
    private SamplingState sampling;
    /**
     * Uptime of the last stall reported by polling with an unchanged stack. It spaces those
     * reports at least longCatonMs apart.
     */
    private long lastPollCatonTime;
    volatile boolean started;

    private Application application;
    private static int MSG_SAMPLE = 1001;
    private static int MSG_TASK_END_RUNNABLE = 1002;
    private static int MSG_HEART_BEAT = 1003;
    private static int MSG_TASK_START = 1004;
    private static int MSG_TASK_END = 1005;
    private static int MSG_POLLING = 1006;
    private static int heartBeatIntervalMs = 5000;

    private CatonPlugin() {
        sampling = new SamplingState();
        isDebugging = ProtocolConfig.getInstance().isDebugMode();
        if (isDebugging) {
            strategy = new DebugCatonStrategy();
        } else {
            strategy = new ConfigCatonDetector();
        }
    }

    /**
     * Listeners are copied under the lock, so a listener can be added while this is iterating. A
     * Throwable from one listener is logged and does not stop the others.
     */
    private void notifyListeners(IssuseRecord info) {
        CatonRecord record = new CatonRecord(
                info.getName(),
                info.getDetail(),
                info.getBeginTime(),
                info.getTimestamp());
        synchronized (listeners) {
            Iterator iterator = NullSafeOps.safeListIterator(new ArrayList<>(listeners));
            while (iterator.hasNext()) {
                CatonListener listener = (CatonListener) iterator.next();
                try {
                    listener.onCatonInfo(record);
                } catch (Throwable tr) {
                    Log2.errorWithCause("Papm.Caton.CatonPlugin", "", tr);
                }
            }
        }
    }

    /**
     * Persists the stack hash and the upload time, so that the cooldowns in report still apply
     * after a restart. loadState reads both back.
     */
    private void saveLastUpload(String stackMd5) {
        lastStackMd5 = stackMd5;
        lastUploadTime = timeProvider.getCurrentTime();
        preferences
                .edit()
                .putString("lastUploadStackTraceMd5", lastStackMd5)
                .putLong("lastUploadStackTraceTime", lastUploadTime)
                .apply();
    }

    /**
     * Two stacks match only when they have the same length and every frame is equal in order.
     */
    private boolean isSameStack(StackTraceElement[] lastSampleStack, StackTraceElement[] stacks) {
        if (lastSampleStack.length != stacks.length) {
            return false;
        }

        int elementCount = lastSampleStack.length;
        for (int index = 0; index < elementCount; ++index) {
            if (!lastSampleStack[index].equals(stacks[index])) {
                return false;
            }
        }
        return true;
    }

    private void loadState() {
        recentEntries = new LinkedList<>();
        frozenEntries = new LinkedList<>();
        lastStackMd5 = NullSafeOps.safeGetSharedString(preferences, "lastUploadStackTraceMd5", "");
        lastUploadTime = preferences.getLong("lastUploadStackTraceTime", 0);
    }

    /**
     * The cooldown comes from the strategy and the stall threshold from config; non-positive
     * values fall back to 300000 and 1500. A repeated stack waits four times the normal cooldown,
     * and a non-main process doubles both. For example, the debug strategy's 60000 gives 60000 and
     * 240000, or 120000 and 480000 outside the main process.
     */
    private void updateConfig() {
        int cdTimeMs = strategy.getThreshold();
        int catonThresholdMs = config.getThresholdMs();
        maxRecordCount = config.getMaxRecords();

        if (cdTimeMs <= 0) {
            cdTimeMs = 300000;
        }

        if (catonThresholdMs <= 0) {
            catonThresholdMs = 1500;
        }
        CatonPlugin.cdTimeMs = cdTimeMs;
        CatonPlugin.catonThresholdMs = catonThresholdMs;
        CatonPlugin.cdTimeEqualStackMs = cdTimeMs * 4;

        if (!PapmContext.getInstance().isMainProcess()) {
            CatonPlugin.cdTimeMs = CatonPlugin.cdTimeMs * 2;
            CatonPlugin.cdTimeEqualStackMs = CatonPlugin.cdTimeEqualStackMs * 2;
        }
    }

    /**
     * Null elements are skipped, and each kept frame is followed by a newline. The result is both
     * the reported detail and the input to the MD5 hash.
     */
    private String stackToString(StackTraceElement[] stacks) {
        if (stacks == null) {
            return null;
        }
        StringBuilder buff = new StringBuilder();
        for (final StackTraceElement stack : stacks) {
            if (stack != null) {
                buff.append(stack.toString());
                buff.append("\n");
            }
        }
        return buff.toString();
    }

    public static CatonPlugin getInstance() {
        if (instance != null) return instance;
        synchronized (CatonPlugin.class) {
            if (instance != null) return instance;
            instance = new CatonPlugin();
        }
        return instance;
    }

    /**
     * Entry point for polling: it has only a Java stack, so the native stack and the thread state
     * are passed as null.
     */
    public void reportCaton(StackTraceElement[] stacks, long costMs) {
        report(stackToString(stacks), null, null, costMs);
    }

    @Override
    public void report(String stack, String nativeStack, String threadState, long costMs) {
        Log2.debug("Papm.Caton.CatonPlugin", "onCatonHappened cost: " + costMs);
        if (ProtocolConfig.getInstance().isDebugMode() && ProtocolConfig.getInstance().isDebugging()) {
            Log2.debug("Papm.Caton.CatonPlugin", "onCatonHappened isDebugging, return.");
            return;
        }
        // Only costs in (threshold, 60 × threshold] pass. With a threshold of 1500, that means
        // 1501 to 90000 ms; anything longer is dropped along with short pauses.
        if (costMs > catonThresholdMs * 60 || costMs <= catonThresholdMs) {
            return;
        }

        if (!strategy.notifyDetected(stack, costMs)) {
            return;
        }
        if (!PapmContext.getInstance().isInForeground()) {
            Log2.debug("Papm.Caton.CatonPlugin", "onCatonHappened process not foreground, return.");
            return;
        }

        // Global cooldown: no report until cdTimeMs has passed since the last upload, whatever the
        // stack.
        if (timeProvider.getCurrentTime() - lastUploadTime < cdTimeMs) {
            Log2.debug("Papm.Caton.CatonPlugin", "onCatonHappened in cd time, return.");
            return;
        }

        String stackMd5 = CommonUtil.getStringMd5(stack);
        if (TextUtils.isEmpty(stackMd5)) {
            return;
        }

        // The same stack hash must also wait out the longer cdTimeEqualStackMs, which is four
        // times the cooldown.
        if (NullSafeOps.safeStringEquals(stackMd5, lastStackMd5) && timeProvider.getCurrentTime() - lastUploadTime < cdTimeEqualStackMs) {
            Log2.debug("Papm.Caton.CatonPlugin", "onCatonHappened equal stack trace and in cd time, return.");
            return;
        }

        Map<String, String> exts = getConfig().getExtraInfo(false);
        if (exts != null && nativeStack != null) {
            NullSafeOps.safeMapPut(exts, "nativeStack", nativeStack);
        }
        if (exts != null && threadState != null) {
            NullSafeOps.safeMapPut(exts, "threadState", threadState);
        }

        IssuseRecord info = IssuseRecord.Builder.builder()
                .setLabel("NORMAL")
                .setTime(timeProvider.getCurrentTime())
                .setCostMs(costMs)
                .setDetail(stack)
                .setThreadName(Looper.getMainLooper().getThread().getName())
                .setThreadId(Looper.getMainLooper().getThread().getId())
                .setExtras(exts)
                .build();
        if (info == null) {
            Log2.debug("Papm.Caton.CatonPlugin", "onCatonHappened, info is null, return.");
            return;
        }
        // 分发卡顿事件给上层
        notifyListeners(info);
        // The listener set is passed along with the record, so it can feed into the built JSON.
        final JSONObject json = IssuseSaverAndUploader.buildIssuseInfo(info, listeners);
        if (json == null) {
            Log2.debug("Papm.Caton.CatonPlugin", "onCatonHappened, json obj is null, return.");
            return;
        }

        // Writing the file and uploading run on a worker, off the caller's thread; the file path
        // returned by saveIssuse goes with the upload.
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                String nativeTracePath = IssuseSaverAndUploader.saveIssuse(json.toString());
                Log2.debug("Papm.Caton.CatonPlugin", "onCatonHappened, upload filePath is: " + nativeTracePath);
                IssuseSaverAndUploader.uploadIssuseInfo(json, nativeTracePath);
            }
        });
        // The cooldown starts as soon as the upload task is queued, before it runs.
        saveLastUpload(stackMd5);
    }

    /**
     * Runs on the Caton worker thread, so all of this state is changed from a single thread, apart
     * from the deques, which are also locked for outside readers.
     */
    private PddHandler.HandlerCallbackOverride messageCallback = new PddHandler.HandlerCallbackOverride() {
        @Override
        public void handleMessage(Message msg) {
            // 当前Msg开始
            if (msg.what == MSG_TASK_START) {
                currentTaskName = (String) msg.obj;
                taskStartTime = System.currentTimeMillis();
                // ActivityThread$H messages are sampled at once, and other tasks only if they are
                // still running after 500 ms. That keeps short tasks out of recentEntries.
                Message sample = handler.obtainMessage("CatonPlugin#taskStart", MSG_SAMPLE, currentTaskName);
                if (currentTaskName != null && currentTaskName.contains("android.app.ActivityThread$H")) {
                    handler.sendMessage("CatonPlugin#taskStart", sample);
                } else {
                    handler.sendMessageDelayed("CatonPlugin#taskStart", sample, 500);
                }

                // 当前Msg结束
            } else if (msg.what == MSG_TASK_END) {
                // If the delayed sample is still pending, the task ended in under 500 ms and is
                // not recorded. Otherwise a sample ran, and the end runnable stamps its end time.
                if (handler.hasMessages(MSG_SAMPLE)) {
                    handler.removeMessages(MSG_SAMPLE);
                } else {
                    Message end = handler.obtainMessage("CatonPlugin#taskEnd", MSG_TASK_END_RUNNABLE, currentTaskName);
                    handler.sendMessage("CatonPlugin#taskEnd", end);
                }
            } else if (msg.what == MSG_SAMPLE) {
                CatonEntry entry = null;
                synchronized (recentEntries) {
                    // Once the deque holds more than maxRecordCount entries, the oldest is
                    // recycled through reset and moved to the tail, so the size stays at
                    // maxRecordCount + 1.
                    if (recentEntries.size() > maxRecordCount) {
                        try {
                            entry = recentEntries.pollFirst();
                        } catch (Throwable ignored) {
                        }
                        if (entry == null) {
                            entry = new CatonEntry(currentTaskName, taskStartTime);
                        } else {
                            entry.reset(currentTaskName, taskStartTime);
                        }
                        recentEntries.addLast(entry);
                    } else {
                        entry = new CatonEntry(currentTaskName, taskStartTime);
                        recentEntries.addLast(entry);
                    }
                }

                if (pollingEnabled && PapmContext.getInstance().isInForeground()) {
                    // Pausing makes the next poll capture a fresh baseline stack rather than
                    // compare against a stale one; removing pending polls keeps a single polling
                    // chain.
                    sampling.pause();
                    handler.removeMessages(MSG_POLLING);
                    handler.sendEmptyMessage("CatonPlugin#polling", MSG_POLLING);
                }

            } else if (msg.what == MSG_TASK_END_RUNNABLE) {
                Long curTime = System.currentTimeMillis();
                synchronized (recentEntries) {
                    if (!recentEntries.isEmpty()) {
                        recentEntries.peekLast().setEndTime(curTime);
                    }
                }
                long costTime = curTime - taskStartTime;

                if (costTime > catonThresholdMs) {
                    Log2.debug("Papm.Caton.CatonPlugin", "taskEndRunnable task: " + currentTaskName + " cost time: " + costTime);
                }
                // Ends the polling chain that this task's sample started.
                handler.removeMessages(MSG_POLLING);
            } else if (msg.what == MSG_POLLING) {
                if (sampling.paused) {
                    // The first poll after a pause only records the current stack and uptime as
                    // the baseline.
                    sampling.resume(SystemClock.uptimeMillis(), Looper.getMainLooper().getThread().getStackTrace());
                } else {
                    StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
                    boolean stackSame = isSameStack(sampling.stackTrace, stackTrace);
                    long costTime = SystemClock.uptimeMillis() - sampling.sampleTime;
                    if (stackSame) {
                        // stack not change, and long caton.
                        if (costTime > longCatonMs && (SystemClock.uptimeMillis() - lastPollCatonTime) > longCatonMs) {
                            reportCaton(sampling.stackTrace, costTime);
                            lastPollCatonTime = SystemClock.uptimeMillis();
                        }
                    } else {
                        // stack change.
                        costTime = costTime - (long) (catonThresholdMs * 0.5);
                        if (costTime > catonThresholdMs) {
                            reportCaton(sampling.stackTrace, costTime);
                        }
                        sampling.resume(SystemClock.uptimeMillis(), stackTrace);
                    }
                }
                // Polls again after every threshold interval until MSG_TASK_END_RUNNABLE removes
                // it.
                handler.sendEmptyMessageDelayed("CatonPlugin#polling", MSG_POLLING, catonThresholdMs);
            } else if (msg.what == MSG_HEART_BEAT) {
                // The message carries the time the previous heartbeat was scheduled. A gap above
                // twice the 5000 ms interval means this thread did not run on time.
                long lastHeartbeat = UnboxGuard.unboxLong((Long) msg.obj);
                Long now = System.currentTimeMillis();
                if ((now - lastHeartbeat) > heartBeatIntervalMs * 2) {
                    CatonEntry entry = null;
                    synchronized (frozenEntries) {
                        if (frozenEntries.size() >= 5) {
                            entry = frozenEntries.pollFirst();
                        }
                        if (entry == null) {
                            entry = new CatonEntry("cpu not schedule or process frozen.");
                        }
                        // Estimates the stalled span with 500 ms margins. For example, a last beat
                        // at 0 and now at 12000 record 5500 to 11500.
                        entry.setTimeRange(lastHeartbeat + heartBeatIntervalMs + 500, now - 500);
                        frozenEntries.addLast(entry);
                    }
                    Log2.debug("Papm.Caton.CatonPlugin", "cpu not schedule or process frozen.");
                }
                // Each beat schedules the next one and carries its own send time.
                Message hb = handler.obtainMessage("CatonPlugin#heartBeat", MSG_HEART_BEAT, now);
                handler.sendMessageDelayed("CatonPlugin#heartBeat", hb, heartBeatIntervalMs);
            }
        }
    };



    public void addListener(CatonListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }


    /**
     * The config, the time source and the preferences are replaced on every call, but the rest of
     * the setup runs only once. started is set before initRecorder because isRecorderEnabled
     * requires it.
     */
    public void start(final CatonConfig catonConfig) {
        config = catonConfig;
        timeProvider = PapmContext.getInstance().getConfig();
        application = PapmContext.getInstance().getApplication();
        preferences = PapmContext.getInstance().getSharedPrefs();
        Log2.debug("Papm.Caton.CatonPlugin", "start started: " + started);
        if (started) return;
        started = true;
        FrameRecorder.initRecorder();
        final HandlerThread thread = WorkThreadManager.getInstance().obtainThread(WorkThreadManager.WorkerType.Caton);
        handler = WorkThreadManager.getInstance().newHandlerWithCallback(thread.getLooper(), messageCallback);

        if (PapmContext.getInstance().isMainProcess()) {
            WorkThreadManager.getInstance().executeTask(new Runnable() {
                @Override
                public void run() {
                    IssuseSaverAndUploader.uploadCachedIssuse();
                }
            });
        }
        boolean abEnabled = strategy.isEnabled();
        Log2.debug("Papm.Caton.CatonPlugin", "start ab_caton_tracker_enable_5130: " + abEnabled);
        // If the strategy is disabled, the handler exists but no printer, polling, heartbeat or
        // state is set up, and getRecentEntries stays null.
        if (!abEnabled) {
            return;
        }
        updateConfig();
        loadState();

        final LooperMonitor monitor = catonConfig.getMonitorConfig();
        MonitorConfig config = monitor == null ? null : monitor.getConfig();


        // 默认延迟3000ms后再挂载主线程Looper监控
        handler.postDelayed("CatonPlugin#addMainLooperPrinter", new Runnable() {
            @Override
            public void run() {
                MonitorConfig monitorConfig = monitor == null ? null : monitor.getConfig();
                if (monitorConfig != null && monitorConfig.startLooperMonitor) {
                    LooperMonitor2.getInstance().start(monitor);
                    LooperMonitor2.getInstance().setCatonListener(CatonPlugin.getInstance());
                } else {
                    catonConfig.setLogPrinter(CatonPlugin.this);
                }
            }
        }, (config == null || config.delay == null) ? 3000 : UnboxGuard.unboxInteger(config.delay));

        pollingEnabled = strategy.isDumpEnabled();
        // Stack polling runs only in the main process and only when the strategy allows dumping.
        pollingEnabled = pollingEnabled && PapmContext.getInstance().isMainProcess();
        if (catonConfig.isHeartBeatEnabled()) {
            Message heartBeat = handler.obtainMessage("CatonPlugin#heartBeat", MSG_HEART_BEAT, System.currentTimeMillis());
            handler.sendMessageDelayed("CatonPlugin#heartBeat", heartBeat, heartBeatIntervalMs);
        }

    }

    CatonConfig getConfig() {
        return config;
    }

    /**
     * Returns the live deque that the handler thread changes; callers reading it should
     * synchronize on it as the handler does.
     */
    public Queue<CatonEntry> getRecentEntries() {
        return recentEntries;
    }

    @Override
    public void println(String log) {
        if (TextUtils.isEmpty(log)) {
            return;
        }
        // Android's Looper logs a line starting with ">" before dispatching a message and one
        // starting with "<" after it. Each is forwarded to the worker as a start or end message,
        // with the log text as the task name.
        boolean start = log.startsWith(">");
        boolean finish = log.startsWith("<");
        if (!start && !finish) {
            Log2.debug("Papm.Caton.CatonPlugin", "println not start and not end.");
        } else {
            if (start) {
                Message msgStart = handler.obtainMessage("CatonPlugin#taskStart", MSG_TASK_START, log);
                handler.sendMessage("CatonPlugin#taskStart", msgStart);
            } else {
                Message msgEnd = handler.obtainMessage("CatonPlugin#taskEnd", MSG_TASK_END, log);
                handler.sendMessage("CatonPlugin#taskEnd", msgEnd);
            }
        }

    }

    /**
     * Baseline for stack polling. It is only touched on the handler thread, so the fields are not
     * synchronized.
     */
    private static class SamplingState {
        public boolean paused;
        public long sampleTime;
        public StackTraceElement[] stackTrace;

        public void pause() {
            this.paused = true;
        }

        public void resume(long now, StackTraceElement[] stackTrace) {
            this.paused = false;
            this.sampleTime = now;
            this.stackTrace = stackTrace;
        }

    }
}
