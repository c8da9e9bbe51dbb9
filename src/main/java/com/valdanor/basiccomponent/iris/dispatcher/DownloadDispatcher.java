/*
 * Schedules OkDownload download calls in four tiers keyed by irisPriority 8, 4, 2 and 0. Each tier
 * has a map of per-creator ready lists and a list of creator entries that sets the serving order.
 * enqueue, cancel, finish, updatePriority, pauseAll and resumeAll all change this shared state
 * under the instance monitor. promoteNextCalls fills free slots up to maxRunningCount, serving
 * tier 8 first, then parked calls, then the lower tiers. A tier-8 call cancels running calls below
 * tier 4 and parks fresh copies in waitingCalls, and while extremeHighCount is above zero the
 * lower tiers stay queued. End events go through endCallback into a queue that runs at most
 * maxCallbacks tasks at once on the same executor.
 */
package com.valdanor.basiccomponent.iris.dispatcher;

import com.liulishuo.okdownload.StatusUtil;
import com.valdanor.basiccomponent.iris.IrisTaskFlags;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.core.IdentifiedTask;
import com.liulishuo.okdownload.core.NamedRunnable;
import com.liulishuo.okdownload.core.Util;
import com.liulishuo.okdownload.core.breakpoint.DownloadStore;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.download.DownloadCall;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.iris.DownloadManager;
import com.valdanor.basiccomponent.iris.IrisUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Calls enter runningCalls from dispatchByPriority, runNextFromQueue or resumeWaiting, and leave
 * it through finish. Most methods that touch the lists are synchronized on this instance, so the
 * lists and the order lists need no locks of their own. The counters are atomics because enqueue
 * and cancel change pendingOperations outside the monitor.
 */
public class DownloadDispatcher extends com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher {

    private static final String TAG = "Iris.DownloadDispatcher";

    private final int unsetPriority = -1;

    /**
     * Volatile so that the double-checked creation in getHandler publishes a fully built executor
     * to threads that skip the lock.
     */
    private volatile IrisUtils.IrisExecutor handler;
    /**
     * Compared against getRunningCount, which leaves out cancelled calls still in runningCalls,
     * not against the raw size of runningCalls.
     */
    private int maxRunningCount = 5;
    /**
     * Null until setDownloadStore is called. It is passed to every DownloadCall.create here and to
     * validInfoOnCompleted in tryCompleteTask.
     */
    private DownloadStore store;

    /**
     * The comparator sorts in descending order of the task's iris priority order. A call whose order is Integer.MAX_VALUE
     * therefore stays at the head of its creator's list.
     */
    private static final Comparator<DownloadCall> PRIORITY_COMPARATOR = new Comparator<DownloadCall>() {

        // 降序排列
        @Override
        public int compare(DownloadCall call1, DownloadCall call2) {
            // The arguments are swapped to give descending order. For example, call1 at 3 and
            // call2 at 7 gives Integer.compare(7, 3) = 1, so call1 sorts after call2 and the 7
            // ends up first.
            return Integer.compare(IrisTaskFlags.of(call2.task).priority, IrisTaskFlags.of(call1.task).priority);
        }
    };


    /**
     * FIFO of pending end-callback tasks. endCallback appends to it and processCallbacks takes
     * from its head, both under the monitor.
     */
    private final ArrayList<NamedTask> callbacks = new ArrayList<>();
    /**
     * Raised by processCallbacks for each task it hands to the executor, and lowered in
     * NamedTask.finished when that task ends. It caps concurrent callbacks at maxCallbacks.
     */
    private final AtomicInteger runningCallbacks = new AtomicInteger(0);
    private final int maxCallbacks = 2;

    /**
     * Counts tier-8 calls treated as active. It is raised when one starts or is promoted to 8, and
     * lowered when it finishes or is demoted. While it is above zero, tiers 4, 2 and 0 are queued
     * rather than run, and promoteNextCalls serves only tier 8.
     */
    private final AtomicInteger extremeHighCount = new AtomicInteger(0);
    /**
     * Each order list holds one creator entry per queued call, in arrival order. runNextFromQueue
     * pops entries from the front, and each entry starts the head call of that creator's list. For
     * example, [A, A, B] starts A's first call, then B's, then A's second.
     */
    private final List<String> extremeHighOrder = new ArrayList<>();
    private final List<String> highOrder = new ArrayList<>();
    private final List<String> normalOrder = new ArrayList<>();
    private final List<String> lowOrder = new ArrayList<>();

    /**
     * Async calls that were cancelled while still sitting in runningCalls. flyingCanceled raises
     * it and finish lowers it, so these calls stop taking a running slot before they leave the
     * list.
     */
    private final AtomicInteger flyingCanceledCount = new AtomicInteger();
    /**
     * Nonzero while enqueue, cancel or updatePriority is in progress. promoteNextCalls returns
     * early during that time, and the operation promotes once itself after lowering the counter.
     */
    private final AtomicInteger pendingOperations = new AtomicInteger();
    /**
     * Set by pauseAll and cleared by resumeAll, each through compareAndSet, so repeated calls have
     * no effect. While it is set, promoteNextCalls does nothing, and canRun admits only forced or
     * allowed creators.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * Running async calls. Includes canceled calls that haven't finished yet.
     */
    private final ArrayList<DownloadCall> runningCalls = new ArrayList<>();

    /**
     * Running sync calls.
     */
    private final ArrayList<DownloadCall> executingCalls = new ArrayList<>();

    /**
     * Finishing calls.
     */
    private final ArrayList<DownloadCall> finishingCalls = new ArrayList<>();

    /**
     * extreme-high-priority tasks' call
     */
    private final LinkedHashMap<String, List<DownloadCall>> extremeHighCalls = new LinkedHashMap<>();
    /**
     * high-priority tasks' call
     */
    private final LinkedHashMap<String, List<DownloadCall>> highCalls = new LinkedHashMap<>();
    /**
     * normal-priority tasks' call
     */
    private final LinkedHashMap<String, List<DownloadCall>> normalCalls = new LinkedHashMap<>();
    /**
     * low-priority tasks' call
     */
    private final LinkedHashMap<String, List<DownloadCall>> lowCalls = new LinkedHashMap<>();
    /**
     * Paused calls waiting to be resumed.
     */
    private final ArrayList<DownloadCall> waitingCalls = new ArrayList<>();

    @Override
    public void setDownloadStore(DownloadStore store) {
        this.store = store;
    }

    public DownloadDispatcher() {
    }

