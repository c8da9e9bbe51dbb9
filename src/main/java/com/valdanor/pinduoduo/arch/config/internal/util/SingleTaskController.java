/*
 * Holds at most one current Task and lets a new task take its place only when the current one's
 * canReplace agrees. submit swaps the reference by compare-and-set and then runs the new task,
 * passing the controller so the task can cancel itself later. While safe mode is active nothing is
 * submitted and a one-time error is reported, tagged exp or ab by task type.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpWorker;
import com.valdanor.pinduoduo.arch.config.security.SafeModeUtil;

import java.util.concurrent.atomic.AtomicReference;

public class SingleTaskController {
    private AtomicReference<Task> currentTask = new AtomicReference<>();

    public void submit(Task task) {
        if (SafeModeUtil.isSafeModeActive()) {
            Logger.e("PinRC.SingleTaskController", "controller is frozen by safe mode, will not submit task");
            ErrorReporter.reportOnce(FailureType.FrozenBySafeMode.code, "frozen by safe mode",
                    task instanceof AbExpWorker.UpdateTask ? "exp" : "ab");
            return;
        }
        // 当前任务不允许被替换时放弃提交
        Task t;
        // If another thread changes currentTask between get and compareAndSet, the loop rereads it
        // and asks the newer task's canReplace again.
        do {
            t = currentTask.get();
            if (t != null && !t.canReplace(task)) {
                return;
            }
        } while (!currentTask.compareAndSet(t, task));
        // execute runs on the caller's thread after the swap, outside any lock.
        task.execute(this);
    }

    //取消任务的条件是原子变量的值是预期的task，此时只有发起cancel的人才能比较失败，避免了其他task把currentTask的引用给置null了
    public void cancel(Task task) {
        while (currentTask.get() == task) {
            if (currentTask.compareAndSet(task, null)) {
                break;
            }
        }
    }


    public interface Task {
        boolean canReplace(Task task);

        void execute(SingleTaskController controller);
    }
}
