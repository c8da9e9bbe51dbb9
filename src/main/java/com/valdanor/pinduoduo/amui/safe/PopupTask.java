/*
 * A task that takes no arguments and returns no result, run by ExceptionSafe.AsyncTaskRunner.
 */
package com.valdanor.pinduoduo.amui.safe;

@FunctionalInterface
public interface PopupTask {
    void accept();
}