    /**
     * Lazily builds one executor with double-checked locking. The same executor runs download
     * calls and end-callback tasks.
     */
    public IrisUtils.IrisExecutor getHandler() {
        if (handler == null) {
            synchronized (this) {
                if (handler == null) {
                    handler = new IrisUtils.IrisExecutor(SubThreadBiz.IrisDispatcher);
                }
            }
        }
        return handler;
    }

    /**
     * The order of checks matters. An already completed task ends at once with COMPLETED. A forced
     * task enqueued while paused skips the conflict check, but only when it is not already
     * running. Any other task is rejected with SAME_TASK_BUSY or FILE_BUSY if it clashes with a
     * known call.
     */
    private synchronized void enqueueLocked(DownloadTask task) {
        if (tryCompleteNow(task)) {
            Util.e(TAG, "enqueueLocked for single task: " + task.getId() + " task has complete.", null);
            return;
        }
        // While paused, a forced task is taken out of the waiting lists and enqueued.
        if (paused.get() && IrisTaskFlags.of(task).ignorePauseAll && !isRunning(task)) {
            // Removes any parked or queued call for the same task first, so the task is not left
            // waiting next to the call that enqueueInner is about to create.
            removeWaitingCall(task);
            enqueueInner(task);
            return;
        }
        if (hasConflict(task)) {
            Util.e(TAG, "enqueueLocked for single task: " + task.getId() + " conflict.", null);
            return;
        }
        enqueueInner(task);
    }

    /**
     * Wraps the task in a new async call and routes it by irisPriority. An empty business name
     * becomes the creator key "others".
     */
    private synchronized void enqueueInner(DownloadTask task) {
        String addLog = "innerId:" + task.getId() + " enqueue "
                + " url:" + task.getUrl();
        Util.e(TAG, addLog, null);
        DownloadCall call = DownloadCall.create(task, true, store);
        dispatchByPriority(call, TextUtils.isEmpty(IrisTaskFlags.of(task).business) ? "others" : IrisTaskFlags.of(task).business, IrisTaskFlags.of(task).irisPriority);
        logState("enqueue");
    }

