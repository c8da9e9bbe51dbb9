/*
 * Lets a host follow crash state through ApmRecord changes and a reset notice, and supply extras
 * through ExceptionExtrasProvider.
 */
package com.valdanor.pinduoduo.apm.crash.callback;

import com.valdanor.pinduoduo.apm.anr.ApmRecord;
import com.valdanor.pinduoduo.apm.common.api.ExceptionExtrasProvider;

public interface CrashStateCallback extends ExceptionExtrasProvider {

    default void onStateChanged(ApmRecord record) {
    }

    default void onStateReset() {
    }

}
