/*
 * Serializes camera operations (open, close, switch, changeSize, restart, finalDispose) into a
 * list guarded by a fair lock and runs them one at a time on the camera handler. addAnOperation2
 * appends an operation and posts the head's runnable if the head has not started. The camera code
 * reports completion through removeAnOperation, which delivers the listener callback, releases any
 * latch and starts the next head. A close or finalDispose drops pending operations and marks
 * running ones as blocking, so a delayed task on the callback handler evicts them after
 * maxBlockTime if they have not finished. When the camera thread has died, queued operations are
 * failed and cleared instead of run.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation;

import android.os.SystemClock;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraClosedListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraStateListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSwitchListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ZoomChangeListener;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStatsTracker;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class AtomicOperationTool {
    /**
     * One queued request: runnable is posted to the camera handler once it reaches the head, type
     * selects which listener dealWithCallback uses, and name is the key removeAnOperation matches
     * on.
     */
    public static class Operation {
        public Runnable runnable;
        public String name;
        public String type;
        /**
         * addAnOperation2 creates it for close operations; it is counted down when the operation
         * is removed or cleared, so a waiting caller wakes on failure as well as success.
         */
        public CountDownLatch latch;
        public CameraOpenListener openListener;
        public CameraSwitchListener switchListener;
        public CameraClosedListener closeListener;
        public CameraStateListener restartListener;
        public ZoomChangeListener previewSizeListener;
        /**
         * 0 means not yet posted; it is set to the post time when the operation becomes the head,
         * and to -1 for operations added after dispose, which are never posted because only a head
         * whose value is 0 is started.
         */
        public long executeStartTime;
        /**
         * Used only to log the wait before execution, e.g. createTime 1000 and executeStartTime
         * 1250 log a delay of 250 ms.
         */
        public long createTime;
        /**
         * Set when a close or finalDispose arrives while this operation is already running;
         * removeBlockAndExecuteOne then evicts it if it is still in the blocking run at the front
         * of the list.
         */
        public boolean isBlocking;
        /**
         * When true, completion callbacks run on the thread that calls removeAnOperation instead
         * of being posted to callbackHandler.
         */
        public boolean runImmediately;

        public Operation(Runnable runnable, String name, String type) {
            this.name = name;
            this.runnable = runnable;
            this.type = type;
            this.createTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * The head is the operation that is running or will run next; only the head is ever posted to
     * the camera handler.
     */
    private List<Operation> operations;
    private ReentrantLock lock;
    /**
     * Milliseconds a running operation may hold up a close before it is force-removed; read once
     * per process from configuration, 2000 by default.
     */
    private static int maxBlockTime = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.operation_max_block_time", "2000"), 2000);

    /**
     * The identity hash makes the tag differ per instance, so log lines from several tools can be
     * told apart.
     */
    private final String tag = "AtomicOperationTool_" + NullSafeOps.safeObjectHashCode(this);
    private CameraStatsTracker cameraState;
    private PddHandler cameraHandler;
    private PddHandler callbackHandler;
    /**
     * Set once a finalDispose is queued; later additions are parked or failed instead of executed.
     */
    private AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * noOpenCbIfClose suppresses open callbacks while inClosing is set; the V2 flag instead keys
     * suppression off cameraState.detectDisabled and makes close callbacks reset it;
     * noOpenErrorCbInBack drops open errors while the app is in the background.
     */
    private boolean noOpenCbIfClose = AbTest.isTrue("no_open_cb_if_close_744", true);
    private boolean noOpenCbIfCloseV2 = AbTest.isTrue("no_open_cb_if_close_748", false);
    private boolean noOpenErrorCbInBack = AbTest.isTrue("no_open_error_cb_in_back_751", false);
    //是否在关闭中
    private boolean inClosing = false;

    public AtomicOperationTool(PddHandler callbackHandler, PddHandler cameraHandler, CameraStatsTracker cameraState) {
        operations = new ArrayList<>();
        // A fair lock grants threads waiting to add or remove operations in arrival order.
        lock = new ReentrantLock(/*fair */ true);
        this.callbackHandler = callbackHandler;
        this.cameraHandler = cameraHandler;
        this.cameraState = cameraState;
    }

    /**
     * executeOperation is used only for logging; the one caller passes the same object for both
     * operation arguments. Background failures report 6 in place of errorCode unless
     * noOpenErrorCbInBack drops them.
     */
    private void dealWithOpenCallback(Operation executeOperation, boolean isSuccess, Operation operation, int errorCode) {
        Logger.i(tag, "dealWithCallback: %s, noOpenCbIfCloseV2 = %b, inClosing: %b", executeOperation.name, noOpenCbIfCloseV2, cameraState.detectDisabled);
        if (noOpenCbIfCloseV2 && cameraState.detectDisabled) {
            Logger.w(tag, "dealWithCallback: in closing no open cb");
            return;
        }
        if (isSuccess) {
            Logger.i(tag, "dealWithCallback mExternOpenListener.onCameraOpened()");
            operation.openListener.onCameraOpened();
        } else {
            Logger.e(tag, "dealWithCallback mExternOpenListener.onCameraOpenError(), %d", errorCode);
            if (!AppStatusManager.isAppForeground()) {
                Logger.e(tag, "dealWithCallback onCameraOpenError case background, ab: %b", noOpenErrorCbInBack);
                if (noOpenErrorCbInBack) {
                    return;
                }
                operation.openListener.onCameraOpenError(6);
            } else {
                operation.openListener.onCameraOpenError(errorCode);
            }
        }
    }

    /**
     * Target of the delayed task that removeUnImportantOperations posts maxBlockTime after marking
     * an operation blocking.
     */
    private void onRemoveBlockDelayed() {
        removeBlockAndExecuteOne();
    }

    /**
     * A missing handler counts as a dead thread, so callers clear the queue instead of posting.
     */
    private boolean isCameraThreadAlive() {
        if (cameraHandler != null && cameraHandler.getLooper().getThread().isAlive()) {
            return true;
        }
        return false;
    }

    /**
     * Callers hold the lock. Posts only a head whose executeStartTime is 0, so a head that is
     * already running, or parked with -1, is never posted twice.
     */
    private void checkAndExecuteAnOperation() {
        if (!isCameraThreadAlive()) {
            removeAllOperationsWhenCameraThreadDead();
            return;
        }
        if (NullSafeOps.safeListSize(operations) > 0) {
            if (NullSafeOps.safeListGet(operations, 0).executeStartTime == 0) {
                NullSafeOps.safeListGet(operations, 0).executeStartTime = SystemClock.elapsedRealtime();
                long startWaitTime = NullSafeOps.safeListGet(operations, 0).executeStartTime - NullSafeOps.safeListGet(operations, 0).createTime;
                Logger.i(tag, "execute operation with delay  " + startWaitTime + ": " + NullSafeOps.safeListGet(operations, 0).name);
                if (cameraHandler != null) {
                    cameraHandler.post("AtomicOperationTool#checkAndexecuteAnOperation", NullSafeOps.safeListGet(operations, 0).runnable);
                }
            }
        }
    }

    //todo cameraThread 已不存在
    private void removeAllOperationsWhenCameraThreadDead() {
        // Fails and drops every queued operation except finalDispose entries: latches are released
        // so waiters return, non-open operations get a failure callback with code 0, open
        // operations are dropped with no callback, and cameraState.endCall records each one.
        // removeAnOperation also calls this after a finalDispose completes, whatever the thread
        // state.
        if (!operations.isEmpty()) {
            Logger.i(tag, "removeAllOperationWhenCameraThreadDead");
            Iterator<Operation> iterator = NullSafeOps.safeListIterator(operations);
            while (iterator.hasNext()) {
                Operation operation = iterator.next();
                if (NullSafeOps.safeStringEquals("finalDispose", operation.type)) {
                    continue;
                }
                if (operation.latch != null) {
                    operation.latch.countDown();
                }
                if (!NullSafeOps.safeStringEquals("open", operation.type)) {
                    dealWithCallback(operation, false, 0, false);
                }
                cameraState.endCall(operation.name);
                iterator.remove();
            }
        }
    }

    /**
     * operation type as close
     */
    private void removeUnImportantOperations() {
        // Runs before a close or finalDispose is appended: every operation that is not itself a
        // close or finalDispose is dropped with a failure callback if it has not started, or
        // flagged blocking with a delayed eviction if it is running. Example: with [open running,
        // switch pending], adding close marks open blocking, fails switch, and leaves [open,
        // close].
        if (NullSafeOps.safeListSize(operations) > 0) {
            Logger.i(tag, "deleteUnExecutedOperations2");
            Iterator<Operation> iterator = NullSafeOps.safeListIterator(operations);
            while (iterator.hasNext()) {
                Operation operation = iterator.next();
                if (!isUnImportantOperation(operation.type)) {
                    // Parked operations with -1 do not pass this test, so they are removed like
                    // pending ones.
                    if (operation.executeStartTime > 0) { //进行中的操作不会被删除
                        Logger.i(tag, "mark  block operation " + operation.name);
                        operation.isBlocking = true;
                        // Each call posts its own delayed eviction, so several closes in a row
                        // schedule several.
                        callbackHandler.postDelayed("AtomicOperationTool#removeBlockAndExecuteOne", ()->{
                            onRemoveBlockDelayed();
                        }, maxBlockTime);
                    } else {
                        Logger.i(tag, "remove unimportant operation 2 " + operation.name);
                        // Open operations are removed here with no callback at all.
                        if (!NullSafeOps.safeStringEquals("open", operation.type)) {
                            dealWithCallback(operation, false, 0, false);
                        }
                        cameraState.endCall(operation.name);
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Under the lock, drops the run of blocking operations at the front of the list, stopping at
     * the first non-blocking one, then starts the new head. If the blocked operation has already
     * completed through removeAnOperation, nothing blocking is at the front and only the head is
     * re-checked. Evicted entries go to cameraState.finishCall rather than endCall.
     */
    private void removeBlockAndExecuteOne() {
        lock.lock();
        if (!isCameraThreadAlive()) {
            removeAllOperationsWhenCameraThreadDead();
            lock.unlock();
            return;
        }

        Iterator<Operation> iterator = NullSafeOps.safeListIterator(operations);
        while (iterator.hasNext()) {
            Operation operation = iterator.next();
            if (operation.isBlocking) {
                if (!NullSafeOps.safeStringEquals("open", operation.type)) {
                    dealWithCallback(operation, false, 0, false);
                }
                cameraState.finishCall(operation.name);
                Logger.i(tag, "remove block operation " + operation.name);
                iterator.remove();
            } else {
                break;
            }
        }

        // Same start logic as checkAndExecuteAnOperation, so the next operation runs as soon as
        // the blocker is gone.
        if (NullSafeOps.safeListSize(operations) > 0 && NullSafeOps.safeListGet(operations, 0).executeStartTime == 0) {
            NullSafeOps.safeListGet(operations, 0).executeStartTime = SystemClock.elapsedRealtime();
            long startWaitTime = NullSafeOps.safeListGet(operations, 0).executeStartTime - NullSafeOps.safeListGet(operations, 0).createTime;
            Logger.i(tag, "removeBlockAndExecuteOne execute operation with delay  " + startWaitTime + ": " + NullSafeOps.safeListGet(operations, 0).name);
            if (cameraHandler != null) {
                cameraHandler.post("AtomicOperationTool#removeBlockAndExecuteOne", NullSafeOps.safeListGet(operations, 0).runnable);
            }
        }

        lock.unlock();
    }

    /**
     * Maps the operation type to its listener and builds the callback; unknown types and missing
     * listeners produce nothing. With runSync or runImmediately the callback runs inline on the
     * current thread, which in every caller here holds the lock; otherwise it is posted to
     * callbackHandler.
     */
    private void dealWithCallback(Operation operation, boolean isSuccess, int errorCode, boolean runSync) {
        if (operation == null) {
            return;
        }
        Logger.i(tag, "dealWithCallback: name = %s", operation.name);
        Runnable runnable = null;
        String tag = null;
        if (NullSafeOps.safeStringEquals("open", operation.type)) {
            Logger.w(this.tag, "dealWithCallback: noOpenCbIfClose = %b, inClosing: %b ", noOpenCbIfClose, inClosing);
            // While a close is queued, open results are discarded entirely, success included.
            if (noOpenCbIfClose && inClosing) {
                return;
            }
            if (operation.openListener != null) {
                runnable = () -> {
                    dealWithOpenCallback(operation, isSuccess, operation, errorCode);
                };
                tag = "AtomicOperationTool#onOpenFinish";
            }
        } else if (NullSafeOps.safeStringEquals("close", operation.type)) {
            // A finishing close, whether it succeeded or failed, ends the closing state, so later
            // open callbacks are delivered again.
            inClosing = false;
            // Under V2 the runnable is built even without a close listener, so detectDisabled is
            // still reset.
            if (noOpenCbIfCloseV2) {
                runnable = () -> dealWithCloseCallbackAndReset(operation);
            } else if (operation.closeListener != null) {
                runnable = () -> dealWithCloseCallback(operation);
            }
            tag = "AtomicOperationTool#onCloseFinish";
        } else if (NullSafeOps.safeStringEquals("switch", operation.type)) {
            if (operation.switchListener != null) {
                runnable = () -> dealWithSwitchCallback(isSuccess, operation, errorCode);
                tag = "AtomicOperationTool#onSwitchFinish";
            }
        } else if (NullSafeOps.safeStringEquals("changeSize", operation.type)) {
            if (operation.previewSizeListener != null) {
                runnable = () -> dealWithChangeSizeCallback(isSuccess, operation, errorCode);
                tag = "AtomicOperationTool#onChangeSizeFinish";
            }
        } else if (NullSafeOps.safeStringEquals("restart", operation.type)) {
            if (operation.restartListener != null) {
                runnable = () -> dealWithRestartCallback(isSuccess, operation, errorCode);
                tag = "AtomicOperationTool#onRestartFinish";
            }
        }
        if (runnable != null) {
            if (runSync || operation.runImmediately) {
                runnable.run();
            } else {
                callbackHandler.post(tag, runnable);
            }
        }
    }

    /**
     * Success calls onStart; failure passes errorCode to onProgress.
     */
    private static void dealWithRestartCallback(boolean isSuccess, Operation operation, int errorCode) {
        if (isSuccess) {
            Logger.i("AtomicOperationTool", "dealWithCallback mExternalRestartListener.onCameraRestarted()");
            operation.restartListener.onStart();
        } else {
            Logger.i("AtomicOperationTool", "dealWithCallback mExternalRestartListener.onCameraRestartError()");
            operation.restartListener.onProgress(errorCode);
        }
    }

    /**
     * Both outcomes call onSwitchChanged with errorCode and only the log differs, so the listener
     * sees just the code.
     */
    private static void dealWithChangeSizeCallback(boolean isSuccess, Operation operation, int errorCode) {
        if (isSuccess) {
            Logger.i("AtomicOperationTool","dealWithCallback mExternalChangePreviewSizeListener.onPreviewSizeChanged()");
            operation.previewSizeListener.onSwitchChanged(errorCode);
        } else {
            Logger.i("AtomicOperationTool","dealWithCallback mExternalChangePreviewSizeListener.onPreviewSizeChangeError()");
            operation.previewSizeListener.onSwitchChanged(errorCode);
        }
    }

    private void dealWithSwitchCallback(boolean isSuccess, Operation operation, int errorCode) {
        if (isSuccess) {
            Logger.i(tag, "dealWithCallback mExternSwitchListener.onCameraSwitched()");
            operation.switchListener.onCameraSwitched(errorCode);
        } else {
            Logger.i("AtomicOperationTool", "dealWithCallback mExternSwitchListener.onCameraSwitchError()");
            operation.switchListener.onCameraSwitchError(errorCode);
        }
    }

    private void dealWithCloseCallback(Operation operation) {
        Logger.i(tag, "dealWithCallback mExternCloseListener.onCameraClosed()");
        operation.closeListener.onCameraClosed();
    }

    /**
     * Clears detectDisabled before notifying, so under V2 open callbacks are allowed again.
     */
    private void dealWithCloseCallbackAndReset(Operation operation) {
        cameraState.detectDisabled = false;
        Logger.i(tag, "dealWithCallback mExternCloseListener.onCameraClosed()");
        if (operation.closeListener != null) {
            operation.closeListener.onCameraClosed();
        }
    }

    /**
     * Returns the latch to wait on (a new one for close operations), or null after dispose. A
     * close or finalDispose first sets inClosing and prunes the queue; the new operation starts at
     * once only if it lands at the head.
     */
    public CountDownLatch addAnOperation2(Operation operation) {
        // After dispose, a live camera thread gets the operation parked with -1, so it never runs
        // and gets no callback; a dead thread clears the queue and fails the operation on this
        // thread.
        if (disposed.get()) {
            lock.lock();
            if (isCameraThreadAlive()) {
                Logger.w(tag, "addAnOperation(): Disposed! addAnOperation never executed:" + operation.name);
                operation.executeStartTime = -1;
                operations.add(operation);
            } else {
                removeAllOperationsWhenCameraThreadDead();
                Logger.w(tag, "addAnOperation(): NOT ALIVE! addAnOperation fail:" + operation.name);
                if (!NullSafeOps.safeStringEquals("open", operation.type)) {
                    dealWithCallback(operation, false, 0, true);
                }
                cameraState.endCall(operation.name);
            }
            lock.unlock();
            return null;
        }

        lock.lock();
        if (isUnImportantOperation(operation.type)) {
            inClosing = true;
            Logger.i("AtomicOperationTool", "addAnOperation: %s removeUnImportantOperations2", operation.type);
            removeUnImportantOperations();
        }

        if (NullSafeOps.safeStringEquals("close", operation.type)) {
            operation.latch = new CountDownLatch(1);
        }
        Logger.i(tag, "addAnOperation: " + operation.name);
        operations.add(operation);
        // disposed is set after the append, so the finalDispose itself is still executed.
        if (NullSafeOps.safeStringEquals("finalDispose", operation.type)) {
            disposed.set(true);
        }
        Logger.i(tag, "addAnOperation: checkAndexecuteAnOperation");
        checkAndExecuteAnOperation();

        lock.unlock();
        return operation.latch;
    }

    /**
     * Close and finalDispose count as unimportant: they cancel other work instead of waiting
     * behind it.
     */
    public boolean isUnImportantOperation(String type) {
        return NullSafeOps.safeStringEquals("close", type) || NullSafeOps.safeStringEquals("finalDispose", type);
    }

    /**
     * Completion hook: removes the first operation whose name matches, which need not be the head,
     * delivers its callback, releases its latch and starts the next head. A completed finalDispose
     * also clears everything left except finalDispose entries. A null name is ignored; an unknown
     * name is only logged, and the head is still re-checked.
     */
    public void removeAnOperation(String name, boolean isSuccess, int errorCode, boolean runSync) {
        if (name == null) {
            return;
        }
        lock.lock();
        Operation removedOperation = null;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        for (int i = 0; i < NullSafeOps.safeListSize(operations); i++) {
            if (!NullSafeOps.safeStringEquals(NullSafeOps.safeListGet(operations, i).name, name)) {
                continue;
            }

            removedOperation = NullSafeOps.safeListGet(operations, i);
            // The operation is removed before its callback, so a listener running inline that
            // queues a new operation no longer finds the finished one in the list.
            operations.remove(i);

            if (isUnImportantOperation(removedOperation.type)) {
                inClosing = false;
            }

            dealWithCallback(removedOperation, isSuccess, errorCode, runSync);
            Logger.i(tag, "removeAnOperation at index " + i + " with execute cost " + (elapsedRealtime - removedOperation.executeStartTime) +
                ": " + removedOperation.name + "|" + isSuccess);
            if (removedOperation.latch != null) {
                removedOperation.latch.countDown();
            }
            if (NullSafeOps.safeStringEquals("finalDispose", removedOperation.type)) {
                removeAllOperationsWhenCameraThreadDead();
            }

            // Only the first match is removed; a duplicate name needs another call.
            break;
        }

        if (removedOperation == null) {
            Logger.i(tag, "removeAnOperation not found: " + name + "|unKnown|" + isSuccess);
        }

        checkAndExecuteAnOperation();
        lock.unlock();
    }
}