    /**
     * Either starts the call now or files it under its creator in the tier's ready map. A priority
     * other than 8, 4, 2 or 0 matches no case, so the call is neither run nor queued.
     */
    private void dispatchByPriority(DownloadCall call, String creator, int priority) {
        String RunLog;
        switch (priority) {
            case 8:
                // The count is raised before canRun so that the running calls below tier 4 are
                // treated as displaced. It is lowered again below if this call only gets queued.
                extremeHighCount.incrementAndGet();
                //暂停运行中低于高优先级的任务，放入等待队列
                Iterator<DownloadCall> iterator = NullSafeOps.safeArrayListIterator(runningCalls);
                while (iterator.hasNext()) {
                    DownloadCall value = iterator.next();
                    // Calls that are cancelled (n) or finishing (o) are left alone. Calls below
                    // tier 4 are set to tier 4, marked as ever interrupted, and a fresh call is parked
                    // in waitingCalls. The old call stays in runningCalls until it finishes.
                    if (!value.isFinishing() && !value.isCanceled()) {
                        if (IrisTaskFlags.of(value.task).irisPriority < 4) {
                            IrisTaskFlags.of(value.task).cancelReason = 4;
                            // Cancelling the task does not remove its call from runningCalls. The
                            // old call leaves later through finish, and flyingCanceled keeps it
                            // from counting as running meanwhile.
                            value.task.cancel();
                            IrisTaskFlags.of(value.task).everBeenInterrupted = true;
                            // A new call is needed because the old one is now cancelled and cannot
                            // be run again. resumeWaiting starts this copy later.
                            DownloadCall waitingCall = DownloadCall.create(value.task, true, store);
                            waitingCalls.add(waitingCall);
                            String logPause = "innerId:" + value.task.getId() + " inner-pause "
                                    + " url:" + value.task.getUrl() + " extremeHighCount:" + extremeHighCount.get();
                            Util.e(TAG, logPause, null);
                        }
                    } else {
                        Util.e(TAG, "inner task:" + value.task.getId() + " was canceled or finishing.", null);
                    }
                }

                //加入发车队列
                if (canRun(call.task, creator)) {
                    // The call must be added to runningCalls before it is executed. Otherwise
                    // finish could run first, fail to find it and throw.
                    runningCalls.add(call);
                    RunLog = "innerId:" + call.task.getId() + " t1 run "
                            + " url:" + call.task.getUrl() + " extremeHighCount:" + extremeHighCount.get();
                    getHandler().execute("IrisDownloadDispatcher#enqueueT1", call);
                    Util.e(TAG, RunLog, null);
                } else {//加入到优先级等待队列
                    addToReady(extremeHighCalls, extremeHighOrder, call, creator, "t1");
                    // A queued tier-8 call is not counted as active. runNextFromQueue raises the
                    // count again when it actually starts the call.
                    extremeHighCount.decrementAndGet();
                }
                break;
            case 4:
                // While any tier-8 call is active, a tier-4 call is queued even when slots are
                // free. Tiers 2 and 0 below follow the same pattern.
                if (extremeHighCount.get() > 0) {
                    addToReady(highCalls, highOrder, call, creator, "t2");
                } else {
                    //加入发车队列
                    if (canRun(call.task, creator)) {
                        runningCalls.add(call);
                        RunLog = "innerId:" + call.task.getId() + " t2 run "
                                + " url:" + call.task.getUrl();
                        getHandler().execute("IrisDownloadDispatcher#enqueueT2", call);
                        Util.e(TAG, RunLog, null);
                    } else {//加入到优先级等待队列
                        addToReady(highCalls, highOrder, call, creator, "t2");
                    }
                }
                break;
            case 2:
                if (extremeHighCount.get() > 0) {
                    addToReady(normalCalls, normalOrder, call, creator, "t3");
                } else {
                    //加入发车队列
                    if (canRun(call.task, creator)) {
                        runningCalls.add(call);
                        RunLog = "innerId:" + call.task.getId() + " t3 run"
                                + " url:" + call.task.getUrl();
                        getHandler().execute("IrisDownloadDispatcher#enqueueT3", call);
                        Util.e(TAG, RunLog, null);
                    } else {//加入到优先级等待队列
                        addToReady(normalCalls, normalOrder, call, creator, "t3");
                    }
                }
                break;
            case 0:
                if (extremeHighCount.get() > 0) {
                    addToReady(lowCalls, lowOrder, call, creator, "t4");
                } else {
                    //加入发车队列
                    if (canRun(call.task, creator)) {
                        runningCalls.add(call);
                        RunLog = "innerId:" + call.task.getId() + " t4 run"
                                + " url:" + call.task.getUrl();
                        getHandler().execute("IrisDownloadDispatcher#enqueueT4", call);
                        Util.e(TAG, RunLog, null);
                    } else {//加入到优先级等待队列
                        addToReady(lowCalls, lowOrder, call, creator, "t4");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A forced task (ignorePauseAll) bypasses both the pause and the slot limit. Otherwise, while
     * paused, only creators that DownloadManager allows may run, and a free slot is still needed.
     * For example, 5 calls in runningCalls with 1 flying-cancelled gives a count of 4, which is
     * below 5, so the call may run.
     */
    private boolean canRun(DownloadTask task, String creator) {
        if (IrisTaskFlags.of(task).ignorePauseAll) {
            Util.e(TAG, "ForceDownload: innerId:" + task.getId() + " biz=" + creator, null);
            return true;
        }
        boolean res = true;
        if (paused.get()) {
            res = DownloadManager.isAllowedDownloadAfterPauseAll(creator);
        }
        return res && getRunningCount() < maxRunningCount;
    }

    /**
     * A call already in its creator's list is not added again, so its creator is not recorded
     * twice either. A call whose order is MAX_VALUE goes to the front, and its creator is put first
     * in the order list.
     */
    private void addToReady(LinkedHashMap<String, List<DownloadCall>> readyCalls, List<String> order, DownloadCall call, String creator, String enqueueType) {
        Util.e(TAG, "innerId:" + call.task.getId() + " add to " + enqueueType + " readyList", null);
        // Creator keys fall back to "Others" here, so every call has a non-empty map key.
        if (TextUtils.isEmpty(creator)) {
            creator = "Others";
        }
        if (!readyCalls.containsKey(creator)) {
            readyCalls.put(creator, new ArrayList<DownloadCall>());
        }
        List<DownloadCall> list = readyCalls.get(creator);

        // The contains check prevents double insertion, which would also add a second order entry
        // for one call and later start a stale duplicate.
        if (list != null && !list.contains(call)) {
            if (IrisTaskFlags.of(call.task).priority == (Integer.MAX_VALUE)) {
                // Both the call and its creator entry go to the front, so the next
                // runNextFromQueue for this tier starts this creator first.
                NullSafeOps.safeListAdd(list, 0, call);
                NullSafeOps.safeListAdd(order, 0, creator);
            } else {
                list.add(call);
                order.add(creator);
            }
            // The list is sorted after each insert, so index 0 always holds the highest order. That
            // is where runNextFromQueue takes the next call from.
            Collections.sort(list, PRIORITY_COMPARATOR);
        }
    }

    /**
     * "size" is the running count without flying-cancelled calls, while "thread count" is the raw
     * size of runningCalls. The two differ by flyingCanceledCount.
     */
    private void logState(String opr) {
        String logStr = "--------------" + opr + "-------------- "
                + "\r\n" + "extremeHighCallCount:" + extremeHighCount.get()
                + "\r\n" + "runningAsyncCalls --- size:" + getRunningCount()
                + " thread count:" + NullSafeOps.safeArrayListSize(runningCalls)
                + "\r\n" + "waitingAsyncCalls --- size:" + NullSafeOps.safeArrayListSize(waitingCalls)
                + "\r\n" + "extremeHighAsyncCalls size:" + countCalls(extremeHighCalls)
                + " order size:" + NullSafeOps.safeListSize(extremeHighOrder)
                + "\r\n" + "highAsyncCalls ------ size:" + countCalls(highCalls)
                + " order size:" + NullSafeOps.safeListSize(highOrder)
                + "\r\n" + "normalAsyncCalls ---- size:" + countCalls(normalCalls)
                + " order size:" + NullSafeOps.safeListSize(normalOrder)
                + "\r\n" + "lowAsyncCalls ------- size:" + countCalls(lowCalls)
                + " order size:" + NullSafeOps.safeListSize(lowOrder);
        Util.e(TAG, logStr, null);
    }

    /**
     * Sums the list sizes across creators. A missing list is treated as size 0 through
     * safeListSize.
     */
    private int countCalls(LinkedHashMap<String, List<DownloadCall>> calls) {
        int count = 0;
        for (Map.Entry<String, List<DownloadCall>> item : calls.entrySet()) {
            count += NullSafeOps.safeListSize(item.getValue());
        }
        return count;
    }

    @Override
    public void enqueue(DownloadTask task) {
        // A finish on another thread that tries to promote in this window returns early. The
        // promoteNextCalls below makes up for it once the new call is in place.
        pendingOperations.incrementAndGet();
        enqueueLocked(task);
        pendingOperations.decrementAndGet();
        promoteNextCalls();
    }

    /**
     * The counter is lowered before promoteNextCalls, so the slot freed by the cancel can be
     * filled right away. When the task's cancel reason is 1 (pause), it is marked as ever paused.
     */
    @Override
    public boolean cancel(IdentifiedTask task) {
        // Raising the counter keeps promotions by concurrent finishes from running while the
        // cancel is half done.
        pendingOperations.incrementAndGet();
        boolean cancelled = cancelManually(task);
        if (task instanceof DownloadTask) {
            DownloadTask uiTask = (DownloadTask) task;
            if (IrisTaskFlags.of(uiTask).cancelReason == 1) {
                IrisTaskFlags.of(uiTask).everBeenPaused = true;
            }
        }
        pendingOperations.decrementAndGet();
        promoteNextCalls();
        return cancelled;
    }

    /**
     * Cancel manually.
     */
    private synchronized boolean cancelManually(IdentifiedTask task) {
        Util.d(TAG, "cancel manually: " + task.getId());
        final ArrayList<DownloadCall> callbackCanceledCalls = new ArrayList<>();
        final ArrayList<DownloadCall> syncCanceledCalls = new ArrayList<>();
        try {
            collectCancelCalls(task, callbackCanceledCalls, syncCanceledCalls);
        } finally {
            handleCancelCalls(callbackCanceledCalls, syncCanceledCalls);
        }

        return NullSafeOps.safeListSize(callbackCanceledCalls) > 0 || NullSafeOps.safeListSize(syncCanceledCalls) > 0;
    }

    /**
     * Searches runningCalls, executingCalls, waitingCalls, then tiers 8, 4, 2 and 0, matching by
     * identity or id, and stops at the first match. Started calls go into both lists: they need
     * cancel() and a callback. Parked or queued calls are only removed and reported, since they
     * never started.
     */
    private synchronized void collectCancelCalls(IdentifiedTask task, List<DownloadCall> callbackCanceledCalls,
                                                 List<DownloadCall> syncCanceledCalls) {
        Iterator<DownloadCall> iterator = NullSafeOps.safeArrayListIterator(runningCalls);
        DownloadCall call;
        while (iterator.hasNext()) {
            call = iterator.next();
            // A finishing or already cancelled call is skipped, and the search continues in the
            // next list.
            if (!call.isFinishing() && !call.isCanceled()) {
                final DownloadTask taskToRemove = call.task;
                if (taskToRemove == task || taskToRemove.getId() == task.getId()) {
                    callbackCanceledCalls.add(call);
                    syncCanceledCalls.add(call);
                    return;
                }
            }
        }

        iterator = NullSafeOps.safeArrayListIterator(executingCalls);
        while (iterator.hasNext()) {
            call = iterator.next();
            if (!call.isFinishing() && !call.isCanceled()) {
                final DownloadTask taskToRemove = call.task;
                if (taskToRemove == task || taskToRemove.getId() == task.getId()) {
                    callbackCanceledCalls.add(call);
                    syncCanceledCalls.add(call);
                    return;
                }
            }
        }

        iterator = NullSafeOps.safeArrayListIterator(waitingCalls);
        while (iterator.hasNext()) {
            call = iterator.next();
            final DownloadTask taskToRemove = call.task;
            if (taskToRemove == task || taskToRemove.getId() == task.getId()) {
                // In waitingCalls a cancelled or finishing match ends the search with nothing
                // collected, so cancel reports false.
                if (call.isCanceled() || call.isFinishing()) {
                    return;
                }
                iterator.remove();
                callbackCanceledCalls.add(call);
                return;
            }
        }
        if (collectCancelFromReady(task, extremeHighCalls, extremeHighOrder, callbackCanceledCalls)) {
            return;
        }
        if (collectCancelFromReady(task, highCalls, highOrder, callbackCanceledCalls)) {
            return;
        }
        if (collectCancelFromReady(task, normalCalls, normalOrder, callbackCanceledCalls)) {
            return;
        }
        collectCancelFromReady(task, lowCalls, lowOrder, callbackCanceledCalls);
    }

    /**
     * Returns true once a match is seen, even a cancelled or finishing one that collects nothing,
     * so collectCancelCalls stops searching the lower tiers.
     */
    private boolean collectCancelFromReady(IdentifiedTask task, LinkedHashMap<String, List<DownloadCall>> readyCalls,
                                           List<String> orderCreators, List<DownloadCall> callbackCanceledCalls) {
        Iterator<DownloadCall> iterator;
        DownloadCall call;
        for (Map.Entry<String, List<DownloadCall>> item : readyCalls.entrySet()) {
            iterator = NullSafeOps.safeListIterator(item.getValue());
            while (iterator.hasNext()) {
                call = iterator.next();
                final DownloadTask taskToRemove = call.task;
                if (taskToRemove == task || taskToRemove.getId() == task.getId()) {
                    if (call.isCanceled() || call.isFinishing()) {
                        return true;
                    }
                    iterator.remove();
                    // Dropping the last entry for this creator keeps the number of order entries
                    // equal to the number of queued calls.
                    int orderIndex = orderCreators.lastIndexOf(IrisTaskFlags.of(call.task).business);
                    if (orderIndex >= 0) {
                        orderCreators.remove(orderIndex);
                    }
                    callbackCanceledCalls.add(call);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A started call whose cancel() returns false gets no CANCELED callback, because it is removed
     * from the callback list. Every other collected call gets one, queued through endCallback.
     */
    private synchronized void handleCancelCalls(List<DownloadCall> callbackCanceled, List<DownloadCall> syncCanceled) {
        Util.d(TAG, "handle cancel calls, cancel calls: " + NullSafeOps.safeListSize(syncCanceled));
        if (!syncCanceled.isEmpty()) {
            Iterator<DownloadCall> canceledIterator = NullSafeOps.safeListIterator(syncCanceled);
            while (canceledIterator.hasNext()) {
                DownloadCall finished = canceledIterator.next();
                if (!finished.cancel()) {
                    callbackCanceled.remove(finished);
                }
            }

        }
        Util.d(TAG, "handle cancel calls, callback cancel event: " + NullSafeOps.safeListSize(callbackCanceled));
        if (!callbackCanceled.isEmpty()) {
            Iterator<DownloadCall> canceledIterator = NullSafeOps.safeListIterator(callbackCanceled);
            while (canceledIterator.hasNext()) {
                final DownloadCall canceledCall = canceledIterator.next();
                endCallback(canceledCall.task, EndCause.CANCELED, null);
            }
        }
    }

    /**
     * Looks only at waitingCalls and the four ready tiers, skipping cancelled calls. The first
     * element of the Pair tells whether a match was found, and the second holds it (null when
     * none).
     */
    private Pair<Boolean, DownloadCall> findMatchingCall(DownloadTask task) {
        Iterator<DownloadCall> iterator = NullSafeOps.safeArrayListIterator(waitingCalls);
        DownloadCall value;
        while (iterator.hasNext()) {
            value = iterator.next();
            if (!value.isCanceled() && value.equalsTask(task)) {
                return new Pair<>(true, value);
            }
        }
        for (Map.Entry<String, List<DownloadCall>> item : extremeHighCalls.entrySet()) {
            List<DownloadCall> list = item.getValue();
            if (list != null && !list.isEmpty()) {
                iterator = NullSafeOps.safeListIterator(list);
                while (iterator.hasNext()) {
                    value = iterator.next();
                    if (!value.isCanceled() && value.equalsTask(task)) {
                        return new Pair<>(true, value);
                    }
                }
            }
        }
        for (Map.Entry<String, List<DownloadCall>> item : highCalls.entrySet()) {
            List<DownloadCall> list = item.getValue();
            if (list != null && !list.isEmpty()) {
                iterator = NullSafeOps.safeListIterator(list);
                while (iterator.hasNext()) {
                    value = iterator.next();
                    if (!value.isCanceled() && value.equalsTask(task)) {
                        return new Pair<>(true, value);
                    }
                }
            }
        }
        for (Map.Entry<String, List<DownloadCall>> item : normalCalls.entrySet()) {
            List<DownloadCall> list = item.getValue();
            if (list != null && !list.isEmpty()) {
                iterator = NullSafeOps.safeListIterator(list);
                while (iterator.hasNext()) {
                    value = iterator.next();
                    if (!value.isCanceled() && value.equalsTask(task)) {
                        return new Pair<>(true, value);
                    }
                }
            }
        }
        for (Map.Entry<String, List<DownloadCall>> item : lowCalls.entrySet()) {
            List<DownloadCall> list = item.getValue();
            if (list != null && !list.isEmpty()) {
                iterator = NullSafeOps.safeListIterator(list);
                while (iterator.hasNext()) {
                    value = iterator.next();
                    if (!value.isCanceled() && value.equalsTask(task)) {
                        return new Pair<>(true, value);
                    }
                }
            }
        }
        return new Pair<>(false, null);
    }

    @Override
    public synchronized DownloadTask findSameTask(DownloadTask task) {
        Util.d(TAG, "try findSameTask: " + task.getId());
        Pair<Boolean, DownloadCall> result = findMatchingCall(task);
        if (UnboxGuard.unboxBoolean(result.first)) {
            return result.second.task;
        }

        Iterator<DownloadCall> iterator = NullSafeOps.safeArrayListIterator(runningCalls);
        DownloadCall call;
        while (iterator.hasNext()) {
            call = iterator.next();
            if (call.isCanceled()) {
                continue;
            }
            if (call.equalsTask(task)) {
                if (call.isFinishing()) {
                    return null;
                }
                return call.task;
            }
        }

        iterator = NullSafeOps.safeArrayListIterator(executingCalls);
        while (iterator.hasNext()) {
            call = iterator.next();
            if (call.isCanceled()) {
                continue;
            }
            if (call.equalsTask(task)) {
                if (call.isFinishing()) {
                    return null;
                }
                return call.task;
            }
        }

        return null;
    }

    @Override
    public synchronized boolean isRunning(DownloadTask task) {
        Iterator<DownloadCall> iterator = NullSafeOps.safeArrayListIterator(executingCalls);
        DownloadCall call;
        while (iterator.hasNext()) {
            call = iterator.next();
            if (call.isCanceled()) {
                continue;
            }
            if (call.equalsTask(task)) {
                return !call.isFinishing();
            }
        }

        iterator = NullSafeOps.safeArrayListIterator(runningCalls);
        while (iterator.hasNext()) {
            call = iterator.next();
            if (call.isCanceled()) {
                continue;
            }
            if (call.equalsTask(task)) {
                return !call.isFinishing();
            }
        }

        return false;
    }

    @Override
    public synchronized boolean isPending(DownloadTask task) {
        final Pair<Boolean, DownloadCall> result = findMatchingCall(task);
        if (UnboxGuard.unboxBoolean(result.first)) {
            return !result.second.isFinishing();
        }

        return false;
    }

    /**
     * Checks three conditions in order: paused, another operation pending, and no free slot. Tier
     * 8 is served first, and if that fills the slots nothing else runs.
     */
    private synchronized void promoteNextCalls() {
        if (paused.get()) {
            return; // paused
        }
        if (pendingOperations.get() > 0) {
            return; // Another operation is pending: enqueue a more up-to-date promotion.
        }
        if (getRunningCount() >= maxRunningCount) {
            return;
        }

        if (runNextFromQueue(extremeHighCalls, extremeHighOrder)) {
            return;
        }

        // With no tier-8 call active, every parked call (-1 means no tier filter) resumes before
        // tiers 4, 2 and 0 get slots.
        if (extremeHighCount.get() == 0) { //有紧急下载则不坐车
            resumeWaiting(-1);

            if (runNextFromQueue(highCalls, highOrder)) {
                return;
            }
            if (runNextFromQueue(normalCalls, normalOrder)) {
                return;
            }
            runNextFromQueue(lowCalls, lowOrder);
        }
    }

    /**
     * Returns true only when a start filled the last slot, which tells the caller to stop. For
     * example, with 3 of 5 running and order [A, B, A], where A has two calls and B one: A's first
     * call runs (4), then B's runs (5), and the method returns true with [A] left.
     */
    private boolean runNextFromQueue(LinkedHashMap<String, List<DownloadCall>> readyCalls, List<String> orderCreators) {
        if (getRunningCount() >= maxRunningCount) {
            return false; //满载
        }
        if (readyCalls.isEmpty()) {
            return false;
        }
        if (!orderCreators.isEmpty()) {
            Iterator<String> it = NullSafeOps.safeListIterator(orderCreators);
            String creator;
            while (it.hasNext()) {
                creator = it.next();
                // The entry is removed before its list is read. An entry whose creator list is
                // missing or empty is discarded, and that creator's map key is dropped as well.
                it.remove();
                List<DownloadCall> list = readyCalls.get(creator);
                if (list == null || list.isEmpty()) {
                    readyCalls.remove(creator);
                } else {
                    DownloadCall next = NullSafeOps.safeListGet(list, 0);
                    list.remove(0);
                    // A call whose file is already in use by a running or executing call is ended
                    // with FILE_BUSY instead of being started. The loop then moves on to the next
                    // entry.
                    if (isFileConflictAfterRun(next.task)) {
                        endCallback(next.task, EndCause.FILE_BUSY, null);
                        continue;
                    }
                    runningCalls.add(next);
                    getHandler().execute("IrisDownloadDispatcher#process", next);
                    // A tier-8 call is counted when it actually starts, matching the decrement
                    // made when it was queued in dispatchByPriority.
                    if (IrisTaskFlags.of(next.task).irisPriority == 8) {
                        extremeHighCount.incrementAndGet();
                        String log = "inner task:" + next.task.getId() + " t1 run, extremeHighCallCount:" + extremeHighCount.get();
                        Util.e(TAG, log, null);
                    }
                }
                if (getRunningCount() >= maxRunningCount) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For example, 6 calls in runningCalls with 2 flying-cancelled gives 4, leaving one slot when
     * maxRunningCount is 5.
     */
    private int getRunningCount() {
        return NullSafeOps.safeArrayListSize(runningCalls) - flyingCanceledCount.get();
    }

    /**
     * Looks in waitingCalls first and then in the tier given by the task's current irisPriority,
     * so it must run before that priority is changed. It returns null if the task is in neither.
     */
    private DownloadCall removeWaitingCall(DownloadTask task) {
        Iterator<DownloadCall> iterator = NullSafeOps.safeArrayListIterator(waitingCalls);
        while (iterator.hasNext()) {
            DownloadCall call = iterator.next();
            if (call.equalsTask(task)) {
                iterator.remove();
                return call;
            }
        }

        switch (IrisTaskFlags.of(task).irisPriority) {
            case 8:
                return removeCallFrom(task, extremeHighCalls, extremeHighOrder);
            case 4:
                return removeCallFrom(task, highCalls, highOrder);
            case 2:
                return removeCallFrom(task, normalCalls, normalOrder);
            case 0:
                return removeCallFrom(task, lowCalls, lowOrder);
            default:
                break;
        }
        return null;
    }

    /**
     * Removes the first equal call under any creator, plus the last order entry for the task's
     * business name.
     */
    private DownloadCall removeCallFrom(DownloadTask task, LinkedHashMap<String, List<DownloadCall>> readyCalls,
                                        List<String> orderCreators) {
        DownloadCall call;
        for (Map.Entry<String, List<DownloadCall>> it : readyCalls.entrySet()) {
            List<DownloadCall> list = it.getValue();
            if (list == null || list.isEmpty()) {
                continue;
            }

            Iterator<DownloadCall> i = NullSafeOps.safeListIterator(list);
            while (i.hasNext()) {
                call = i.next();
                if (call.equalsTask(task)) {
                    i.remove();
                    int orderIndex = orderCreators.lastIndexOf(IrisTaskFlags.of(task).business);
                    if (orderIndex >= 0) {
                        orderCreators.remove(orderIndex);
                    }
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * A priority of -1 resumes every parked call. Otherwise only calls at or above that tier
     * resume: resumeAll passes 4, so tier 2 and 0 calls stay parked. Resumed calls start in list
     * order, and the loop stops after the start that fills the last slot.
     */
    private void resumeWaiting(int priority) {
        Iterator<DownloadCall> i = NullSafeOps.safeArrayListIterator(waitingCalls);
        DownloadCall call;
        while (i.hasNext()) {
            call = i.next();
            if (priority != -1 && IrisTaskFlags.of(call.task).irisPriority < priority) {
                continue;
            }
            i.remove();
            if (isFileConflictAfterRun(call.task)) {
                endCallback(call.task, EndCause.FILE_BUSY, null);
                continue;
            }
            // A resumed tier-8 call restores the count that finish will decrement later.
            if (IrisTaskFlags.of(call.task).irisPriority == 8) {
                extremeHighCount.incrementAndGet();
            }
            runningCalls.add(call);
            getHandler().execute("IrisDownloadDispatcher#resumeWaiting", call);
            String log = "innerId:" + call.task.getId() + " process run"
                    + " url:" + call.task.getUrl();
            Util.e(TAG, log, null);
            if (getRunningCount() >= maxRunningCount) {
                break;
            }
        }
    }

    /**
     * Runs the queued end callbacks, at most {@code maxCallbacks} at a time.
     */
    private synchronized void processCallbacks() {
        Util.d(TAG, "callback size:" + NullSafeOps.safeArrayListSize(callbacks) + " currentCallback:" + runningCallbacks.get());
        while (runningCallbacks.get() < maxCallbacks && !callbacks.isEmpty()) {
            final NamedTask callback = callbacks.remove(0);
            getHandler().execute("IrisDownloadDispatcher#processCallback", callback);
            runningCallbacks.incrementAndGet();
        }
    }

    /**
     * Only running async calls (asyncExecuted) are counted. finish lowers the count again for a
     * running call that is cancelled.
     */
    @Override
    public synchronized void flyingCanceled(DownloadCall call) {
        Util.d(TAG, "flying canceled: " + call.task.getId());
        if (call.asyncExecuted) {
            flyingCanceledCount.incrementAndGet();
        }
    }

    /**
     * The collection is chosen before removal: finishingCalls first, then runningCalls when asyncExecuted is
     * set, otherwise executingCalls. A call found in none of them makes this throw AssertionError.
     */
    @Override
    public synchronized void finish(DownloadCall call) {
        boolean isRunning = call.asyncExecuted;
        Collection<DownloadCall> calls = finishingCalls.contains(call) ? finishingCalls :
                isRunning ? runningCalls : executingCalls;

        // Any tier-8 call lowers the count here, whatever list it is found in.
        if (IrisTaskFlags.of(call.task).irisPriority == 8) {
            extremeHighCount.decrementAndGet();
            String log = "inner-task:" + call.task.getId() + " is t1. extremeHighCallCount:" + extremeHighCount.get();
            Util.e(TAG, log, null);
        }

        if (!calls.remove(call)) {
            throw new AssertionError("Call wasn't in-flight!");
        }

        if (isRunning && call.isCanceled()) {
            flyingCanceledCount.decrementAndGet();
        }

        if (isRunning) {
            promoteNextCalls();
        }
        String log = "inner-task:" + call.task.getId() + " finish and process";
        logState(log);
    }

    /**
     * Used by enqueueLocked. With no collector, a completed task gets its COMPLETED callback
     * directly.
     */
    boolean tryCompleteNow(DownloadTask task) {
        return tryCompleteTask(task, null);
    }

    /**
     * With a collector, completed tasks are collected and no callback fires. Without one, the
     * task is marked as from the cache file and a COMPLETED end callback is queued.
     */
    boolean tryCompleteTask(DownloadTask task, Collection<DownloadTask> completedCollector) {
        // Both conditions are needed: the task must opt in to passing when already complete, and
        // the file must be complete. The filename must then be known or recoverable from the
        // store, otherwise the task downloads normally.
        if (task.isPassIfAlreadyCompleted() && StatusUtil.isCompleted(task)) {
            if (task.getFilename() != null || OkDownload.with().downloadStrategy().validFilenameFromStore(task)) {
                OkDownload.with().downloadStrategy().validInfoOnCompleted(task, store);

                if (completedCollector != null) {
                    completedCollector.add(task);
                } else {
                    IrisTaskFlags.of(task).fromCacheFile = true;
                    endCallback(task, EndCause.COMPLETED, null);
                }
                return true;
            }
        }
        return false;
    }

    private boolean hasConflict(DownloadTask task) {
        return checkConflict(task, null, null);
    }

    /**
     * Gathers every queued call across the tiers while pruning creators whose lists are empty. It
     * then checks queued, parked, running and executing calls in turn, stopping at the first
     * conflict. Only map keys are pruned; the order lists keep their entries, which
     * runNextFromQueue discards later.
     */
    boolean checkConflict(DownloadTask task, Collection<DownloadTask> sameTaskConflictCollector,
                          Collection<DownloadTask> fileBusyCollector) {
        List<DownloadCall> allCalls = new ArrayList<>();
        List<String> emptyList = new ArrayList<>();

        for (Map.Entry<String, List<DownloadCall>> item : extremeHighCalls.entrySet()) {
            List<DownloadCall> list = item.getValue();
            if (list == null || list.isEmpty()) {
                emptyList.add(item.getKey());
            } else {
                allCalls.addAll(list);
            }
        }
        // Keys are removed after the entry loop, because removing them while iterating entrySet
        // would throw ConcurrentModificationException.
        Iterator<String> iterator = NullSafeOps.safeListIterator(emptyList);
        while (iterator.hasNext()) {
            String item = iterator.next();
            extremeHighCalls.remove(item);
        }
        emptyList.clear();

        for (Map.Entry<String, List<DownloadCall>> item : highCalls.entrySet()) {
            List<DownloadCall> list = item.getValue();
            if (list == null || list.isEmpty()) {
                emptyList.add(item.getKey());
            } else {
                allCalls.addAll(list);
            }
        }
        iterator = NullSafeOps.safeListIterator(emptyList);
        while (iterator.hasNext()) {
            String item = iterator.next();
            highCalls.remove(item);
        }
        emptyList.clear();

        for (Map.Entry<String, List<DownloadCall>> item : normalCalls.entrySet()) {
            List<DownloadCall> list = item.getValue();
            if (list == null || list.isEmpty()) {
                emptyList.add(item.getKey());
            } else {
                allCalls.addAll(list);
            }
        }
        iterator = NullSafeOps.safeListIterator(emptyList);
        while (iterator.hasNext()) {
            String item = iterator.next();
            normalCalls.remove(item);
        }
        emptyList.clear();

        for (Map.Entry<String, List<DownloadCall>> item : lowCalls.entrySet()) {
            List<DownloadCall> list = item.getValue();
            if (list == null || list.isEmpty()) {
                emptyList.add(item.getKey());
            } else {
                allCalls.addAll(list);
            }
        }
        iterator = NullSafeOps.safeListIterator(emptyList);
        while (iterator.hasNext()) {
            String item = iterator.next();
            lowCalls.remove(item);
        }
        return checkSameTaskOrFile(task, allCalls, sameTaskConflictCollector, fileBusyCollector)
                || checkSameTaskOrFile(task, waitingCalls, sameTaskConflictCollector, fileBusyCollector)
                || checkSameTaskOrFile(task, runningCalls, sameTaskConflictCollector, fileBusyCollector)
                || checkSameTaskOrFile(task, executingCalls, sameTaskConflictCollector, fileBusyCollector);
    }

    /**
     * A match that is finishing is moved to finishingCalls and gives no conflict, so the new task
     * can proceed. finish later finds it in that list.
     */
    boolean checkSameTaskOrFile(DownloadTask task, Collection<DownloadCall> calls,
                                Collection<DownloadTask> sameTaskConflictCollector, Collection<DownloadTask> fileBusyCollector) {
        // The same-task test runs before the file test, so a duplicate of the task is reported as
        // SAME_TASK_BUSY rather than FILE_BUSY. Cancelled calls never conflict.
        final Iterator<DownloadCall> iterator = calls.iterator();
        while (iterator.hasNext()) {
            final DownloadCall call = iterator.next();
            if (call.isCanceled()) {
                // We do not care the canceled ones.
                continue;
            }

            if (call.equalsTask(task)) {
                if (call.isFinishing()) {
                    Util.d(TAG, "innerId: " + task.getId() + " is finishing, move it "
                            + "to finishing list");
                    finishingCalls.add(call);
                    iterator.remove();
                    return false;
                }

                if (sameTaskConflictCollector != null) {
                    sameTaskConflictCollector.add(task);
                } else {
                    endCallback(task, EndCause.SAME_TASK_BUSY, null);
                }
                return true;
            }

            // A different task that writes to the same file also conflicts. A call with no file
            // yet never conflicts on file.
            final File clientTaskFile = call.getFile();
            final File newClientTaskFile = task.getFile();
            if (clientTaskFile != null && clientTaskFile.equals(newClientTaskFile)) {
                if (fileBusyCollector != null) {
                    fileBusyCollector.add(task);
                } else {
                    endCallback(task, EndCause.FILE_BUSY, null);
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized boolean isFileConflictAfterRun(DownloadTask task) {
        Util.d(TAG, "is file conflict after run: " + task.getId());

        final File file = task.getFile();
        if (file == null) {
            return false;
        }

        // 1. Check on sync running list.
        Iterator<DownloadCall> iterator = NullSafeOps.safeArrayListIterator(executingCalls);
        DownloadCall call;
        File otherFile;
        while (iterator.hasNext()) {
            call = iterator.next();
            if (call.isCanceled()) {
                continue;
            }
            if (call.task == task) {
                continue;
            }

            otherFile = call.task.getFile();
            if (otherFile != null && file.equals(otherFile)) {
                return true;
            }
        }

        // 2. Check on running list.
        iterator = NullSafeOps.safeArrayListIterator(runningCalls);
        while (iterator.hasNext()) {
            call = iterator.next();
            if (call.isCanceled()) {
                continue;
            }
            if (call.task == task) {
                continue;
            }

            otherFile = call.task.getFile();
            if (otherFile != null && file.equals(otherFile)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the priority is already equal, when a running call was updated, or when a
     * queued or parked call was re-dispatched. It returns false when the task is found nowhere or
     * the running call has no task.
     */
    public synchronized boolean updatePriority(DownloadTask task, int newPriority, boolean topAllowed) {
        String log = "updateIrisPriority: inner-task:" + task.getId()
                + " newPriority:" + newPriority;
        Util.e(TAG, log, null);
        if (IrisTaskFlags.of(task).irisPriority == newPriority) {
            logState("no update iris priority");
            return true;
        }
        // With top-of-queue disabled, a promotion to 8 never moves the task to the head of its
        // creator's list.
        if (!IrisUtils.isTopOfQueueEnabled()) {
            Util.e(TAG, "top of queue not enabled.", null);
            topAllowed = false;
        }
        //update running
        DownloadCall needUpdateByRunning = null;
        Iterator<DownloadCall> i = NullSafeOps.safeArrayListIterator(runningCalls);
        DownloadCall call;
        while (i.hasNext()) {
            call = i.next();
            if (call.equalsTask(task)) {
                needUpdateByRunning = call;
                break;
            }
        }
        if (needUpdateByRunning != null) {
            DownloadTask uTask = needUpdateByRunning.task;
            if (uTask != null) {
                // Promoting a running call to 8 counts it as active and parks running calls below
                // tier 4, the same way dispatchByPriority does for a new tier-8 call.
                if (newPriority == 8) {
                    IrisTaskFlags.of(uTask).irisPriority = newPriority;
                    extremeHighCount.incrementAndGet();
                    // Raised so that promotions triggered elsewhere wait until the displacement
                    // loop is done. The promoteNextCalls below then fills any freed slots.
                    pendingOperations.incrementAndGet();
                    i = NullSafeOps.safeArrayListIterator(runningCalls);
                    DownloadTask task2;
                    while (i.hasNext()) {
                        call = i.next();
                        if (call.equalsTask(task)/*task update itself*/) {
                            continue;
                        }
                        task2 = call.task;
                        if (task2 != null && !call.isFinishing() && !call.isCanceled() && IrisTaskFlags.of(task2).irisPriority < 4) {
                            IrisTaskFlags.of(task2).cancelReason = 4;
                            task2.cancel();
                            IrisTaskFlags.of(task2).everBeenInterrupted = true;
                            DownloadCall waitingCall = DownloadCall.create(task2, true, store);
                            waitingCalls.add(waitingCall);
                            String logPause = "updateIrisPriority:innerId:" + task2.getId() + " inner-pause "
                                    + " url:" + task2.getUrl();
                            Util.e(TAG, logPause, null);
                        }
                    }
                    pendingOperations.decrementAndGet();
                    promoteNextCalls();
                } else {
                    // A call leaving tier 8 gives back its count, so the lower tiers can run again
                    // once no tier-8 call remains.
                    if (IrisTaskFlags.of(uTask).irisPriority == 8) {
                        extremeHighCount.decrementAndGet();
                    }
                    IrisTaskFlags.of(uTask).irisPriority = newPriority;
                    promoteNextCalls();
                }
                logState("running update task:" + uTask.getId() + " iris priority end");
                return true;
            } else {
                Util.e(TAG, "the task of call is null.", null);
                return false;
            }
        }

        //update waiting
        DownloadCall needUpdateByWaking = removeWaitingCall(task);
        if (needUpdateByWaking != null) {
            DownloadTask uTask = needUpdateByWaking.task;
            if (uTask != null) {
                IrisTaskFlags.of(uTask).irisPriority = newPriority;
                // A MAX_VALUE order makes addToReady put the call and its creator at the front of
                // the new tier.
                if (newPriority == 8 && topAllowed) {
                    IrisTaskFlags.of(uTask).priority = Integer.MAX_VALUE;
                }
                pendingOperations.incrementAndGet();
                dispatchByPriority(needUpdateByWaking, IrisTaskFlags.of(uTask).business, newPriority);
                pendingOperations.decrementAndGet();
                promoteNextCalls();
                logState("waiting update task:" + uTask.getId() + " iris priority end");
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first call has any effect. Running calls that are not forced and not allowed for
     * their creator are set to tier 4 and parked at the head of waitingCalls. Every queued task
     * is marked as ever paused.
     */
    public synchronized void pauseAll() {
        // Running calls that are cancelled, finishing, forced, or from an allowed creator are left
        // alone and counted in noAction for the log. The others are cancelled and parked at the
        // head of waitingCalls.
        if (paused.compareAndSet(false, true)) {
            Iterator<DownloadCall> i = NullSafeOps.safeArrayListIterator(runningCalls);
            DownloadCall call;
            int noAction = 0;
            while (i.hasNext()) {
                call = i.next();
                if (call.isCanceled() || call.isFinishing()) {
                    noAction++;
                    continue;
                }
                DownloadTask task = call.task;
                if (task == null) {
                    continue;
                }
                if (IrisTaskFlags.of(task).ignorePauseAll) {
                    noAction++;
                    continue;
                }
                if (!DownloadManager.isAllowedDownloadAfterPauseAll(IrisTaskFlags.of(task).business)) {
                    IrisTaskFlags.of(task).cancelReason = 4;
                    task.cancel();
                    DownloadCall waitingCall = DownloadCall.create(task, true, store);
                    // Parking at index 0 makes these calls resume before older parked ones,
                    // because resumeWaiting walks waitingCalls from the head.
                    NullSafeOps.safeArrayListAdd(waitingCalls, 0, waitingCall);
                    String logPause = "innerId:" + task.getId() + " inner-pause "
                            + " url:" + task.getUrl();
                    Util.e(TAG, logPause, null);
                } else {
                    noAction++;
                }
            }
            // The parked calls just added are included, so every paused or queued task ends up
            // flagged as ever paused.
            List<DownloadCall> allCalls = new ArrayList<>();
            allCalls.addAll(waitingCalls);

            for (Map.Entry<String, List<DownloadCall>> item : extremeHighCalls.entrySet()) {
                allCalls.addAll(item.getValue());
            }
            for (Map.Entry<String, List<DownloadCall>> item : highCalls.entrySet()) {
                allCalls.addAll(item.getValue());
            }
            for (Map.Entry<String, List<DownloadCall>> item : normalCalls.entrySet()) {
                allCalls.addAll(item.getValue());
            }
            for (Map.Entry<String, List<DownloadCall>> item : lowCalls.entrySet()) {
                allCalls.addAll(item.getValue());
            }
            Iterator<DownloadCall> iterator = NullSafeOps.safeListIterator(allCalls);
            while (iterator.hasNext()) {
                DownloadTask item = iterator.next().task;
                if (item != null) {
                    IrisTaskFlags.of(item).everBeenPaused = true;
                }
            }
            String log = "pauseAll else:" + noAction;
            logState(log);
        } else {
            Util.e(TAG, "iris already pauseAll.", null);
        }
    }

    /**
     * Only parked calls of tier 4 and above resume directly. promoteNextCalls then fills any
     * remaining slots from the ready tiers, where a tier-8 call still holds back tiers 4, 2 and 0.
     */
    public synchronized void resumeAll() {
        if (paused.compareAndSet(true, false)) {
            resumeWaiting(4);
            if (getRunningCount() < maxRunningCount) {
                promoteNextCalls();
            }
            logState("resumeAll");
        }
    }

    /**
     * The callback runs later on the executor, not in the caller's thread, and at most
     * maxCallbacks of them run at once. It reports taskEnd to OkDownload's callback dispatcher
     * with the given cause.
     */
    public synchronized void endCallback(final DownloadTask task, final EndCause cause, final Exception realCause) {

        final NamedTask callbackTask = new NamedTask(task.getId() + "") {
            @Override
            protected void execute() {
                OkDownload.with().callbackDispatcher().dispatch().taskEnd(task, cause, realCause);
                Util.e(TAG, "callbackOnEnd task:" + task.getId() + " cause:" + cause.name() + "-" + IrisTaskFlags.of(task).cancelReason, null);
            }
        };
        callbacks.add(callbackTask);
        processCallbacks();
    }

    /**
     * Base for queued end callbacks. Its finished hook frees a callback slot and starts the next
     * queued callback.
     */
    abstract static class NamedTask extends NamedRunnable {

        public NamedTask(String name) {
            super(name);
        }

        @Override
        protected void interrupted(InterruptedException e) {

        }

        @Override
        protected void finished() {
            // This reaches the dispatcher through ((DownloadDispatcher) OkDownload.with().downloadDispatcher()), not through this instance,
            // so the counter that processCallbacks raised must belong to that same dispatcher.
            ((DownloadDispatcher) OkDownload.with().downloadDispatcher()).runningCallbacks.decrementAndGet();
            ((DownloadDispatcher) OkDownload.with().downloadDispatcher()).processCallbacks();
        }
    }

}
