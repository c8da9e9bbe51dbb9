/*
 * Runs a JavaScript function from queueIdle for a VMState held through a WeakReference, so the
 * queued task does not keep the state reachable. If the state is gone or released, queueIdle logs
 * and returns. Otherwise it calls the function, removes this task from the context by hash code
 * and by instance, and then calls onSuccess on the same function. queueIdle returns false on every
 * path.
 */
package xmg.mobilebase.lego.c_m2.extras;

import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.threadpool.MainIdleTask;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.lang.ref.WeakReference;

import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.VMState;

/**
 * Idle callback
 */
public class ExtrasIdleTask extends MainIdleTask {
    private final WeakReference<VMState> stateRef;
    private final JSFunction callback;
    private final String tag;

    public ExtrasIdleTask(ThreadBiz threadBiz, String s, VMState vmState, JSFunction callback, String tag) {
        super(threadBiz, s);
        this.stateRef = new WeakReference<>(vmState);
        this.callback = callback;
        this.tag = tag;
    }

    /**
     * Only notifies through onSuccess; it does not call the function itself.
     */
    public void runCallback(VMState vmState) {
        if (callback != null) {
            callback.onSuccess(vmState);
        }
    }

    @Override
    public boolean queueIdle() {
        VMState vmState = stateRef.get();
        // Returning here skips both the call and the removal from the context.
        if (vmState == null || vmState.released()) {
            LegoLog.info("Pdd.ExtrasIdleTask", "CM2Lib_queueIdle returns: context == null");
            return false;
        }
        try {
            JSFunction idleCallback = this.callback;
            if (idleCallback == null) {
                vmState.getContext().getLogger().e("Pdd.ExtrasIdleTask", "ExtrasIdleTask ast.getJSFunction() == null");
            } else {
                vmState.callVoidJSFunction(idleCallback);
            }
        } catch (Exception e) {
            LegoLog.error("Pdd.ExtrasIdleTask", "CM2Lib_queueIdle error", e);
        } finally {
            // This finally block runs after a failed call too, so the task is still removed and
            // onSuccess still fires. Exceptions thrown during this cleanup are dropped.
            try {
                int hashCode = hashCode();
                vmState.getContext().removeIdleTaskById(hashCode);
                vmState.getContext().removeIdleTask(this);

                JSFunction complete = this.callback;
                if (complete != null) {
                    complete.onSuccess(vmState);
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
}
