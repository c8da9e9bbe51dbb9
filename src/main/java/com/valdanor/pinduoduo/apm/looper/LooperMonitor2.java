/*
 * Records how the main thread's Looper spends its time so that a readable message history can be
 * produced after a freeze or an ANR. Dispatch start and end events arrive either from a proxied
 * Looper observer or from the Printer log lines. recordMessageTrace turns them into MessageTrace
 * entries: idle gaps, huge messages, system messages, and merged runs of short ones. A
 * worker-thread handler runs two loops. Delayed DUMP_MSG checks sample the main thread's stack
 * while the same message is still running and report lags. FREEZE_CHECK_MSG checks log process CPU
 * use and gaps in scheduling. dumpSnapshot serializes all the deques to JSON, and parseSnapshot
 * later joins them around an ANR time.
 */
package com.valdanor.pinduoduo.apm.looper;

import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Printer;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.UnwindUtils;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.common.utils.MsgQueueHooker;
import com.valdanor.pinduoduo.apm.common.utils.StackTraceUtils;
import com.valdanor.pinduoduo.apm.gctrace.GcTraceHelper;
import com.valdanor.pinduoduo.apm.message.MessageTrace;
import com.valdanor.pinduoduo.apm.message.MsgStackTrace;
import com.valdanor.pinduoduo.apm.message.MsgStackTraceCollect;
import com.valdanor.pinduoduo.apm.message.MsgTraceSnapshot;
import com.valdanor.pinduoduo.apm.message.MsgTraceType;
import com.valdanor.pinduoduo.apm.message.ProcessCpuUsage;
import com.valdanor.pinduoduo.apm.message.StartAndEndTime;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public class LooperMonitor2 implements Printer, LifecycleCallback {

    private static final String TAG = "Papm.LooperMonitor";

    /**
     * Each "what" code is posted to the worker handler: DUMP_MSG drives stack sampling and
     * FREEZE_CHECK_MSG drives the scheduling and CPU check.
     */
    private static final int DUMP_MSG = 1002;
    private static final int FREEZE_CHECK_MSG = 1001;
    /**
     * Upper bound on how many queued messages traverseMsgQueue collects for a snapshot.
     */
    private static final int MSG_THRESHOLD = 50;
    private static volatile LooperMonitor2 INSTANCE = null;

    private LooperMonitor provider;
    /**
     * Incremented once for every recorded trace event, idle gaps included. A DUMP_MSG carries the
     * value current when it was posted, so a match later means the same message is still
     * dispatching.
     */
    private volatile long msgId;
    private long dispatchStartNanos;
    private long dispatchUptime;
    /**
     * Wall-clock start of the current dispatch. It stays 0 until the first start event, and end
     * events are ignored while it is 0.
     */
    private volatile long dispatchStartMillis;
    private long lastMsgEndTime;
    private long lastMsgEndNanos;
    private long lastCpuTime;
    /**
     * Baseline for the per-check process CPU delta. It is -1 until start() sets it, which happens
     * before the first freeze check runs 5 s later.
     */
    private long lastProcessCpuTime = -1;
    /**
     * Current delay before the next stack sample. It grows while one message keeps running and is
     * reset to baseDumpTimeout when a message ends.
     */
    private int dumpTimeout;
    private int dumpStep;
    /**
     * Milliseconds at or above which a message or gap counts as huge or idle. It also caps how
     * long a merged COLLECT trace may grow.
     */
    private int hugeThreshold;
    private int maxTraceCount;
    private int baseDumpTimeout;
    /**
     * Time span of traces kept in a snapshot, measured back from the last trace's end; 0 or less
     * keeps everything.
     */
    private long keepWindow;
    private int newStackThreshold;
    private int sameStackThreshold;
    private PddHandler handler;
    private volatile String currentMsg;
    private MessageTrace currentTrace;
    private volatile boolean foreground;
    private boolean dumpEnabled;
    private boolean nativeStackEnabled;
    private boolean threadStateEnabled;
    private boolean catonEnabled;
    private boolean providerStackEnabled;
    /**
     * These deques are written from the main thread and the worker handler thread, and read by
     * dumpSnapshot. That is why concurrent deques are used where the platform provides them.
     */
    private final Deque<MessageTrace> msgTraces;
    private Deque<MsgStackTraceCollect> msgStackTraceCollects;
    private Deque<StartAndEndTime> freezeTimestamps;
    private Deque<ProcessCpuUsage> processCpuUsages;
    private ReportListener catonListener;
    private final Thread mainThread;
    /**
     * Ensures start() runs its setup at most once.
     */
    private final AtomicBoolean started;

    private LooperMonitor2() {
        // ConcurrentLinkedDeque needs API 21. Older releases fall back to unsynchronized
        // LinkedList instances.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            msgTraces = new ConcurrentLinkedDeque<>();
            msgStackTraceCollects = new ConcurrentLinkedDeque<>();
            freezeTimestamps = new ConcurrentLinkedDeque<>();
            processCpuUsages = new ConcurrentLinkedDeque<>();
        } else {
            msgTraces = new LinkedList<>();
            msgStackTraceCollects = new LinkedList<>();
            freezeTimestamps = new LinkedList<>();
            processCpuUsages = new LinkedList<>();
        }
        mainThread = Looper.getMainLooper().getThread();
        started = new AtomicBoolean(false);
    }

    private static class SingletonHolder {
        static final LooperMonitor2 instance = new LooperMonitor2();
    }

    /**
     * The holder class builds the instance lazily on first access, and the volatile field caches
     * it for later calls.
     */
    public static LooperMonitor2 getInstance() {
        if (INSTANCE == null) {
            INSTANCE = SingletonHolder.instance;
        }
        return INSTANCE;
    }

    /**
     * Returns 0 below API 17, so nanosecond fields are 0 on those releases.
     */
    public static long elapsedRealtimeNanos() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return SystemClock.elapsedRealtimeNanos();
        }

        return 0;
    }

    /**
     * Installed as the main Looper's observer by start(). The proxy returns null for every call,
     * so any token passed back to it is null.
     */
    public class ObserverHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // The observer may be called on other threads. Only main-thread dispatches are
            // tracked, because the timing fields are shared unsynchronized state.
            if (Thread.currentThread() == mainThread) {
                // A call without arguments is treated as the dispatch start. A call with arguments
                // is treated as the dispatch end, with the Message as its second argument.
                if (args == null) {
                    dispatchUptime = SystemClock.uptimeMillis();
                    onDispatchStart("messageDispatchStarting");
                } else if (dispatchStartMillis > 0) {
                    Message msg = (Message) args[1];
                    if (msg.getTarget() != null) {
                        // The handler's class name becomes the message label; it is also checked
                        // for the system-handler pattern in recordMessageTrace.
                        currentMsg = msg.getTarget().getClass().getName();
                    }
                    recordMessageTrace(MsgTraceType.COLLECT, dispatchStartMillis,
                            System.currentTimeMillis(), msg);
                }
            }
            return null;
        }
    }

    /**
     * Runs on the worker thread, so main-thread stack sampling and freeze detection continue even
     * while the main thread is blocked.
     */
    private final PddHandler.HandlerCallbackOverride messageHandler = new PddHandler.HandlerCallbackOverride() {

        @SuppressWarnings("Duplicates")
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == DUMP_MSG) {
                long tempMsgId = UnboxGuard.longValue(((Long) msg.obj));
                MonitorLog.logfIfEnabled(TAG, "handleDumpMsg, msgId:%d, tempMsgId:%d",
                        msgId, tempMsgId);
                // A matching id means no dispatch has ended since this sample was posted, so the
                // message is still running. An id of 0 means nothing has been recorded yet.
                if (msgId != 0 && msgId == tempMsgId) {
                    // The first sample for a message id opens a new collect. Later samples for the
                    // same id extend the last one.
                    boolean newMsg = msgStackTraceCollects.isEmpty()
                            || msgStackTraceCollects.getLast().msgId != tempMsgId;
                    if (newMsg) {
                        GcTraceHelper.getInstance().scheduleRecord();
                    }

                    long startTime = System.currentTimeMillis();
                    String threadState = null;

                    if (providerStackEnabled) {
                        threadState = provider.getThreadState(mainThread);
                    }

                    StackTraceElement[] stackElements = null;
                    // A non-empty state string from the provider replaces the Java stack. Only the
                    // Java-stack path is limited to the foreground.
                    boolean getStackFromProvider = !TextUtils.isEmpty(threadState);

                    if (!getStackFromProvider) {

                        if (!foreground) {
                            MonitorLog.logIfEnabled(TAG, "not foreground! stop check.");
                            return;
                        }

                        stackElements = mainThread.getStackTrace();
                    }

                    Thread.State state = mainThread.getState();
                    long endTime = System.currentTimeMillis();
                    String stackTraceStr = getStackFromProvider ? threadState : StackTraceUtils.stackTraceToString(stackElements);
                    // Idle means the first real frame is nativePollOnce, so the thread is waiting
                    // for work rather than stuck in a message.
                    boolean isIdle = getStackFromProvider ? isIdleStackText(threadState) : isIdleStackElements(stackElements);
                    MonitorLog.logfIfEnabled(TAG, "msg timeout, dump stack, msgId:%d, "
                            + " stackTrace:%s", msgId, stackTraceStr);

                    if (newMsg) {
                        LinkedList<MsgStackTrace> stackTraceList = new LinkedList<>();
                        MsgStackTrace msgStackTrace = new MsgStackTrace(stackTraceStr, state,
                                startTime, endTime, isIdle);
                        stackTraceList.add(msgStackTrace);

                        // 保证这个集合始终维持着最近的消息线程栈快照记录
                        int halfCount = maxTraceCount / 2;
                        // With maxTraceCount 100, halfCount is 50. A 51st entry causes the oldest
                        // to be dropped before adding, so at most 51 collects are held.
                        if (msgStackTraceCollects.size() > halfCount) {
                            // 移除最早的记录
                            msgStackTraceCollects.removeFirst();
                        }

                        msgStackTraceCollects.add(new MsgStackTraceCollect(tempMsgId, stackTraceList));
                    } else {
                        // 时间戳更新
                        LinkedList<MsgStackTrace> stackTraceList = msgStackTraceCollects.getLast().msgStackTraceList;
                        MsgStackTrace lastMsg = stackTraceList.getLast();

                        // The same stack as the last sample extends its time span, and the lag
                        // check uses the same-stack threshold.
                        if (TextUtils.equals(stackTraceStr, lastMsg.getStackTrace())) {
                            lastMsg.addStackTraceTimestamp(startTime, endTime);
                            checkCaton(lastMsg, false);

                            // Thread state and native stack are captured at most once per stack
                            // snapshot, and only once it has been seen at least twice.
                            if (threadStateEnabled && lastMsg.getThreadState() == null) {
                                lastMsg.setThreadState(provider.getThreadStack(mainThread));
                            }

                            if (nativeStackEnabled && lastMsg.getNativeStack() == null) {
                                try {
                                    if (UnwindUtils.isReady()) {
                                        long cost = System.currentTimeMillis();
                                        String nativeStack = UnwindUtils.getLocalThread(Process.myPid(), "");
                                        MonitorLog.logfIfEnabled(TAG, "getNativeStack cost:%d, nativeStack:%s",
                                                System.currentTimeMillis() - cost, nativeStack);
                                        lastMsg.setNativeStack(nativeStack);
                                    }
                                } catch (Exception e) {
                                    MonitorLog.logIfEnabled(TAG,
                                            "getNativeStack throw:" + e);
                                }
                            }
                        } else {
                            // A different stack closes the previous snapshot. It is checked with
                            // the new-stack threshold, and a fresh snapshot is started.
                            checkCaton(lastMsg, true);
                            stackTraceList.add(new MsgStackTrace(stackTraceStr, state, startTime, endTime, isIdle));
                        }
                    }

                    // Example with base 200 and step 100: a busy thread is sampled after 200, 300
                    // and 400 ms, while an idle one is sampled after 200, 400 and 800 ms.
                    if (isIdle) {
                        // 闲时降低回调频率
                        dumpTimeout = dumpTimeout * 2;
                    } else {
                        dumpTimeout = dumpTimeout + dumpStep;
                    }
                } else {
                    // The id moved on, so the message has ended, and its last snapshot gets a
                    // final lag check.
                    if (!msgStackTraceCollects.isEmpty()) {
                        MsgStackTraceCollect lastCollect = msgStackTraceCollects.getLast();
                        MsgStackTrace lastStackTrace = lastCollect.msgStackTraceList.getLast();
                        // 消息退出，检查卡顿
                        checkCaton(lastStackTrace, true);
                    }
                }

                // Re-arms sampling in every case except the background return above. It carries
                // the current msgId, so the next sample tracks whatever runs next.
                sendDumpMessage();
            } else if (msg.what == FREEZE_CHECK_MSG) {
                // The message object holds the wall time at which this check was scheduled, 5 s
                // before it was meant to run.
                long tempMsgId = UnboxGuard.longValue(((Long) msg.obj));
                long currentTime = System.currentTimeMillis();
                long currentProcessCpuTime = Process.getElapsedCpuTime();
                ProcessCpuUsage processCpuUsage = new ProcessCpuUsage(tempMsgId, currentTime,
                        (currentProcessCpuTime - lastProcessCpuTime));

                // The CPU history holds at most 21 samples; the oldest goes first.
                if (processCpuUsages.size() > 20) {
                    processCpuUsages.removeFirst();
                }

                processCpuUsages.addLast(processCpuUsage);
                lastProcessCpuTime = currentProcessCpuTime;

                // If the check arrives more than 5 s late, the process was likely not scheduled.
                // Example: scheduled at 100000 and handled at 112000 records a freeze window from
                // 105050 to 111950, trimmed 50 ms on each side.
                if ((currentTime - tempMsgId) > 10_000) {
                    if (freezeTimestamps.size() > 20) {
                        freezeTimestamps.removeFirst();
                    }

                    long freezeStartTime = tempMsgId + 5_000 + 50;
                    long freezeEndTime = currentTime - 50;
                    StartAndEndTime freezeTimestamp = new StartAndEndTime(freezeStartTime
                            , freezeEndTime);
                    freezeTimestamps.add(freezeTimestamp);

                    MonitorLog.logfIfEnabled(TAG, "cpu not schedule or process frozen, "
                                    + "freezeStartTime:%d, freezeEndTime:%d",
                            freezeStartTime, freezeEndTime);
                }

                // Each check schedules the next one, so the loop runs for as long as the worker
                // thread does.
                scheduleFreezeCheck();
            }
        }
    };

    /**
     * The message object holds the scheduling time, which FREEZE_CHECK_MSG compares with its
     * actual delivery time.
     */
    private void scheduleFreezeCheck() {
        Message freezeCheckMsg = handler.obtainMessage(
                "LooperMonitor#freezeCheck",
                FREEZE_CHECK_MSG,
                System.currentTimeMillis()
        );

        handler.sendMessageDelayed("LooperMonitor#freezeCheck",
                freezeCheckMsg, 5_000);
    }

    /**
     * Once the deque holds more than maxTraceCount entries, the oldest trace object is reused. The
     * deque therefore stays at maxTraceCount + 1 entries at most, and the returned trace is always
     * the newest one.
     */
    private MessageTrace createMessageTrace(MsgTraceType type, long msgId) {
        MessageTrace trace;

        // 超出上限时复用最早的记录
        if (msgTraces.size() > maxTraceCount) {
            trace = msgTraces.pollFirst();
            trace.update(type, msgId);
        } else {
            trace = new MessageTrace(type, msgId);
        }

        msgTraces.addLast(trace);
        return trace;
    }

    /**
     * Walks the queued Message chain through the reflective next field. It stops after
     * MSG_THRESHOLD entries counted from count, at the end of the chain, or at the first error,
     * keeping whatever was already collected.
     */
    private void traverseMsgQueue(Message msg, Field nextField, List<MessageTrace> pendingMessages, int count) {
        int index = count;

        while (msg != null && index != MSG_THRESHOLD) {
            try {
                MessageTrace messageTrace = new MessageTrace(MsgTraceType.PENDING, 0);

                if (msg.getCallback() != null) {
                    messageTrace.setCallback(msg.getCallback().getClass().getName());
                }

                if (msg.getTarget() != null) {
                    messageTrace.setTarget(msg.getTarget().getClass().getName());
                }

                // A negative value means the message is already overdue.
                messageTrace.setWhen(msg.getWhen() - SystemClock.uptimeMillis());
                messageTrace.setWhat(msg.what);
                messageTrace.setMsgContent(msg.toString());
                pendingMessages.add(messageTrace);
                msg = (Message) nextField.get(msg);
                index++;
            } catch (Throwable t) {
                MonitorLog.logfIfEnabled(TAG, "traversalMsgInMsgQueue throw:%s", t);
                break;
            }
        }
    }

    /**
     * The argument becomes the in-flight message label: a Printer log line or the observer label.
     */
    private void onDispatchStart(String msgContent) {
        dispatchStartNanos = elapsedRealtimeNanos();
        dispatchStartMillis = System.currentTimeMillis();

        // 检查空闲
        if (lastMsgEndTime > 0) {
            // An idle trace covers the gap between the previous end and this start. It is recorded
            // while currentMsg is still null, so the idle trace has no content.
            boolean isIdle = (dispatchStartMillis - lastMsgEndTime) >= hugeThreshold;

            if (isIdle) {
                recordMessageTrace(MsgTraceType.IDLE, lastMsgEndTime, dispatchStartMillis, null);
            }
        }

        currentMsg = msgContent;
    }

    /**
     * Decides whether this event starts a new trace or merges into currentTrace, then adds the
     * event's count, wall time and end time. The checks run in order: idle, then huge by duration,
     * then system handler, then a new COLLECT when the current trace cannot absorb it.
     */
    private void recordMessageTrace(MsgTraceType type, long startTime, long endTime, Message msg) {
        long harmonyEndNanos = elapsedRealtimeNanos();
        boolean newTrace = false;
        long msgDuration = endTime - startTime;
        MsgTraceType newTraceType = null;

        if (type == MsgTraceType.IDLE) {
            newTraceType = MsgTraceType.IDLE;
            newTrace = true;
        } else if (msgDuration >= hugeThreshold) { //判断超过了huge阈值
            newTraceType = MsgTraceType.HUGE;
            newTrace = true;
        } else if (currentMsg != null && currentMsg.contains("ActivityThread$H")) {
            newTraceType = MsgTraceType.SYSTEM;
            newTrace = true;
        } else if (currentTrace == null
                //huge和idle不参与合并
                || !NullSafeOps.safeEquals(MsgTraceType.COLLECT.getLabel(),
                currentTrace.getMsgTraceType())
                || currentTrace.getWallDuration() >= hugeThreshold) {
            // Short messages merge while the current COLLECT trace is under hugeThreshold. With a
            // threshold of 300, messages of 100, 150 and 80 ms build totals of 100, 250 and 330.
            // The next message sees 330, which is 300 or more, and starts a new trace.
            newTraceType = MsgTraceType.COLLECT;
            newTrace = true;
        }

        if (newTrace) {
            // Thread CPU time is sampled only at trace boundaries. The delta since the previous
            // boundary is charged to the new trace, or, for COLLECT, to the previous trace if it
            // has none yet (-1).
            long currCpuTime = SystemClock.currentThreadTimeMillis();
            MessageTrace prevTrace = currentTrace;
            currentTrace = createMessageTrace(newTraceType, msgId);

            if (lastCpuTime > 0 && prevTrace != null) {
                long cpuDuration = currCpuTime - lastCpuTime;

                // huge + idle的判断事件为结束事件，huge 之后的消息聚合体的cpu时间设置为当前cpuTime - huge
                if (newTraceType != MsgTraceType.COLLECT) {
                    currentTrace.setCpuDuration(cpuDuration);
                } else {
                    // 如果还没被赋值，则final赋值为当前为huge前的消息聚合体的结束时间
                    if (prevTrace.getCpuDuration() == -1) {
                        prevTrace.setCpuDuration(cpuDuration);
                    }
                }
            }

            // A trace starts where the previous message ended, or at this event's own start for
            // the very first record.
            currentTrace.setTraceStartTime(lastMsgEndTime <= 0 ? startTime
                    : lastMsgEndTime, lastMsgEndNanos <= 0 ? dispatchStartNanos
                    : lastMsgEndNanos);
            lastCpuTime = currCpuTime;
        }

        currentTrace.setMsgCount(currentTrace.getMsgCount() + 1);
        currentTrace.setWallDuration(currentTrace.getWallDuration() + (endTime - startTime));
        currentTrace.setMsgContent(currentMsg);
        currentTrace.setTraceEndTime(endTime, harmonyEndNanos);
        currentTrace.setForeground(foreground);

        if (msg != null) {
            currentTrace.setWhen(msg.getWhen() - dispatchUptime);
            currentTrace.setTarget(currentMsg);
            currentTrace.setWhat(msg.what);

            if (msg.getCallback() != null) {
                currentTrace.setCallback(msg.getCallback().getClass().getName());
            }
        }

        lastMsgEndTime = endTime;
        lastMsgEndNanos = harmonyEndNanos;
        currentMsg = null;
        // Closing the event advances the id, which invalidates any pending stack sample posted for
        // this message.
        msgId++;

        // 消息结束，恢复dump频率
        if (dumpTimeout != baseDumpTimeout) {
            dumpTimeout = baseDumpTimeout;
            sendDumpMessage();
        }
    }

    /**
     * Returns true if any snapshot taken during an idle gap shows the thread outside
     * nativePollOnce. A null list, or a failure while checking, counts as not fake.
     */
    private boolean isFakeIdle(List<MsgStackTrace> msgStackTraceList) {
        try {
            if (msgStackTraceList != null) {
                for (MsgStackTrace candidate : msgStackTraceList) {
                    if (!candidate.isNativePollOnce()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            MonitorLog.logIfEnabled(TAG, "isFakeIdle throw:" + e);
        }

        return false;
    }

    /**
     * Mirrors the ordering in recordMessageTrace for a synthesized trace. Null content means no
     * message was in flight, so the gap is idle.
     */
    private MsgTraceType classifyMessage(String msgContent, long msgDuration) {
        if (msgContent == null) {
            return MsgTraceType.IDLE;
        } else if (msgDuration >= hugeThreshold) {
            return MsgTraceType.HUGE;
        } else if (msgContent.contains("ActivityThread$H")) {
            return MsgTraceType.SYSTEM;
        } else {
            return MsgTraceType.COLLECT;
        }
    }

    /**
     * Reports a lag once per snapshot, when the span between the first and last sample end times
     * exceeds the threshold. Example: sample ends at 1000, 1300 and 1700 give 700 ms, which is
     * reported if the chosen threshold is below 700.
     */
    private void checkCaton(MsgStackTrace lastStackTrace, boolean newStack) {
        if (!catonEnabled) {
            return;
        }

        LinkedList<StartAndEndTime> timestamps = lastStackTrace.getTimestamps();

        // A single sample gives no span, and idle stacks are not lags.
        if (NullSafeOps.size(timestamps) > 1
                && !lastStackTrace.isNativePollOnce()
                && !lastStackTrace.isOnCatonHappened()) {

            if (provider != null) {
                StartAndEndTime latestTimestamp = timestamps.getLast();
                StartAndEndTime firstTimestamp = timestamps.getFirst();
                long frozenTime = latestTimestamp.endTime - firstTimestamp.endTime;
                int frozenThreshold = newStack ? newStackThreshold : sameStackThreshold;

                if (frozenTime > frozenThreshold) {

                    if (catonListener != null) {
                        catonListener.report(lastStackTrace.getStackTrace(), lastStackTrace.getNativeStack()
                                , lastStackTrace.getThreadState(), frozenTime);
                    }

                    // 避免重复上报
                    lastStackTrace.setOnCatonHappened(true);
                }
            }
        }
    }

    /**
     * Only the first frame not starting with '#' is checked; later frames are ignored.
     */
    private boolean isIdleStackElements(StackTraceElement[] stackElements) {
        if (stackElements == null) {
            return false;
        }

        for (StackTraceElement stackElement : stackElements) {
            String stackLine = stackElement.toString();

            if (stackLine.charAt(0) == '#') {
                continue;
            }

            return stackLine.contains("android.os.MessageQueue.nativePollOnce");
        }

        return false;
    }

    /**
     * Same rule as isIdleStackElements, applied to the lines of the provider's text dump.
     */
    private boolean isIdleStackText(String stackText) {
        String[] stackLines = NullSafeOps.split(stackText, "\n");

        for (String stackLine : stackLines) {
            if (stackLine.charAt(0) == '#') {
                continue;
            }

            return stackLine.contains("android.os.MessageQueue.nativePollOnce");
        }

        return false;
    }

    /**
     * Removing earlier DUMP_MSGs keeps at most one sample pending. In the background nothing is
     * posted, so sampling stops until onStop re-arms it.
     */
    private void sendDumpMessage() {
        // 仅在前台时dump线程栈
        if (dumpEnabled && foreground) {
            handler.removeMessages(DUMP_MSG);

            MonitorLog.logfIfEnabled(TAG, "sendDumpMessage, msgId:%d, nextDumpStackTimeout:%d",
                    msgId, dumpTimeout);
            Message dumpMsg = handler.obtainMessage(
                    "LooperMonitor#dump",
                    DUMP_MSG,
                    msgId);

            handler.sendMessageDelayed("LooperMonitor#dump",
                    dumpMsg, dumpTimeout);
        }
    }

    /**
     * Marks the app as background and cancels pending stack samples. Freeze checks keep running.
     */
    @Override
    public void onStart() {
        foreground = false;
        MonitorLog.logIfEnabled(TAG, "onAppBackground, isForeground:"
                + PapmContext.getInstance().isInForeground());
        handler.removeMessages(DUMP_MSG);
    }

    /**
     * Marks the app as foreground and restarts stack sampling.
     */
    @Override
    public void onStop() {
        foreground = true;
        MonitorLog.logIfEnabled(TAG, "onAppFront, isForeground:"
                + PapmContext.getInstance().isInForeground());

        sendDumpMessage();
    }

    public void setCatonListener(ReportListener catonListener) {
        this.catonListener = catonListener;
    }

    /**
     * Builds a JSON snapshot from copies of the live deques, so later monitor updates do not
     * change it. On any error it reports the failure and returns an empty string.
     */
    public String dumpSnapshot(boolean traversalMsgQueue) {
        try {
            ArrayList<MessageTrace> pendingMessages = null;

            if (traversalMsgQueue) {
                pendingMessages = new ArrayList<>();
                MsgQueueHooker msgQueueHooker = MsgQueueHooker.getInstance();
                Message msg = msgQueueHooker.getMainThreadMessages();
                traverseMsgQueue(msg, msgQueueHooker.getNextField(), pendingMessages, 0);
            }

            Deque<MessageTrace> copyMsgTraces = new LinkedList<>(msgTraces);

            // Traces are appended in end-time order, so trimming stops at the first one inside the
            // window. Example: keepWindow 10000 with the last end at 50000 drops traces that ended
            // before 40000.
            if (keepWindow > 0 && !copyMsgTraces.isEmpty()) {
                long startTime = copyMsgTraces.getLast().getTraceEndTime() - keepWindow;
                Iterator<MessageTrace> traceIterator = copyMsgTraces.iterator();

                while (traceIterator.hasNext()) {
                    MessageTrace messageTrace = traceIterator.next();

                    if (messageTrace.getTraceEndTime() < startTime) {
                        traceIterator.remove();
                    } else {
                        break;
                    }
                }
            }

            MsgTraceSnapshot msgTraceSnapshot = new MsgTraceSnapshot(msgId, copyMsgTraces,
                    new LinkedList<>(msgStackTraceCollects), currentMsg,
                    new LinkedList<>(freezeTimestamps), pendingMessages,
                    foreground, new LinkedList<>(processCpuUsages));
            return JsonFormatUtils.toJson(msgTraceSnapshot);
        } catch (Throwable t) {
            reportError("get_snapshot_failed", t.toString());
        }

        return "";
    }

    /**
     * Turns a snapshot into an annotated trace list around anrTime. It returns an empty string if
     * parsing fails or there are no traces.
     */
    public String parseSnapshot(String snapshotJson, long anrTime) {
        try {
            MsgTraceSnapshot msgTraceSnapshot = JsonFormatUtils.fromJson(snapshotJson,
                    MsgTraceSnapshot.class);

            if (msgTraceSnapshot == null) {
                MonitorLog.logIfEnabled(TAG, "parseMsgTraceSnapshot failed");
                return "";
            }

            Deque<MessageTrace> msgTraceList = msgTraceSnapshot.msgTraces;

            if (msgTraceList == null || msgTraceList.isEmpty()) {
                return "";
            }

            // Must run before the loop below, so that the synthesized trace also gets running,
            // freeze and CPU annotations.
            fillMissingRunningTrace(msgTraceSnapshot, anrTime);

            // 绑定问题消息对应的线程栈
            bindStackTraces(msgTraceSnapshot);

            Deque<StartAndEndTime> freezeTimestamps = msgTraceSnapshot.freezeTimestamps;

            for (MessageTrace messageTrace : msgTraceList) {
                long traceStartTime = messageTrace.getTraceStartTime();
                long traceEndTime = messageTrace.getTraceEndTime();

                // A trace is marked running when anrTime falls within its span, bounds included.
                if (anrTime >= traceStartTime && anrTime <= traceEndTime) {
                    messageTrace.setRunning(true);
                }

                if (freezeTimestamps != null) {
                    Iterator<StartAndEndTime> timestampIterator = freezeTimestamps.iterator();

                    while (timestampIterator.hasNext()) {
                        StartAndEndTime freezeTimestamp = timestampIterator.next();
                        long freezeStartTime = freezeTimestamp.startTime;
                        long freezeEndTime = freezeTimestamp.endTime;

                        if (traceStartTime > freezeEndTime || traceEndTime < freezeStartTime) {
                            // 跳过与消息时间段不重叠的时间戳
                            continue;
                        }

                        List<StartAndEndTime> saes = messageTrace.getFreezeTimestamps();

                        if (saes == null) {
                            saes = new ArrayList<>();
                            messageTrace.setFreezeTimestamps(saes);
                        }

                        // Only the overlap is kept. Example: a trace from 1000 to 3000 with a
                        // freeze from 2500 to 4000 stores 2500 to 3000.
                        long start = Math.max(traceStartTime, freezeStartTime);
                        long end = Math.min(traceEndTime, freezeEndTime);
                        saes.add(new StartAndEndTime(start, end));
                    }
                }

                if (msgTraceSnapshot.processCpuUsages != null) {
                    for (ProcessCpuUsage processCpuUsage : msgTraceSnapshot.processCpuUsages) {
                        // Overlapping CPU samples are attached whole, without clipping.
                        if (traceStartTime > processCpuUsage.endTime || traceEndTime < processCpuUsage.startTime) {
                            continue;
                        }

                        List<ProcessCpuUsage> thisProcessCpuUsage = messageTrace.getProcessCpuUsages();

                        if (thisProcessCpuUsage == null) {
                            thisProcessCpuUsage = new ArrayList<>();
                            messageTrace.setProcessCpuUsages(thisProcessCpuUsage);
                        }

                        thisProcessCpuUsage.add(processCpuUsage);
                    }
                }

                messageTrace.parseSelfMsgContent();
            }

            // Pending queue entries go after all history traces and receive none of the
            // annotations above.
            if (msgTraceSnapshot.pendingMessages != null) {
                msgTraceList.addAll(msgTraceSnapshot.pendingMessages);
            }

            return JsonFormatUtils.toJson(msgTraceList);
        } catch (Throwable t) {
            MonitorLog.logIfEnabled(TAG, "parseMsgTraceSnapshot throw:" + t);
            reportError("parse_snapshot_failed", t.toString());
        }

        return "";
    }

    /**
     * The started flag is set before the null check, so a call with a null provider still uses up
     * the single start.
     */
    public void start(LooperMonitor provider) {
        if (started.compareAndSet(false, true)) {

            if (provider == null) {
                return;
            }

            this.provider = provider;
            HandlerThread dispatchThread = WorkThreadManager.getInstance().obtainThread(WorkThreadManager.WorkerType.Caton);
            handler = WorkThreadManager.getInstance().newHandlerWithCallback(dispatchThread.getLooper(), messageHandler);
            MonitorConfig config = provider.getConfig();

            if (config == null) {
                config = new MonitorConfig();
            }

            dumpTimeout = config.getDumpStackTimeout();
            baseDumpTimeout = dumpTimeout;
            dumpStep = config.getDumpTimeoutIncrement();
            hugeThreshold = config.getCollectMsgDuration();
            maxTraceCount = config.getMsgTraceCount();
            newStackThreshold = config.getNormalCatonThreshold();
            sameStackThreshold = config.getHugeCatonThreshold();
            // Stack dumping, native stacks, thread state and provider stacks all apply only in the
            // main process.
            dumpEnabled = config.dumpStack && PapmContext.getInstance().isMainProcess();
            nativeStackEnabled = config.dumpNativeStack && PapmContext.getInstance().isMainProcess();
            threadStateEnabled = config.dumpState && PapmContext.getInstance().isMainProcess();
            catonEnabled = config.reportLagHappen;
            keepWindow = config.msgTraceValidTime;
            providerStackEnabled = config.fastDumpStack
                    && PapmContext.getInstance().isMainProcess()
                    && provider.isEnabled();
            MonitorLog.setEnableLog(config.enableLog);

            boolean success = false;

            // On API 29 and later the static Looper observer field is replaced by reflection. If
            // that fails, or is disabled, the Printer logging path is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && config.enableHookObserver) {
                try {
                    Class observerClass = Class.forName("android.os.Looper$Observer");
                    Object monitor = observerClass.cast(Proxy.newProxyInstance(observerClass
                            .getClassLoader(), new Class[]{observerClass}, new ObserverHandler()));
                    Field observerField = Looper.class.getDeclaredField("sObserver");
                    observerField.setAccessible(true);
                    observerField.set(Looper.getMainLooper(), monitor);
                    success = true;
                    MonitorLog.logIfEnabled(TAG, "hook observer success");
                } catch (Throwable t) {
                    MonitorLog.logIfEnabled(TAG, "hook observer throw:" + t);
                }
            }

            if (!success) {
                provider.setMessageLogger(this);
            }

            // Sets the initial foreground state before sampling is armed, because sendDumpMessage
            // posts only in the foreground.
            foreground = provider.isRunning();
            provider.setListener(this);
            GcTraceHelper.getInstance().init(provider);
            sendDumpMessage();

            if (config.enableFreezeCheck) {
                scheduleFreezeCheck();
            }

            // Sets the CPU baseline only after the first freeze check has been scheduled, which is
            // safe because that check runs 5 s later.
            lastProcessCpuTime = Process.getElapsedCpuTime();
        }
    }

    public boolean isDumpEnabled() {
        return dumpEnabled;
    }

    public boolean isStarted() {
        return started.get();
    }

    /**
     * If the ANR came after the last recorded trace ends, a trace is added to cover that gap.
     * Example: last end 20000 and anrTime 26000 with content present and a threshold of 300 gives
     * a HUGE trace with a wall duration of 6000.
     */
    public void fillMissingRunningTrace(MsgTraceSnapshot msgTraceSnapshot, long anrTime) {
        if (msgTraceSnapshot == null) {
            return;
        }

        Deque<MessageTrace> msgTraceList = msgTraceSnapshot.msgTraces;

        if (msgTraceList == null || msgTraceList.isEmpty()) {
            return;
        }

        MessageTrace trace = msgTraceList.getLast();
        long msgEndTime = trace.getTraceEndTime();
        String msgContent = msgTraceSnapshot.msgContent;

        if (anrTime > msgEndTime) {
            MonitorLog.logfIfEnabled(TAG, "can not find running msg, create one, "
                            + "anrTime:%d, lastMsgEndTime:%d", anrTime,
                    msgEndTime);

            long idleDuration = anrTime - msgEndTime;
            MsgTraceType msgTraceType = classifyMessage(msgContent, idleDuration);
            MessageTrace messageTrace = new MessageTrace(msgTraceType, msgTraceSnapshot.msgId);
            messageTrace.setTraceStartTime(msgEndTime, trace.endTime);
            messageTrace.setMsgCount(1);
            messageTrace.setMsgContent(msgTraceSnapshot.msgContent);
            // The nanosecond end is derived from the start plus the millisecond gap times
            // 1,000,000.
            messageTrace.setTraceEndTime(anrTime, (messageTrace.beginTime + idleDuration * 1000000));
            messageTrace.setWallDuration(idleDuration);
            messageTrace.setForeground(msgTraceSnapshot.isForeground);
            msgTraceList.add(messageTrace);
        }
    }

    /**
     * Attaches stack snapshots to the trace that has the same msgId, checking every pair. Idle
     * traces whose snapshots show real work are relabelled FAKE_IDLE.
     */
    public void bindStackTraces(MsgTraceSnapshot msgTraceSnapshot) {
        Deque<MessageTrace> msgTraceList = msgTraceSnapshot.msgTraces;
        Deque<MsgStackTraceCollect> msgStackTraceCollectList = msgTraceSnapshot.msgStackTraceCollects;

        if (msgTraceList == null || msgTraceList.isEmpty()) {
            return;
        }

        if (msgStackTraceCollectList == null || msgStackTraceCollectList.isEmpty()) {
            return;
        }

        for (MessageTrace messageTrace : msgTraceList) {
            for (MsgStackTraceCollect stackTraceCollect : msgStackTraceCollectList) {
                if (stackTraceCollect.msgId == messageTrace.getMsgId()) {
                    messageTrace.setMsgStackTraces(stackTraceCollect.msgStackTraceList);

                    if (NullSafeOps.safeEquals(messageTrace.getMsgTraceType(), MsgTraceType.IDLE.getLabel())
                            && isFakeIdle(stackTraceCollect.msgStackTraceList)) {
                        messageTrace.setMsgTraceType(MsgTraceType.FAKE_IDLE.getLabel());
                    }
                }
            }
        }
    }

    public void reportError(String reason, String detail) {
        Map<String, String> tags = new HashMap<>();
        NullSafeOps.put(tags, "reason", reason);
        NullSafeOps.put(tags, "detailInfo", detail);
        ITracker.PMMReport().errorReport(
                new ErrorReport.ErrorReportBuilder()
                        .withModule(111212)
                        .withErrorCode(101)
                        .setTags(tags)
                        .build());
    }

    /**
     * Printer path: the Looper logs a line starting with '>' before dispatch and one starting with
     * '<' after. Without a Message, when, what and callback are not recorded.
     */
    @Override
    public void println(String x) {
        if (TextUtils.isEmpty(x)) {
            return;
        }

        boolean isStart = x.charAt(0) == '>';
        boolean isEnd = x.charAt(0) == '<';

        if (isStart) {
            onDispatchStart(x);
        } else if (isEnd && dispatchStartMillis > 0) {
            recordMessageTrace(MsgTraceType.COLLECT, dispatchStartMillis,
                    System.currentTimeMillis(), null);
        }
    }
}
